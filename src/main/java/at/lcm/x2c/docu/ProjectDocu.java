package at.lcm.x2c.docu;

import at.lcm.x2c.utils.TexConverter;
import at.lcm.x2c.utils.Utils;

import java.io.File;

import org.apache.commons.io.FileUtils;

/**
 * Class for the generation of the complete project documentation.
 * 
 */
public class ProjectDocu extends Documentation
{
    /** The name of the project. */
    private String projectName;
    /** The path to the project (source). */
    private String projectPath;
    /** User Doc File */
    private String UserDoc = "";
    /** Hardware Doc File */
    private String HardwareDoc = "";
    /**
     * Constants to use for finding the start/end in a generated latex
     * documentation.
     */
    private static final String DOXY_START_STRING = "%--- Begin generated contents ---";
    /**
     * refman.tex is cut between these markers. The text must match Doxygen's output exactly.
     */
    private static final String DOXY_END_STRING = "%--- End generated contents ---";

    private static final String DOXY_CONFIG_FILE = "Docu.doxyfile";

    /**
     * Constructor with projectpath from where the Documentation folder is found
     * and additional projectName.
     * 
     * @param ProjectPath
     *            Path to the project.
     * @param ProjectName
     *            The name of the project.
     */
    public ProjectDocu(String ProjectPath, String ProjectName)
    {
        this.projectName = ProjectName;
        this.projectPath = ProjectPath;
        // Has no extension. writeWithHeader appends ".tex".
        this.texFile =
                ProjectPath + File.separator + "Documentation" + File.separator
                        + "ProjectDocumentation_" + ProjectName;

    }

    /**
     * Sets the file name and path of the user specific documentation.
     * 
     * @param UserDoc
     *            Path to the documentation file.
     */
    public void setUserDocu(String UserDoc)
    {
        this.UserDoc = UserDoc;
    }

    /**
     * Sets the file name and path of the hardware documentation.
     * 
     * @param HardwareInfo
     *            Path to the documentation file.
     */
    public void setHardwareDoc(String HardwareInfo)
    {
        this.HardwareDoc = HardwareInfo;
    }

    /**
     * Runs Doxygen with Docu.doxyfile from the Documentation directory. Returns true only if
     * Doxygen exits with 0 and latex/refman.tex exists. A missing config or any exception returns
     * false.
     */
    public boolean createDoxyDoc()
    {
        boolean success = false;
        String docuPath = this.projectPath + File.separator + "Documentation" + File.separator;
        File doxyfile = new File(docuPath + DOXY_CONFIG_FILE);

        if (doxyfile.exists())
        {
            try
            {
                // Delete old files
                File latexDir = new File(docuPath + "latex");
                File htmlDir = new File(docuPath + "html");
                // Old latex and html output is removed first, so the refman.tex check below cannot
                // pass on stale files.
                org.apache.commons.io.FileUtils.deleteDirectory(latexDir);
                org.apache.commons.io.FileUtils.deleteDirectory(htmlDir);

                ProcessBuilder pb;

                String OS = System.getProperty("os.name", "generic").toLowerCase();
                if (OS.indexOf("windows") >= 0)
                {
                    // On Windows the quoted config path is joined into a single command string.
                    pb = new ProcessBuilder("cmd", "/c", "start", "/wait", "cmd", "/c", "doxygen "
                            + '"' + doxyfile.toString() + '"');
                } else if (OS.indexOf("linux") >= 0)
                {
                    // The config file is passed as positional parameter to the shell command
                    pb = new ProcessBuilder("/usr/bin/bash", "-c", "doxygen \"$1\"", "bash",
                            doxyfile.toString());
                } else
                {
                    System.out.println("Doxygen with current operating system not supported.");
                    return false;
                }

                // Relative paths inside the doxyfile resolve against the Documentation directory.
                pb.directory(doxyfile.getParentFile());
                pb.redirectErrorStream(true);
                pb.redirectOutput(ProcessBuilder.Redirect.INHERIT);
                Process p = pb.start();
                p.waitFor();

                File mainTexFile = new File(latexDir + File.separator + "refman.tex");

                if (p.exitValue() == 0 && mainTexFile.exists())
                {
                    // Reduce the section depth of all generated files
                    TexConverter tc = new TexConverter();
                    tc.reduceAllSectionDepth(latexDir);

                    success = true;
                }

            } catch (Exception e)
            {
                if (e instanceof InterruptedException)
                {
                    Thread.currentThread().interrupt();
                }
                e.printStackTrace();
            }
        }

        return success;
    }

    /**
     * Adds the content of the documentation.
     * 
     * @param texWriter
     *            The tex writer to use for writing.
     */
    @Override
    public void addContent(DocTexWriter texWriter) throws Exception
    {
        // Not needed for the project documentation
    }

    @Override
    public void writeWithHeader(boolean addTestReports) throws Exception
    {
        DocTexWriter texWriter = new DocTexWriter(this.texFile + ".tex");
        texWriter.add("\\documentclass[11pt,nenglish]{article} ");
        texWriter.add("% use larger type; default would be 10pt" + EOL);

        // ETEX package: To prevent compiling errors
        // (to many packages used -> allocation mechanism of insertion classes
        // fails)
        texWriter.add("\\usepackage{etex} ");
        texWriter
                .add("% needed to prevent compiling errors (to many packages used -> allocation mechanism of insertion classes fails)"
                        + EOL);

        texWriter.add("\\newcommand{\\XtoCDoku}{1}");
        // Unlike the library header, this uses the absolute root path, with forward slashes and
        // wrapped in quotes.
        texWriter.add("\\newcommand{\\XcHomePath}{\""
                + Utils.getRootDirectory().toString().replace(File.separator, "/") + "\"}" + EOL);
        texWriter
                .add("\\usepackage{\\XcHomePath/Documentation/General/Styles/generalDoc}" + EOL);

        // automatic scaling of graphics
        texWriter.add("\\usepackage[Export]{" + "adjustbox} "
                + "% package for automatic scaling of graphics" + EOL);

        File latexDir =
                new File(this.projectPath + File.separator + "Documentation" + File.separator
                        + "latex");
        // tabularx tables with support for long tables; doxygen output brings its own copy
        if (!latexDir.isDirectory())
        {
            texWriter.add("\\usepackage{" + "tabu} " + "% tabularx tables with support for long tables"
                    + EOL);
        }

        // allow spaces in graphic paths
        texWriter.add("\\usepackage[space]{" + "grffile} "
                + "% package to allow spaces in graphic paths" + EOL);

        texWriter.add(EOL);
        texWriter.add("\\title{Project Documentation\\\\");
        texWriter.addString(this.projectName);
        texWriter.add("}" + EOL);
        texWriter.add("\\author{");
        texWriter.addString(System.getProperty("user.name"));
        texWriter.add("}" + EOL);
        texWriter.add(EOL);

        // When test reports are off, the definition is written commented out so it can be switched
        // on in the .tex by hand.
        if (addTestReports)
        {
            texWriter.add("% Add test reports from unit tests" + EOL);
            texWriter.add("\\newcommand{\\AddTestReports}{}" + EOL);
        } else
        {
            texWriter.add("% Do not add test reports from unit tests" + EOL);
            texWriter.add("%\\newcommand{\\AddTestReports}{}" + EOL);
        }

        texWriter.add(EOL);

        // Only present after createDoxyDoc has produced latex output. This check must match the
        // one before the Frame Program part on line 725.
        if (latexDir.exists() && latexDir.isDirectory())
        {
            // Include Header from doxygen latex File

            texWriter.add("% Settings required by Doxygen" + EOL);

            texWriter.add("\\makeatletter" + EOL);
            // Makes \input also search latex/, so the bare file names used by Doxygen's content
            // resolve from the Documentation directory.
            texWriter.add("\\def\\input@path{{latex/}}" + EOL);
            texWriter.add("\\makeatother" + EOL);
            texWriter.add(EOL);

            texWriter.add("%\\usepackage{fixltx2e}" + EOL);
            texWriter.add("\\usepackage{calc}" + EOL);
            texWriter.add("\\usepackage{ifthen}" + EOL);
            texWriter.add("\\usepackage{hyperref}" + EOL);
            texWriter.add("\\usepackage{latex/doxygen}" + EOL);
            texWriter.add(EOL);

            texWriter.add("\\PassOptionsToPackage{warn}{textcomp}" + EOL);
            texWriter.add("\\usepackage{textcomp}" + EOL);
            texWriter.add("\\usepackage[nointegrals]{wasysym}" + EOL);
            texWriter.add(EOL);

            // Add packages for paragraph
            texWriter.add("\\usepackage{titlesec}" + EOL);
            // Depth 4 numbers \paragraph headings, which the titlesec format below styles.
            texWriter.add("\\setcounter{secnumdepth}{4}" + EOL);
            texWriter.add("\\titleformat{\\paragraph}" + EOL);
            texWriter.add("{\\normalfont\\normalsize\\bfseries}{\\theparagraph}{1em}{}" + EOL);
            texWriter.add("\\titlespacing*{\\paragraph}" + EOL);
            texWriter.add("{0pt}{3.25ex plus 1ex minus .2ex}{1.5ex plus .2ex}" + EOL);
            texWriter.add(EOL);
            // Map chapters to sections
            texWriter.add("\\def\\chapter{\\section}" + EOL);
            texWriter.add("\\newcommand{\\+}{}" + EOL);

            texWriter.add(EOL);
        }

        // Add some settings for listings
        texWriter.add("% Settings for listings" + EOL);
        texWriter.add("\\lstset{" + EOL);
        texWriter.add("  basicstyle=\\scriptsize\\ttfamily," + EOL
                + "  keywordstyle=\\color[rgb]{0,0,1}," + EOL
                + "  commentstyle=\\color[rgb]{0.133,0.545,0.133}," + EOL
                + "  stringstyle=\\color[rgb]{0.627,0.126,0.941}," + EOL
                + "  showstringspaces=false," + EOL + "  flexiblecolumns=false," + EOL
                + "  tabsize=2," + EOL + "  numbers=left," + EOL + "  numberstyle=\\tiny," + EOL
                + "  numberblanklines=true," + EOL + "  stepnumber=1," + EOL
                + "  numbersep=10pt," + EOL + "  xleftmargin=15pt," + EOL + "  language=c," + EOL
                + "  emphstyle=\\color{red}" + EOL);
        texWriter.add("}" + EOL);
        texWriter.add(EOL);

        texWriter.add("\\begin{document}" + EOL);

        texWriter.add("\\selectlanguage{american}" + EOL);

        texWriter.add("\\maketitle" + EOL);
        texWriter.add("\\tableofcontents{}" + EOL);
        texWriter.add("\\newpage" + EOL);

        // X2C Model Part
        texWriter.add(EOL);
        texWriter.add("\\part{X2C Model}" + EOL);
        // Add model info file
        texWriter.add("\\InputIfFileExists{VersionInfo}{}{}" + EOL);
        // Add model structure
        texWriter.add("\\InputIfFileExists{" + "ModelStructure" + "}{}{}" + EOL);
        texWriter.add("\\clearpage" + EOL);
        // Add model parameter
        texWriter.add("\\InputIfFileExists{" + "ModelParameter" + "}{}{}" + EOL);
        texWriter.add("\\clearpage" + EOL);
        // Add mask parameters
        texWriter.add("\\input{" + "MaskParameter" + "}" + EOL);
        texWriter.add("\\clearpage" + EOL);

        texWriter.add(EOL);
        // The user and hardware parts appear only when a non-empty path was set. Both default to
        // "".
        if (this.UserDoc != null && !this.UserDoc.isEmpty())
        {
            // User Specific Documentation Part
            texWriter.add("\\part{User Specific Documentation}" + EOL);
            texWriter.add("\\InputIfFileExists{" + this.UserDoc + "}{}{}" + EOL);
            texWriter.add("\\clearpage" + EOL);

            texWriter.add(EOL);
        }
        if (this.HardwareDoc != null && !this.HardwareDoc.isEmpty())
        {
            // Hardware-Doc Part
            texWriter.add("\\part{Hardware Documentation}" + EOL);
            texWriter.add("\\InputIfFileExists{" + this.HardwareDoc + "}{}{}" + EOL);
            texWriter.add("\\clearpage" + EOL);

            texWriter.add(EOL);
        }
        if (latexDir.exists() && latexDir.isDirectory())
        {
            // Frame Program Part
            texWriter.add("\\part{Frame Program Documentation}" + EOL);
            // Doxygen images are found under latex/. The graphics path is reset to "." on line 753
            // once the generated content is done.
            texWriter.add("\\graphicspath{{latex/}}" + EOL);

            // Include the content from the refman.tex file.
            File mainFile = new File(latexDir.toString() + File.separator + "refman.tex");

            // Without refman.tex the part heading is written with no content.
            if (mainFile.exists())
            {
                String content = FileUtils.readFileToString(mainFile, "UTF-8");
                if ((content.indexOf(DOXY_START_STRING) != -1)
                        && (content.indexOf(DOXY_END_STRING) != -1))
                {
                    // The +1 skips the single line-break character after the start marker. For
                    // example, "...---\n\input{a}\n%--- End..." yields "\input{a}\n". This assumes
                    // the end marker comes after the start marker.
                    String result =
                            content.substring(
                                    content.indexOf(DOXY_START_STRING) + DOXY_START_STRING.length()
                                            + 1, content.indexOf(DOXY_END_STRING));

                    texWriter.add(result);

                } else
                {
                    texWriter.add("% No input files found!");
                    texWriter.add(EOL);
                }
            }
            texWriter.add("\\graphicspath{{.}}" + EOL);
            texWriter.add("\\clearpage" + EOL);

            texWriter.add(EOL);
        }

        // Part for all used blocks
        texWriter.add("\\part{Used X2C-Blocks}" + EOL);
        texWriter.add("\\input{" + "UsedBlocks" + "}" + EOL);
        texWriter.add("\\clearpage" + EOL);

        texWriter.add(EOL);

        texWriter.add("\\end{document}" + EOL);
        texWriter.add("\\end" + EOL);
        texWriter.write();
        texWriter.compile();
    }

}
