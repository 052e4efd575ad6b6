package at.lcm.x2c.docu;

import at.lcm.bu21.general.utils.FileUtils;
import at.lcm.x2c.core.structure.Block;
import at.lcm.x2c.core.structure.M2cBlock;
import at.lcm.x2c.utils.LibraryUtils;
import at.lcm.x2c.utils.Utils;

import java.io.File;
import java.io.FilenameFilter;

/**
 * This class writes an X2C Block Library as a single documentation file. 
 *
 */
public class LibraryDocu extends Documentation {
  
  private String libName;
  private String projectPath;
  
  /**
   * Constructor of library documentation. Writes internal library blocks.
   * @param libName The library to be documented.
   */
  public LibraryDocu(String libName) {
    // Defaults the project path to the root directory from Utils.
    this(libName, Utils.getRootDirectory().toString());
  }
  
  /**
   * Constructor of library documentation.
   * @param libName The library to be documented.
   * @param projectPath The root path of the current project
   */
  public LibraryDocu(String libName, String projectPath) {
    this.libName = libName;
    this.projectPath = projectPath;
    // Root and library name are joined by plain concatenation, so the root's string must end in a
    // separator. The result is <root><lib>/<lib>.
    texFile = new File(LibraryUtils.getLibraryRootDirectory(projectPath)
        +this.libName, this.libName).toString();
  }
  
  /* (non-Javadoc)
   * @see at.lcm.x2c.docu.Documentation#addContent(at.lcm.x2c.docu.DocTexWriter)
   */
  @Override
  public void addContent(DocTexWriter texWriter) throws Exception {
    String libRoot = LibraryUtils.getLibraryRootDirectory(projectPath).toString();
    File xmlPath = LibraryUtils.getXmlDirectory(libName, libRoot);
    
    //get all block files of the library
    File[] blockFiles = xmlPath.listFiles(new FilenameFilter() {
      @Override
      public boolean accept(File dir, String name) {
        return name.endsWith("xml");
      }
    });
    
    //only the General, Control and Math libraries are included unconditionally
    boolean isOpen;
    // Every other library is wrapped in \ifdefined\Matlab ... \fi, so it appears only when \Matlab
    // is defined.
    if (libName.equals("General") 
        || libName.equals("Control")
        || libName.equals("Math")) {
      isOpen = true;
    }
    else {
      isOpen = false;
    }
    
    if (!isOpen) {
      texWriter.add("\\ifdefined\\Matlab"+ Documentation.EOL);
    }
    
    //write the title
    texWriter.add("\\section{");
    texWriter.addString(libName); 
    texWriter.add("}" +Documentation.EOL);
    
    for (File curBlockFile: blockFiles) {
      
      //get block name
      String blockName = curBlockFile.getName().substring(0, 
        curBlockFile.getName().length()-4);
      
      //load the block from xml file
      String blockFile = new File(LibraryUtils.getXmlDirectory(libName, 
        libRoot), blockName + ".xml").toString();
      M2cBlock curX2cBlock = M2cBlock.loadBlockXML(blockFile);
      // Only Blocks get a freshly written .tex. For other block kinds, the existing file is still
      // included below.
      if (curX2cBlock instanceof Block) { //only documenting Block not 
                                          //Subsystem here.
        Block curBlock = new Block();
        curBlock.readBlockXml(blockFile);
        BlockDocu blockDocu = new BlockDocu(curBlock, projectPath);
        blockDocu.write();
      }
      
      //add the block documentation file
      texWriter.addTex(LibraryUtils.getDocumentationDirectory(libName,libRoot) 
          + blockName+".tex");
      texWriter.add(Documentation.EOL);
      texWriter.add("\\clearpage"+ Documentation.EOL);
    }
    
    // Closes the conditional opened above; both checks must stay in step.
    if (!isOpen) {
      texWriter.add("\\fi"+Documentation.EOL);
    }

  }
  
  /* (non-Javadoc)
   * @see at.lcm.x2c.docu.Documentation#writeWithHeader(boolean)
   */
  @Override
  public void writeWithHeader(boolean addTestReports) throws Exception {
    // The standalone document is written to ".source.tex", so it does not overwrite the ".tex"
    // produced by write().
    DocTexWriter texWriter = new DocTexWriter(texFile+".source.tex");
    
    texWriter.add("\\documentclass{article}"+Documentation.EOL);
    
    //get relative path to root folder
    String relDir = FileUtils.getRelativePath(new File(texFile).  
        getParent(), projectPath).replace(File.separator, "/");
    
    texWriter.add("\\newcommand{\\XcHomePath}{"+relDir+"}"+ 
        Documentation.EOL);
    texWriter.add("\\usepackage{\\XcHomePath/Documentation/General/Styles/generalDoc}"+
        Documentation.EOL);
    
    // This define turns on the \ifdefined test-report includes in the implementation sections.
    if (addTestReports)
      texWriter.add("\\newcommand{\\AddTestReports}{}"+Documentation.EOL);
    
    texWriter.add("\\begin{document}"+Documentation.EOL);
    
    addContent(texWriter);
    
    texWriter.add("\\printindex"+Documentation.EOL);
    texWriter.add("\\end{document}"+Documentation.EOL);
    texWriter.add("\\end"+Documentation.EOL);
    
    texWriter.write();
    texWriter.compile();
  }

  /* (non-Javadoc)
   * @see at.lcm.x2c.docu.Documentation#write()
   */
  @Override
  public void write() throws Exception {
    DocTexWriter texWriter = new DocTexWriter(texFile+".tex");
    addContent(texWriter);
    texWriter.write();
  }

}
