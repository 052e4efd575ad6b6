package at.lcm.x2c.docu;

import at.lcm.bu21.general.utils.TexWriter;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Collects LaTeX text for one file, writes it and compiles it to PDF.
 */
public class DocTexWriter extends TexWriter {

    private static final Logger logger = LogManager.getLogger(DocTexWriter.class);

    /**
     * @param texFilePath path of the .tex file, including the extension
     */
    public DocTexWriter(String texFilePath) {
        super(new File(texFilePath));
    }

    /** Appends plain text with the LaTeX special characters escaped. */
    public void addString(String text) {
        if (text != null) {
            content.append(escape(text));
        }
    }

    /** Escapes the LaTeX special characters of a text. */
    public static String escape(String text) {
        StringBuilder sb = new StringBuilder();
        for (char c : text.toCharArray()) {
            switch (c) {
            case '\\': sb.append("\\textbackslash{}"); break;
            case '~': sb.append("\\textasciitilde{}"); break;
            case '^': sb.append("\\textasciicircum{}"); break;
            case '&': case '%': case '$': case '#': case '_': case '{': case '}':
                sb.append('\\').append(c); break;
            default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /** Includes another .tex file. */
    public void addTex(String texFilePath) {
        content.append("\\input{").append(texFilePath.replace(File.separatorChar, '/')).append("}");
    }

    /** Adds a picture (found through \graphicspath) with a caption; left out if the picture is missing. */
    public void addGraphic(String pngFileName, String caption) {
        content.append("\\XtoCGraphic{").append(pngFileName).append("}{");
        addString(caption);
        content.append("}");
    }

    /**
     * Compiles the written file to PDF beside it: pdflatex, makeindex if an index was made, then
     * pdflatex twice for the table of contents and references.
     */
    public void compile() throws Exception {
        String name = file.getName().replaceAll("\\.tex$", "");
        File dir = file.getAbsoluteFile().getParentFile();
        File log = new File(dir, name + ".run.log");
        run(dir, log, "pdflatex", "-interaction=nonstopmode", "-halt-on-error", file.getName());
        if (new File(dir, name + ".idx").exists()) {
            run(dir, log, "makeindex", name + ".idx");
        }
        run(dir, log, "pdflatex", "-interaction=nonstopmode", "-halt-on-error", file.getName());
        run(dir, log, "pdflatex", "-interaction=nonstopmode", "-halt-on-error", file.getName());
        if (!new File(dir, name + ".pdf").exists()) {
            throw new IOException("No PDF made from " + file);
        }
    }

    private static void run(File dir, File log, String... cmd) throws Exception {
        ProcessBuilder pb = new ProcessBuilder(cmd);
        pb.directory(dir);
        pb.redirectErrorStream(true);
        pb.redirectOutput(ProcessBuilder.Redirect.appendTo(log));
        Process p = pb.start();
        if (!p.waitFor(5, TimeUnit.MINUTES)) {
            p.destroyForcibly();
            throw new IOException(cmd[0] + " did not end");
        }
        if (p.exitValue() != 0) {
            logger.error("{} failed, see {}", cmd[0], log);
            throw new IOException(cmd[0] + " failed with exit code " + p.exitValue() + " (" + log + ")");
        }
    }
}
