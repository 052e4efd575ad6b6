/*
 * Builds the LaTeX documentation of one control block, and can turn a finished .tex file into
 * HTML. The constructors place the output in the documentation directory of the block's library,
 * named after the block. addContent writes these parts in order: a heading, a label and an image,
 * optional tables for inports, outports and mask parameters, the description, an optional external
 * include, and an implementations table. It then hands each implementation's own section to
 * ImplementationDocu on the same writer. The static generateHtml methods stand apart: they wrap an
 * existing .tex in a standalone document, run htlatex as a child process and tidy its output.
 */
package at.lcm.x2c.docu;

import at.lcm.bu21.general.utils.FileUtils;
import at.lcm.bu21.general.utils.TexWriter;
import at.lcm.x2c.core.structure.ControlBlock;
import at.lcm.x2c.core.structure.Implementation;
import at.lcm.x2c.core.structure.MaskInport;
import at.lcm.x2c.core.structure.MaskOutport;
import at.lcm.x2c.core.structure.MaskParameter;
import at.lcm.x2c.utils.LibraryUtils;
import at.lcm.x2c.utils.Utils;

import java.io.File;
import java.io.IOException;

/**
 * The Documentation of a single block.
 * 
 */
public class BlockDocu extends Documentation
{

    /**
     * The block whose name, library, mask and implementations feed every part of the generated
     * text; set once by the constructor.
     */
    private ControlBlock block;

    /**
     * Constructor.
     * 
     * @param block
     *            The block to generate the documentation for.
     */
    public BlockDocu(ControlBlock block)
    {
        // Uses the tool's root directory as the project path, so the library root is resolved from
        // there.
        this(block, Utils.getRootDirectory().toString());
    }

    /**
     * Constructor.
     * 
     * @param block
     *            The block to generate the documentation for.
     * @param projectPath
     *            Path to project
     */
    public BlockDocu(ControlBlock block, String projectPath)
    {
        this.block = block;
        // The path is stored without an extension: it is the block name inside the documentation
        // directory of the block's library.
        this.texFile =
                new File(LibraryUtils.getDocumentationDirectory(this.block.getLibraryName(),
                        LibraryUtils.getLibraryRootDirectory(projectPath).toString()),
                        this.block.getName()).toString();
    }

    /**
     * Adds the content of the block documentation.
     * 
     * @param texWriter
     *            The tex writer to use for writing.
     */
    @Override
    public void addContent(DocTexWriter texWriter) throws Exception
    {

        texWriter.add("\\XtoCBlock{");
        texWriter.addString(this.block.getName());
        texWriter.add("}" + EOL);

        // Label for reference
        texWriter.add("\\label{block:");
        // The label keeps only ASCII letters and digits, so it is a usable reference key; e.g. "PI
        // Ctrl-2" becomes "PICtrl2". Names that differ only in other characters give the same
        // label.
        texWriter.add(this.block.getName().replaceAll("[^a-zA-Z0-9]+", ""));
        texWriter.add("}" + EOL);

        // The image file name is the block name plus .png.
        texWriter.addGraphic(this.block.getName() + ".png", this.block.getName());
        texWriter.add(EOL + EOL);

        // Each of the three tables is written only when the mask has at least one entry, so an
        // empty table environment never appears; each row is looked up by name in the mask.
        String[] strInports = this.block.getMask().getMaskInportNames();
        if (strInports.length > 0)
        {
            texWriter.add("\\begin{XtoCtabular}{Inports}" + EOL);
            for (String strCurInport : strInports)
            {
                MaskInport inport = this.block.getMask().getMaskInport(strCurInport);
                texWriter.addString(inport.getName());
                texWriter.add(" & ");
                // Table descriptions go through removeTrailingDot, while the main block
                // description further down is written unchanged.
                texWriter.addString(removeTrailingDot(inport.getDescription()));

                texWriter.add("\\tabularnewline" + EOL);
                texWriter.add("\\hline" + EOL);
            }
            texWriter.add("\\end{XtoCtabular}" + EOL);
            texWriter.add(EOL + EOL);
        }

        String[] strOutports = this.block.getMask().getMaskOutportNames();
        if (strOutports.length > 0)
        {
            texWriter.add("\\begin{XtoCtabular}{Outports}" + EOL);
            for (String strCurOutport : strOutports)
            {
                MaskOutport outport = this.block.getMask().getMaskOutport(strCurOutport);
                texWriter.addString(outport.getName());
                texWriter.add(" & ");
                texWriter.addString(removeTrailingDot(outport.getDescription()));

                texWriter.add("\\tabularnewline" + EOL);
                texWriter.add("\\hline" + EOL);
            }
            texWriter.add("\\end{XtoCtabular}" + EOL);
            texWriter.add(EOL);
        }

        String[] strMaskParam = this.block.getMask().getMaskParameterNames();
        if (strMaskParam.length > 0)
        {
            texWriter.add("\\begin{XtoCtabular}{Mask Parameters}" + EOL);
            for (String strCurMaskParam : strMaskParam)
            {
                MaskParameter maskParam = this.block.getMask().getMaskParameter(strCurMaskParam);
                texWriter.addString(maskParam.getName());
                texWriter.add(" & ");
                texWriter.addString(removeTrailingDot(maskParam.getDescription()));

                texWriter.add("\\tabularnewline" + EOL);
                texWriter.add("\\hline" + EOL);
            }
            texWriter.add("\\end{XtoCtabular}" + EOL);
            texWriter.add(EOL);
        }

        texWriter.add("\\subsubsection*{Description:}" + EOL);
        // The full description is written with a line end appended before it is passed to
        // addString.
        texWriter.addString(this.block.getDescription() + EOL);

        String strTexFile = this.block.getTexFileName();

        // External documentation is referenced only when the block names a tex file; null and
        // empty both skip it.
        if (strTexFile != null && !strTexFile.isEmpty())
        {
            // Ensure that the tex-file has the ending .tex
            if (!strTexFile.endsWith(".tex"))
            {
                // e.g. "SumDoc" becomes "SumDoc.tex", while "SumDoc.tex" stays as it is.
                strTexFile = strTexFile.concat(".tex");
            }
            texWriter.add("% include external documentation" + EOL);
            // The path starts with the \XcHomePath macro, so it resolves when LaTeX compiles the
            // enclosing document. InputIfFileExists lets compilation continue if the file is
            // missing, and adds vertical space only when the file exists.
            texWriter.add("\\InputIfFileExists{" + "\\XcHomePath");
            texWriter.add("/Library/" + this.block.getLibraryName());
            texWriter.add("/Doc/" + strTexFile);
            texWriter.add("}{\\vspace{1ex}}{}" + EOL);
        }

        texWriter.add("\\subsubsection*{Implementations:}" + EOL);
        // The implementations table is always written, so a block with no implementations still
        // gets an empty tabular.
        texWriter.add("\\begin{tabular}{l l}" + EOL);
        String[] strImp = this.block.getExistingImplementationNames();
        for (String curImpName : strImp)
        {
            Implementation curImp = this.block.getExistingImplementation(curImpName);
            texWriter.add("\\textbf{");
            texWriter.addString(curImp.getName());
            texWriter.add("} & ");
            texWriter.addString(removeTrailingDot(curImp.getDescription()));
            texWriter.add("\\tabularnewline" + EOL);
        }
        texWriter.add("\\end{tabular}" + EOL);
        texWriter.add(EOL);

        // A second pass over the same names appends each implementation's full documentation after
        // the summary table, in the same order.
        for (String curImpName : strImp)
        {
            Implementation curImp = this.block.getExistingImplementation(curImpName);
            ImplementationDocu imp_docu = new ImplementationDocu(curImp);
            imp_docu.addContent(texWriter);
        }
    }

    /**
     * Method to generate html documentation of the given latex file.
     * 
     * @param source
     *            The string to the .tex file.
     * @return True if successful, false otherwise.
     */
    public static boolean generateHtml(String source)
    {
        return generateHtml(new File(source));
    }

    /**
     * Method to generate html documentation of the given latex file.
     * 
     * @param source
     *            The .tex file.
     * @return True if successful, false otherwise.
     */
    public static boolean generateHtml(File source)
    {
        // Stays false unless htlatex exits with 0 and the HTML file exists; a missing source
        // returns false without any other action.
        boolean valid = false;

        if (source.exists())
        {
            String name = source.getName();
            // Strips the last four characters, taking them as the .tex extension; e.g. Sum.tex
            // gives Sum.
            name = name.substring(0, name.length() - 4);
            // The wrapper is written as <name>_.tex beside the source, so every htlatex output
            // shares the prefix <name>_. and can be found later for cleanup.
            TexWriter content =
                    new TexWriter(new File(source.getParentFile(), name + "_" + ".tex"));
            content.add("\\documentclass[12pt]{article}\n\n");
            content.add("\\newcommand{\\XcHomePath}{");
            // \XcHomePath is set to the relative path from the source directory to the tool root,
            // with backslashes turned into forward slashes for LaTeX.
            content.add(FileUtils.getRelativePath(source.getParent(),
                    Utils.getRootDirectory().toString()).replace('\\', '/'));
            content.add("}\n");
            content.add("\\newcommand{\\XtoCDoku}{1}\n");
            content.add("\\newcommand{\\usehtml}{1}\n");
            content.add("\\renewcommand{\\hrule}{\\HCode{<HR>}}\n\n");
            content.add("\\usepackage{\\XcHomePath/Documentation/General/Styles/generalDoc}\n");
            content.add("\\usepackage{pxfonts} % use a different font to avoid ligature problems\n\n");
            content.add("\\begin{document}\n");
            content.add("\\selectlanguage{american}\n\n");
            // The wrapper inputs the original file by its base name, which works because the
            // process runs in the source directory.
            content.add("\\input{");
            content.add(name);
            content.add("}\n\n");
            content.add("\\end{document}");
            try
            {
                content.write();

                // The htlatex configuration is copied into the source directory, overwriting any
                // copy there, because the command names it only as htlatexconfig.
                FileUtils.copy(FileUtils.getFile(Utils.getRootDirectory() + File.separator + "Documentation"
                        + File.separator + "General" + File.separator + "Styles" + File.separator
                        + "htlatexconfig.cfg"), new File(source.getParentFile(), "htlatexconfig.cfg"),
                        true);
                File html = new File(source.getParentFile(), name + "_.html");
                ProcessBuilder pb;

                String OS = System.getProperty("os.name", "generic").toLowerCase();
                if (OS.indexOf("windows") >= 0)
                {
                    // On Windows, start /wait opens a separate console and blocks until htlatex
                    // ends, so waitFor returns only after the conversion has finished.
                    pb = new ProcessBuilder("cmd", "/c", "start", "/wait", "cmd", "/c", "htlatex",
                            name + "_" + ".tex", "\"htlatexconfig,html,png\"");
                } else if (OS.indexOf("linux") >= 0)
                {
                    // The file name is passed as positional parameter to the shell command
                    pb = new ProcessBuilder("/usr/bin/bash", "-c",
                            "htlatex \"$1\" \"htlatexconfig,html,png\"", "bash", name + "_" + ".tex");
                } else
                {
                    // Other systems return here before any process runs, after the wrapper and the
                    // config copy have already been written.
                    System.out.println("BlockDocu with current operating system not supported.");
                    return false;
                }
                pb.directory(source.getParentFile());
                pb.redirectErrorStream(true);
                pb.redirectOutput(ProcessBuilder.Redirect.INHERIT);
                Process p = pb.start();
                p.waitFor();

                // Both a zero exit code and the expected <name>_.html are required; otherwise the
                // generated files stay in place.
                if (p.exitValue() == 0 && html.exists())
                {
                    // Cleanup

                    FileUtils.move(html, new File(source.getParentFile(), name + ".html"), true);

                    FileUtils.delete(new File(source.getParentFile(), "htlatexconfig.cfg"));

                    // Deletes the files that begin with <name>_. unless they end in .css or .png,
                    // which stay beside the HTML; e.g. Sum_.tex and Sum_.log are removed, Sum_.css
                    // is kept.
                    for (File f : source.getParentFile().listFiles())
                    {
                        if (f.isFile()
                                && f.getName().startsWith(name + "_.")
                                && !f.getName().toLowerCase().endsWith(".css")
                                && !f.getName().toLowerCase().endsWith(".png"))
                        {
                            f.delete();
                        }

                    }

                    valid = true;
                }
            } catch (IOException e)
            {

            } catch (InterruptedException e)
            {
                // Restores the interrupt flag so callers can still see it; the method then returns
                // false.
                Thread.currentThread().interrupt();
            }

        }

        // An IOException from writing, copying or starting the process is swallowed, and the
        // method also returns false.
        return valid;
    }
}
