package at.lcm.x2c.docu;

import at.lcm.x2c.core.structure.ControlBlock;
import at.lcm.x2c.core.structure.Block;
import at.lcm.x2c.core.structure.Model;
import at.lcm.x2c.utils.Utils;

import java.io.File;
import java.util.TreeMap;

/**
 * Generate the referenced external blocks to the documentation 
 */
public class UsedBlockDocu extends Documentation {

  // Attributes *****************************************************************
  private Model model;
  private ControlBlock[] blocks;
    
  // Function *******************************************************************
  
  /**
   * @param ProjectPath - The path of the project
   * @param ModelName - The name of the model
   */
  public UsedBlockDocu(String ProjectPath, String ModelName) throws Exception {
    // Output goes to <project>/Documentation/UsedBlocks; the model is read at construction.
    texFile = ProjectPath+File.separator+"Documentation"+File.separator+"UsedBlocks";
    // load the model xml file
    model = new Model();
    model.readFromXml(ProjectPath+File.separator+"X2CCode"+File.separator+ModelName+".xml");
    // get all blocks
    blocks = model.getBlocks();
  }
  
  /* (non-Javadoc)
   * @see at.lcm.x2c.docu.Documentation#addContent(at.lcm.x2c.docu.DocTexWriter)
   */
  @Override
  public void addContent(DocTexWriter texWriter) throws Exception {
    String GraphicsPath;
    String BlockName;
    
    // read all used blocktypes
    TreeMap<String,ControlBlock> blockTypes = new TreeMap<String,ControlBlock>();
    
    // Keyed by block name: blocks with the same name collapse to the last one, and output runs in
    // alphabetical order.
    for (ControlBlock block:blocks) {
      blockTypes.put(block.getName(),block);
    }
   
    // now create the documentation for used blocks 
    texWriter.add("\\section{Project Specific Blocks}" +Documentation.EOL);
    for (ControlBlock block:blockTypes.values()) {
      // Blocks that are neither EXTERNAL nor INTERNAL appear in neither section.
      if (block.getLibraryType().equals(Block.LibraryType.EXTERNAL)) {
        // The path is relative to the Documentation folder, so it points to the project's own
        // Library folder.
        GraphicsPath = new String(
            ".."+File.separator+"Library"+File.separator+
            block.getLibraryName()+File.separator+"Doc"+File.separator);
        BlockName = new String(
            ".."+File.separator+"Library"+File.separator+
            block.getLibraryName()+File.separator+"Doc"+File.separator+block.getName());
        // document the external blocks
        texWriter.add("\\graphicspath{{");texWriter.add(GraphicsPath.replace(File.separator, "/"));texWriter.add("}}" +Documentation.EOL);        // set graphics path to external blocks
        // External block documents are optional; a missing one is skipped.
        texWriter.add("\\InputIfFileExists{");texWriter.add(BlockName.replace(File.separator, "/"));texWriter.add("}{}{}" +Documentation.EOL);    // include external block document
        texWriter.add("\\clearpage" +Documentation.EOL);
      }
    }
    texWriter.add(Documentation.EOL);

    // document the internal blocks
    texWriter.add("\\section{Internal Library Blocks}" +Documentation.EOL);
    for (ControlBlock block:blockTypes.values()) {
      if (block.getLibraryType().equals(Block.LibraryType.INTERNAL)) {
        GraphicsPath = new String(
            Utils.getRootDirectory()+File.separator+"Library"+File.separator+
            block.getLibraryName()+File.separator+"Doc"+File.separator);
        BlockName = new String(
            Utils.getRootDirectory()+File.separator+"Library"+File.separator+
            block.getLibraryName()+File.separator+"Doc"+File.separator+block.getName());
        // graphicspath is reset before each block, so figures resolve from that block's own Doc
        // folder.
        texWriter.add("\\graphicspath{{");texWriter.add(GraphicsPath.replace(File.separator, "/"));texWriter.add("}}" +Documentation.EOL);        // set graphics path to internal blocks
        // Internal block documents use \input, so a missing one stops the compile.
        texWriter.add("\\input{");texWriter.add(BlockName.replace(File.separator, "/"));texWriter.add("}" +Documentation.EOL);    // include internal block document
        texWriter.add("\\clearpage" +Documentation.EOL);
      }
    }
    texWriter.add(Documentation.EOL);
  }

  /* (non-Javadoc)
   * @see at.lcm.x2c.docu.Documentation#write()
   */
  @Override
  public void write() throws Exception {
    // No preamble is written. The file is meant to be \input by the project document.
    DocTexWriter texWriter = new DocTexWriter(texFile+".tex");
    addContent(texWriter);
    texWriter.write();
  }

}
