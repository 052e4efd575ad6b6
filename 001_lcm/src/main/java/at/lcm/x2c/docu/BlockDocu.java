/*
 * Builds the LaTeX documentation page for one block, and separately turns a finished LaTeX page
 * into HTML. addContent writes the block heading, label and picture, then tables for inports,
 * outports and mask parameters, then the description, an optional include of a hand-written file,
 * and a list of implementations followed by each implementation's own section. The inherited write
 * methods of Documentation open a writer on texFile, which the constructor sets, and call
 * addContent. generateHtml wraps an existing .tex file in a stand-alone document, runs htlatex on
 * it as an external process, and keeps the resulting HTML together with its CSS and PNG files.
 */
package at.lcm.x2c.docu;

import at.lcm.bu21.general.utils.FileUtils;
import at.lcm.bu21.general.utils.TexWriter;
import at.lcm.x2c.core.structure.Block;
import at.lcm.x2c.core.structure.Implementation;
import at.lcm.x2c.core.structure.MaskInport;
import at.lcm.x2c.core.structure.MaskOutport;
import at.lcm.x2c.core.structure.MaskParameter;
import at.lcm.x2c.utils.LibraryUtils;
import at.lcm.x2c.utils.Utils;

import java.io.File;
import java.io.IOException;

/**
 * BlockDocu creates LaTeX documentation for a given block.
 */
public class BlockDocu extends Documentation {
    /**
     * Source of every name, description and implementation that addContent writes.
     */
    private Block block;

    /**
     * @param block Block with all information (inports, outports, implementations, ...)
     */
    public BlockDocu(Block block) {
        // Uses the program root directory as the project path.
        this(block, Utils.getRootDirectory().toString());
    }

    public BlockDocu(Block block, String projectPath) {
        // texFile is the library's documentation directory plus the bare block name, with no
        // extension. write and writeWithHeader append ".tex" or ".source.tex", so block "Gain"
        // ends up as Gain.tex or Gain.source.tex in that directory.
        this.block = block;
        // set texFile
        texFile = new File(LibraryUtils.getDocumentationDirectory(this.block.getLibraryName(), LibraryUtils.getLibraryRootDirectory(projectPath).toString()), this.block.getName()).toString();
    }

    @Override
    public void addContent(DocTexWriter texWriter) throws Exception {
        String[] strInports, strOutports, strMaskParam;

        // block
        texWriter.add("\\XtoCBlock{");
        texWriter.addString(block.getName());
        texWriter.add("}" + EOL);
        texWriter.add("\\label{block:");
        // The label keeps only letters and digits, so block "PI Controller_2" gets the label
        // block:PIController2. The heading above is written from the full name through addString.
        texWriter.add(block.getName().replaceAll("[^a-zA-Z0-9]+", "")); // keep ascii alphabet and numbers only
        texWriter.add("}" + EOL);
        // The picture is expected to be named after the block with a .png extension.
        texWriter.addGraphic(block.getName() + ".png", block.getName());
        texWriter.add(EOL + EOL);

        // inports
        strInports = block.getMask().getMaskInportNames();
        // Each of the three tables is emitted only when the mask has at least one entry of that
        // kind, so no empty tabular is written. A row is the name, then the description with one
        // trailing dot removed.
        if (strInports.length > 0) {
            texWriter.add("\\begin{XtoCtabular}{Inports}" + EOL);
            for (String strCurInport : strInports) {
                MaskInport inport = block.getMask().getMaskInport(strCurInport);
                texWriter.addString(inport.getName());
                texWriter.add(" & ");
                texWriter.addString(removeTrailingDot(inport.getDescription()));
                texWriter.add("\\tabularnewline" + EOL);
                texWriter.add("\\hline" + EOL);
            }
            texWriter.add("\\end{XtoCtabular}" + EOL);
            texWriter.add(EOL + EOL);
        }

        // outports
        strOutports = block.getMask().getMaskOutportNames();
        if (strOutports.length > 0) {
            texWriter.add("\\begin{XtoCtabular}{Outports}" + EOL);
            for (String strCurOutport : strOutports) {
                MaskOutport outport = block.getMask().getMaskOutport(strCurOutport);
                texWriter.addString(outport.getName());
                texWriter.add(" & ");
                texWriter.addString(removeTrailingDot(outport.getDescription()));
                texWriter.add("\\tabularnewline" + EOL);
                texWriter.add("\\hline" + EOL);
            }
            texWriter.add("\\end{XtoCtabular}" + EOL);
            texWriter.add(EOL);
        }

        // MaskParameter
        strMaskParam = block.getMask().getMaskParameterNames();
        if (strMaskParam.length > 0) {
            texWriter.add("\\begin{XtoCtabular}{Mask Parameters}" + EOL);
            for (String strCurMaskParam : strMaskParam) {
                MaskParameter maskParam = block.getMask().getMaskParameter(strCurMaskParam);
                texWriter.addString(maskParam.getName());
                texWriter.add(" & ");
                texWriter.addString(removeTrailingDot(maskParam.getDescription()));
                texWriter.add("\\tabularnewline" + EOL);
                texWriter.add("\\hline" + EOL);
            }
            texWriter.add("\\end{XtoCtabular}" + EOL);
            texWriter.add(EOL);
        }

        // Description
        texWriter.add("\\subsubsection*{Description:}" + EOL);
        texWriter.addString(block.getDescription() + EOL);

        // Include external documentation
        String strTexFile = block.getTexFileName();
        // A null or empty name means there is no hand-written file. A name without .tex gets it
        // appended, so "GainDoc" becomes GainDoc.tex.
        if (strTexFile != null && !strTexFile.isEmpty()) {  // user has defined Tex-file
            if (!strTexFile.endsWith(".tex")) {
                strTexFile = strTexFile.concat(".tex");
            }

            // include the block's own *.tex
            texWriter.add("% include external documentation" + EOL);
            // The path is resolved by LaTeX relative to \XcHomePath. A missing file is skipped,
            // and only an existing one adds 1ex of space after its content.
            texWriter.add("\\InputIfFileExists{\\XcHomePath");
            texWriter.add("/Library/" + block.getLibraryName());
            texWriter.add("/Doc/" + strTexFile);
            texWriter.add("}{\\vspace{1ex}}{}" + EOL);
        }

        // Implementations
        texWriter.add("\\subsubsection*{Implementations:}" + EOL);
        // Unlike the mask tables, this table has no guard for zero entries, so a block without
        // implementations gets an empty tabular.
        texWriter.add("\\begin{tabular}{l l}" + EOL);
        String[] strImp = block.getExistingImplementationNames();
        for (String curImpName : strImp) {
            Implementation curImp = block.getExistingImplementation(curImpName);
            texWriter.add("\\textbf{");
            texWriter.addString(curImp.getName());
            texWriter.add("} & ");
            texWriter.addString(removeTrailingDot(curImp.getDescription()));
            texWriter.add("\\tabularnewline" + EOL);
        }
        texWriter.add("\\end{tabular}" + EOL);
        texWriter.add(EOL);

        // added implementation specific documentation
        for (String curImpName : strImp) {
            // This second pass uses the same names in the same order. It appends each
            // implementation's detailed section, into the same writer, after the summary table.
            Implementation curImp = block.getExistingImplementation(curImpName);
            new ImplementationDocu(curImp).addContent(texWriter);
        }
    }

    /**
     * Generates html file for the provided LaTeX file.
     *
     * @param source LaTeX file
     * @return <code>true</code> if the operation succeeded without errors,
     *         <code>false</code> otherwise
     */
    public static boolean generateHtml(String source) {
        return (generateHtml(new File(source)));
    }

    /**
     * Generates html file for the provided LaTeX file.
     *
     * @param source LaTeX file
     * @return <code>true</code> if the operation succeeded without errors,
     *         <code>false</code> otherwise
     */
    public static boolean generateHtml(File source) {
        // valid stays false unless conversion finished and the HTML file was found. A source that
        // does not exist returns false without doing anything.
        boolean valid = false;

        if (source.exists()) {
            String name = source.getName();
            ProcessBuilder pb;
            Process p;
            TexWriter content;
            File html;

            // Drops the last four characters, assuming a ".tex" extension. For example, "Gain.tex"
            // becomes "Gain", so the wrapper is Gain_.tex and htlatex produces Gain_.html.
            name = name.substring(0, name.length() - 4);

            // create '*_.tex'
            content = new TexWriter(new File(source.getParentFile(), name + "_" + ".tex"));
            content.add("\\documentclass[12pt]{article}\n\n");
            content.add("\\newcommand{\\XcHomePath}{");
            // XcHomePath is the relative path from the source's directory to the program root,
            // with forward slashes. This lets the style package and the library paths used by
            // included pages resolve.
            content.add(FileUtils.getRelativePath(source.getParent(), Utils.getRootDirectory().toString()).replace('\\', '/')); // use '/' as path separator
            content.add("}\n");
            content.add("\\newcommand{\\XtoCDoku}{1}\n");
            content.add("\\newcommand{\\usehtml}{1}\n");
            // Redefines \hrule to emit an HTML rule, because htlatex output is HTML rather than a
            // typeset page.
            content.add("\\renewcommand{\\hrule}{\\HCode{<HR>}}\n\n");
            content.add("\\usepackage{\\XcHomePath/Documentation/General/Styles/generalDoc}\n\n");

            content.add("\\begin{document}\n");
            content.add("\\selectlanguage{american}\n\n");
            content.add("\\input{");
            content.add(name);
            content.add("}\n\n");
            content.add("\\end{document}");

            // write tex file
            try {
                // The wrapper must be on disk before htlatex starts, since the process reads it
                // and the copied config from the source directory.
                content.write();

                // convert '*_.tex' to '*_.html'
                FileUtils.copy(FileUtils.getFile(Utils.getRootDirectory() + "Documentation" + File.separator
                        + "General" + File.separator + "Styles" + File.separator + "htlatexconfig.cfg"), new File(source.getParentFile(), "htlatexconfig.cfg"), true);
                html = new File(source.getParentFile(), name + "_" + ".html");
                // Runs htlatex through cmd with start /wait, so waitFor below returns only after
                // the conversion console closes. The option string selects the htlatexconfig.cfg
                // copied into the working directory.
                pb = new ProcessBuilder("cmd", "/c", "start", "/wait", "cmd", "/c", "htlatex", name + "_" + ".tex", "\"htlatexconfig,html,png\"");
                pb.directory(source.getParentFile());
                p = pb.start();
                p.waitFor();

                // Success needs both exit code 0 and the expected Gain_.html. That file is then
                // moved to Gain.html, replacing any earlier one.
                if (p.exitValue() == 0 && html.exists()) {

                    // rename *_.html to *.html
                    FileUtils.move(html, new File(source.getParentFile(), name + ".html"), true);
                    // The copied config is needed only during conversion, so it is removed once
                    // the HTML is in place.
                    FileUtils.delete(new File(source.getParentFile(), "htlatexconfig.cfg"));

                    // delete temp files (*_.*)
                    for (File f : source.getParentFile().listFiles()) {
                        // Deletes the temporary name_.* files but keeps .css and .png. For
                        // example, Gain_.log is removed while Gain_.css and Gain_.png stay next to
                        // the page.
                        if (f.isFile() && f.getName().startsWith(name + "_.") && !f.getName().toLowerCase().endsWith(".css") && !f.getName().toLowerCase().endsWith(".png")) {
                            f.delete();
                        }
                    }

                    valid = true;
                }
            } catch (IOException e) {
            } catch (InterruptedException e) {
                // Interruption while waiting restores the thread's interrupt flag and returns
                // false. An IOException also leaves valid false.
                Thread.currentThread().interrupt();
            }
        }

        return (valid);
    }
}
