/*
 * Builds the LaTeX section for one block library by walking its XML block definitions. For each
 * definition that loads as a ControlBlock, it first regenerates that block's tex file through
 * BlockDocu, then adds an include of the file to the section. Each block file is therefore written
 * before the library text that references it. Libraries other than General, Control and Math are
 * wrapped in an \ifdefined\Matlab condition unless marked as extern. write stores the bare
 * section; writeWithHeader wraps it in a full article and compiles it.
 */
package at.lcm.x2c.docu;

import at.lcm.bu21.general.utils.FileUtils;
import at.lcm.x2c.core.structure.ControlBlock;
import at.lcm.x2c.core.structure.Block;
import at.lcm.x2c.utils.LibraryUtils;
import at.lcm.x2c.utils.Utils;

import java.io.File;
import java.io.FilenameFilter;

public class LibraryDocu extends Documentation
{

    private String libName;
    private String projectPath;
    /**
     * When true, the section is written without the \Matlab condition, whatever the library's
     * name.
     */
    private boolean isExtern;

    public LibraryDocu(String libName)
    {
        this(libName, Utils.getRootDirectory().toString());
    }

    public LibraryDocu(String libName, String projectPath)
    {
        this.libName = libName;
        this.projectPath = projectPath;
        // The library directory is formed by appending the name directly to the root's string
        // form; the tex file inside it is named after the library and stored without an extension.
        this.texFile =
                new File(LibraryUtils.getLibraryRootDirectory(this.projectPath) + this.libName,
                        this.libName).toString();
        this.isExtern = false;
    }

    public LibraryDocu(String libName, String projectPath, boolean isExtern)
    {
        this.libName = libName;
        this.projectPath = projectPath;
        this.texFile =
                new File(LibraryUtils.getLibraryRootDirectory(this.projectPath) + this.libName,
                        this.libName).toString();
        this.isExtern = isExtern;
    }

    @Override
    public void addContent(DocTexWriter texWriter) throws Exception
    {
        String libRoot = LibraryUtils.getLibraryRootDirectory(projectPath).toString();
        File xmlPath = LibraryUtils.getXmlDirectory(this.libName, libRoot);
        // The filter matches any name ending in xml, with or without a dot before it.
        File[] blockFiles = xmlPath.listFiles(new FilenameFilter()
        {
            @Override
            public boolean accept(File dir, String name)
            {
                // Only accept file with extension ".xml".
                return name.endsWith("xml");
            }
        });

        boolean isOpen;
        if (this.libName.equals("General") || this.libName.equals("Control")
                || this.libName.equals("Math"))
        {
            // These libraries are documented unconditionally
            isOpen = true;
        } else
        {
            isOpen = false;
        }

        if (!isOpen && !isExtern)
        {
            texWriter.add("\\ifdefined\\Matlab" + EOL);
        }

        texWriter.add("\\section{");
        texWriter.addString(this.libName);
        texWriter.add("}" + EOL);

        // For each xml file add the block docu
        for (File curBlockFile : blockFiles)
        {
            // Drops the last four characters to get the block name, e.g. Sum.xml gives Sum.
            String blockName =
                    curBlockFile.getName().substring(0, curBlockFile.getName().length() - 4);

            String blockFile =
                    new File(LibraryUtils.getXmlDirectory(this.libName, libRoot), blockName
                            + ".xml").toString();

            // The file is first loaded generically to learn its type. Only ControlBlock
            // definitions get their documentation regenerated, and they are read a second time
            // into a fresh ControlBlock.
            Block curX2cBlock = Block.loadBlockXML(blockFile);
            if (curX2cBlock instanceof ControlBlock)
            {
                ControlBlock curBlock = new ControlBlock();
                curBlock.readBlockXml(blockFile);
                BlockDocu blockDocu = new BlockDocu(curBlock, this.projectPath);
                blockDocu.write(); // Generate documentation for block
            }

            // The include is added for every XML file, not only for those regenerated above.
            texWriter.addTex(LibraryUtils.getDocumentationDirectory(this.libName, libRoot)
                    + blockName + ".tex");
            texWriter.add(EOL);
            texWriter.add("\\clearpage" + EOL);
        }
        // Closes the condition under the same test that opened it, so \ifdefined and \fi stay
        // paired.
        if (!isOpen && !isExtern)
        {
            texWriter.add("\\fi" + EOL);
        }
    }

    /**
     * Writes all the block documentations as a separate file along with a
     * generated header.
     * 
     * @param addTestReports
     *            If set to <code>true</code> results of test reports are added
     */
    @Override
    public void writeWithHeader(boolean addTestReports) throws Exception
    {
        // The standalone document goes to <texFile>.source.tex, apart from the <texFile>.tex that
        // write produces, so the two files can coexist.
        DocTexWriter texWriter = new DocTexWriter(this.texFile + ".source.tex");
        texWriter.add("\\documentclass{article}" + EOL);
        // \XcHomePath is the relative path from the output directory to the project path, with
        // forward slashes, so style packages resolve from the document's location.
        String relDir = FileUtils.getRelativePath(new File(texFile).getParent(), projectPath);
        relDir = relDir.replace(File.separator, "/");
        texWriter.add("\\newcommand{\\XcHomePath}{" + relDir + "}" + EOL);
        texWriter.add("\\usepackage{\\XcHomePath/Documentation/General/Styles/generalDoc}" + EOL);
        if (addTestReports)
        {
            texWriter.add("\\newcommand{\\AddTestReports}{}" + EOL);
        }
        texWriter.add("\\begin{document}" + EOL);
        addContent(texWriter);
        texWriter.add("\\printindex" + EOL);
        texWriter.add("\\end{document}" + EOL);
        texWriter.add("\\end" + EOL);
        texWriter.write();
        // Compilation comes after write, so it works on the complete file on disk.
        texWriter.compile();
    }

    /**
     * Writes the documentation to the file.
     */
    @Override
    public void write() throws Exception
    {
        // Writes only the library section, with no preamble, to <texFile>.tex.
        DocTexWriter texWriter = new DocTexWriter(this.texFile + ".tex");
        addContent(texWriter);
        texWriter.write();
    }
}
