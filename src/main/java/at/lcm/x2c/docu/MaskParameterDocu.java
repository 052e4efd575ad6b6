/*
 * Writes MaskParameter.tex into the project's Documentation folder with one table per block of the
 * model, each listing the block's mask parameter names and values followed by its used
 * implementation. The constructor loads X2CCode/<ModelName>.xml and keeps the model's block array,
 * which addContent then walks. write emits only this content, with no document header and no
 * compile step, so that the file can be pulled in by the \input{MaskParameter} in ProjectDocu.
 */
package at.lcm.x2c.docu;

import at.lcm.x2c.core.structure.ControlBlock;
import at.lcm.x2c.core.structure.MaskParameter;
import at.lcm.x2c.core.structure.Model;

import java.io.File;

/**
 * Generate the Mask parameter of a model  
 */
public class MaskParameterDocu extends Documentation {

  
  // Attributes *****************************************************************
  private Model model;
  /**
   * Taken once in the constructor; addContent iterates this array in the order the model returns
   * it.
   */
  private ControlBlock[] blocks;
    
  // Function *******************************************************************
  
  /**
   * @param ProjectPath - The path of the project
   * @param ModelName - The name of the model
   */
  public MaskParameterDocu(String ProjectPath, String ModelName) throws Exception {
    texFile = ProjectPath+File.separator+"Documentation"+File.separator+"MaskParameter";
    // load the model xml file
    model = new Model();
    // An unreadable or missing model file makes the constructor throw, so no instance exists
    // without loaded blocks.
    model.readFromXml(ProjectPath+File.separator+"X2CCode"+File.separator+ModelName+".xml");
    // get all blocks
    blocks = model.getBlocks();
  }
  
  
  /* (non-Javadoc)
   * @see at.lcm.x2c.docu.Documentation#addContent(at.lcm.x2c.docu.DocTexWriter)
   */
  @Override
  public void addContent(DocTexWriter texWriter) throws Exception {
    
    texWriter.add("\\section{Mask Parameter}" +Documentation.EOL);
    
    // Every block gets a table, even one with no mask parameters, whose table then holds only the
    // Used Implementation row.
    for (ControlBlock curBlock:blocks)  {
      String[] parameterNames = curBlock.getMask().getMaskParameterNames();
      texWriter.add("\\begin{XtoCtabular}{");  texWriter.addString(curBlock.getName());
      texWriter.add(": ");
      texWriter.addString(curBlock.getMaskName().replace('\n', ' ')); //maskName could contain newline characters
      texWriter.add("}" +Documentation.EOL); 
      
      for (String curName:parameterNames) {
        MaskParameter parameterValue = curBlock.getMask().getMaskParameter(curName);
        texWriter.addString(curName); texWriter.add(" & ");
        texWriter.addString(parameterValue.getValue()); texWriter.add(" \\tabularnewline" +Documentation.EOL);
        texWriter.add("\\hline" +Documentation.EOL);
      }
      
      //and the used implementation
      texWriter.add("Used Implementation & "); 
      // This last row of each table names the implementation the block uses.
      texWriter.addString(curBlock.getUsedImplName()); 
      texWriter.add(" \\tabularnewline" +Documentation.EOL); 
      texWriter.add("\\hline"+Documentation.EOL); 
      
      texWriter.add("\\end{XtoCtabular}" +Documentation.EOL); 
      texWriter.add(Documentation.EOL);
    }
  }
  
  /* (non-Javadoc)
   * @see at.lcm.x2c.docu.Documentation#write()
   */
  @Override
  public void write() throws Exception {
    // Unlike ProjectDocu.writeWithHeader, no preamble is written and nothing is compiled here.
    DocTexWriter texWriter = new DocTexWriter(texFile+".tex");
    addContent(texWriter);
    texWriter.write();
  }

}
