package at.lcm.x2c.docu;

import at.lcm.x2c.utils.LibraryUtils;

import java.io.File;

/**
 * This class writes a complete folder of libraries as a single documentation file 
 *
 */
public class LibraryCollectionDocu extends Documentation {

  private String[] libNames;
  private Boolean isExtern;
  private String projectPath;
  
  /**
   * Constructor of library collection documentation. Writes internal library blocks.
   * @throws Exception Any errors which occur
   */
  public LibraryCollectionDocu() throws Exception {
    // Uses the default library root, and writes the output there too.
    this(LibraryUtils.getLibraryRootDirectory().toString());
  }
  
  /**
   * Constructor of library documentation. Writes internal library blocks.
   * @param libRootPath The root path of to the Library
   * @throws Exception Any errors which occur
   */
  public LibraryCollectionDocu(String libRootPath) throws Exception {
    // The destination is the library root itself.
    this(libRootPath, libRootPath);
  }

  /**
   * Constructor of library documentation. 
   * @param libRootPath The root path of to the Library
   * @param destPath The root path of destination directory
   * @throws Exception Any errors which occur
   */
  public LibraryCollectionDocu(String libRootPath, String destPath) throws Exception {
    this(libRootPath, destPath, false);
  }

  /**
   * Constructor of library documentation.
   * @param libRootPath The root path of to the Library
   * @param destPath The root path of destination directory
   * @param isExtern Specifies if the blocks are loaded in external projects
   * @throws Exception Any errors which occur
   */
  public LibraryCollectionDocu(String libRootPath, String destPath, 
    boolean isExtern) throws Exception {
    this.isExtern=isExtern;
    // The project path is the parent of the library root. Only external libraries use it.
    projectPath = new File(libRootPath, "..").toString();
    libNames = LibraryUtils.getLibraryNames(new File(libRootPath));
    // Base path with no extension; the output is named "Library" inside destPath.
    texFile = destPath+File.separator+"Library";
  }
  
  /* (non-Javadoc)
   * @see at.lcm.x2c.docu.Documentation#addContent(at.lcm.x2c.docu.DocTexWriter)
   */
  @Override
  public void addContent(DocTexWriter texWriter) throws Exception {
    for (String curLibName:libNames) {
      LibraryDocu libDocu;
      if (isExtern) {
        libDocu = new LibraryDocu(curLibName, projectPath);
      } else {
        libDocu = new LibraryDocu(curLibName);
      }
      // write() produces each library's own .tex file. addContent then places the same content
      // into this collection.
      libDocu.write();             // write the library blocks
      libDocu.addContent(texWriter);
      texWriter.add(Documentation.EOL);
    }
  }

}
