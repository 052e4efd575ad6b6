package at.lcm.x2c.docu;

import at.lcm.bu21.general.utils.FileUtils;
import at.lcm.x2c.utils.Utils;

import java.io.File;

/**
 * Documentation is an abstract class which has basic methods for documentation building and compiling.
 */
public abstract class Documentation {

    protected static final String EOL = System.getProperty("line.separator");
    /**
     * The header version goes to texFile + ".source.tex", while write() uses texFile + ".tex", so
     * both can exist side by side.
     */
    protected static final String SUFFIX_HEADER = ".source.tex";
    protected String texFile;

    public abstract void addContent(DocTexWriter texWriter) throws Exception;

    /**
     * Write tex file with header and compile it
     * use this method if compilable file is wanted
     *
     * @param addTestReports whether test reports shall be added
     * @throws Exception thrown in case of errors
     */
    public void writeWithHeader(boolean addTestReports) throws Exception {
        // Write Header and invoke the building of the documentation content
        DocTexWriter texWriter = new DocTexWriter(texFile
                + SUFFIX_HEADER);

        // write header
        texWriter.add("\\documentclass[11pt,nenglish]{article} ");
        texWriter.add("% use larger type; default would be 10pt" + EOL);
        texWriter.add("\\newcommand{\\XtoCDoku}{1}");
        String relDir = FileUtils.getRelativePath(new File(texFile).getParent(), Utils.getRootDirectory().toString()).replace(File.separator, "/"); // use '/' as path separator
        texWriter.add("\\newcommand{\\XcHomePath}{" + relDir + "}" + EOL);
        texWriter.add("\\usepackage{\\XcHomePath/Documentation/General/Styles/generalDoc}" + EOL);
        // define document title
        texWriter.add("\\title{X2C Documentation}" + EOL);
        texWriter.add("\\author{LCM}" + EOL);
        // activate test reports
        if (addTestReports) {
            // Defined in the preamble, and only when test reports are requested.
            texWriter.add("\\newcommand{\\AddTestReports}{}" + EOL);
        }

        // start document here
        texWriter.add("\\begin{document}" + EOL);
        texWriter.add("\\selectlanguage{american}" + EOL);
        texWriter.add("\\maketitle" + EOL);
        texWriter.add("\\tableofcontents{}" + EOL);
        texWriter.add("\\newpage" + EOL);

        // written from inheriting classes
        addContent(texWriter);

        texWriter.add("\\end{document}" + EOL);
        texWriter.add("\\end" + EOL);

        // finalize
        texWriter.write();
        texWriter.compile();
    }

    /**
     * Write tex file without header
     *
     * @throws Exception Thrown in case of errors
     */
    public void write() throws Exception {
        // Invoke the building of the documentation content
        // written from inheriting classes
        DocTexWriter texWriter = new DocTexWriter(texFile + ".tex");
        addContent(texWriter);
        texWriter.write();
    }

    /**
     * Removes a single trailing dot from the end of the string
     * 
     * @param src text to process
     * @return the text without a trailing dot
     */
    protected String removeTrailingDot(String src) {
        // src must not be null. Only one dot is removed: "Sum of inputs." gives "Sum of inputs",
        // and "a.." gives "a.".
        if (src.endsWith(".")) {
            return src.substring(0, src.length() - 1);
        }

        return src;
    }
}
