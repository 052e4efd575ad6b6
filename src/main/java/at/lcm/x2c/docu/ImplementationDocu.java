/*
 * Writes the LaTeX section for a single block implementation, reading everything from the
 * Implementation and its dedicated ControlBlock. addContent emits, in order, a heading with an
 * index entry, a details table, the description, a controller-parameter table, a C typedef listing
 * of the implementation's data structure, and a test-report include. The struct members follow a
 * fixed order: ID, then inports as pointers, then outports, then controller parameters. The test
 * report is included only when the enclosing document defines \AddTestReports, which the
 * ProjectDocu and LibraryDocu headers do on request.
 */
package at.lcm.x2c.docu;

import at.lcm.x2c.core.structure.ControlBlock;
import at.lcm.x2c.core.structure.ControllerInport;
import at.lcm.x2c.core.structure.ControllerOutport;
import at.lcm.x2c.core.structure.ControllerParameter;
import at.lcm.x2c.core.structure.Implementation;

public class ImplementationDocu extends Documentation {
  
  // format of one data structure line: type column, then member name
  private static final String DATASTRUCT_FORMAT = "     %1$-14s%2$s";
  
  /**
   *
   * Latex define which activates the insertion of test reports in the documentation
   * 
   */
  static final String ADDREPORTS_DEFINE = "\\AddTestReports";

  // Attributes *****************************************************************
  private Implementation imp;

  // Functions ******************************************************************
  
  /**
   * Constructor for ImplementationDocu.
   * 
   * @param imp Implementation which should be documented
   */
  public ImplementationDocu(Implementation imp) {
    this.imp = imp;
  }
  
  /**
   * Generates the tex documentation for an implementation.
   */
  @Override
  public void addContent(DocTexWriter texWriter) throws Exception {
    // The dedicated block must be a ControlBlock, or the cast throws. Block "PI" with implementation
    // "FiP16" gives impFullName "PI_FiP16", listed as PI_FiP16.c and PI_FiP16.h.
    ControlBlock block = (ControlBlock) imp.getDedicatedBlock();
    String impFullName = block.getName()+"_"+imp.getName();

    // write Implementation details
    texWriter.add("\\XtoCImplementation{"); 
    // Heading macro with the implementation name, then an index entry under "Block ID" with the
    // numeric id; an id of 3 gives \index{Block ID!3}.
    texWriter.addString(imp.getName()); texWriter.add("}" +Documentation.EOL); 
    texWriter.add("\\index{Block ID!"); texWriter.add(String.valueOf(imp.getUniqueId())); texWriter.add("}" +Documentation.EOL); // index entry
    texWriter.add("\\nopagebreak[0]" +Documentation.EOL);
    texWriter.add("% Implementation details" +Documentation.EOL);
    texWriter.add("\\begin{tabular}{l l}" +Documentation.EOL);
    texWriter.add("\\textbf{Name} & "); texWriter.addString(imp.getName()); texWriter.add(" \\tabularnewline" +Documentation.EOL);
    texWriter.add("\\textbf{ID} & "); texWriter.addString(String.valueOf(imp.getUniqueId())); texWriter.add(" \\tabularnewline" +Documentation.EOL);
    texWriter.add("\\textbf{Revision} & "); texWriter.addString(imp.getRevision()); texWriter.add(" \\tabularnewline" +Documentation.EOL);
    texWriter.add("\\textbf{C filename} & "); texWriter.addString(impFullName+".c"); texWriter.add(" \\tabularnewline" +Documentation.EOL);
    texWriter.add("\\textbf{H filename} & "); texWriter.addString(impFullName+".h"); texWriter.add(" \\tabularnewline" +Documentation.EOL);
    texWriter.add("\\end{tabular}" +Documentation.EOL);

    texWriter.add("\\vspace{1ex}" +Documentation.EOL); 
    texWriter.add(Documentation.EOL);

    // write implementation description
    texWriter.addString(imp.getDescription()); texWriter.add(Documentation.EOL+Documentation.EOL);

    // write controller parameters
    String[] strCtrlParam = imp.getControllerParameterNames();
    // The whole Controller Parameters table is left out when the implementation has no controller
    // parameters.
    if (strCtrlParam.length > 0) {
      texWriter.add("\\begin{XtoCtabular}{Controller Parameters}" +Documentation.EOL);
      for (String strCurCtrlParam:strCtrlParam) {
        ControllerParameter ctrlParam = imp.getControllerParameter(strCurCtrlParam);
        texWriter.addString(ctrlParam.getName()); texWriter.add(" & ");
        texWriter.addString(removeTrailingDot(ctrlParam.getDescription())); texWriter.add("\\tabularnewline" +Documentation.EOL);
        texWriter.add("\\hline" +Documentation.EOL);
      }
      texWriter.add("\\end{XtoCtabular}" +Documentation.EOL); 
      texWriter.add(Documentation.EOL);
    }
  
    // write data structure
    texWriter.add("% Implementation data structure" +Documentation.EOL);
    texWriter.add("\\XtoCDataStruct{Data Structure:}" +Documentation.EOL);
    texWriter.add("\\begin{lstlisting}" +Documentation.EOL);
    texWriter.add("typedef struct {" +Documentation.EOL);
    // DATASTRUCT_FORMAT indents by five spaces and pads the type to at least 14 characters, so
    // "uint16" gives "     uint16        ID;"; a longer type is not cut, and the name then follows
    // it directly.
    texWriter.add(String.format(DATASTRUCT_FORMAT, "uint16", "ID;") +Documentation.EOL);
    
    // Inports are written with a "*" prefix before the name, while outports are written as plain
    // members.
    String[] ctrlInportNames = imp.getControllerInportNames();
    for (String ctrlInportName:ctrlInportNames) {
      ControllerInport curCtrInport = imp.getControllerInport(ctrlInportName);
      texWriter.add(String.format(DATASTRUCT_FORMAT, curCtrInport.getDataType().getName(), 
        "*"+curCtrInport.getName()) + ";" +Documentation.EOL);
    }
    String[] ctrlOutportNames = imp.getControllerOutportNames();
    for (String ctrlOutportName:ctrlOutportNames) {
      ControllerOutport curCtrOutport = imp.getControllerOutport(ctrlOutportName);
      texWriter.add(String.format(DATASTRUCT_FORMAT, curCtrOutport.getDataType().getName(), 
          curCtrOutport.getName()) + ";" +Documentation.EOL);      
    }
    String[] ctrlParamNames = imp.getControllerParameterNames();
    for (String ctrlParamName:ctrlParamNames) {
      ControllerParameter ctrlParam = imp.getControllerParameter(ctrlParamName);
      // A flash-array parameter gets a "const " type prefix, and an array parameter gets a "*"
      // name prefix, so an int16 flash array "Table" becomes "const int16" with "*Table".
      String typeName=ctrlParam.getDataType().getName();
      if (ctrlParam.isFlashArray()) {
        typeName= "const " + ctrlParam.getDataType().getName();
      } else {
        typeName=ctrlParam.getDataType().getName();
      }
      String name;
      if (ctrlParam.isArray()) {
        name = "*" + ctrlParam.getName();
      } else { 
        name = ctrlParam.getName();
      }
      texWriter.add(String.format(DATASTRUCT_FORMAT, typeName, name) + ";" +Documentation.EOL);
    }
   
    // The typedef name is the block and implementation names in upper case joined by "_": "PI"
    // with "FiP16" gives "} PI_FIP16;".
    texWriter.add("} "+
        block.getName().toUpperCase()+"_"+
        imp.getName().toUpperCase()+";" +Documentation.EOL);
    texWriter.add("\\end{lstlisting}" +Documentation.EOL);
    texWriter.add(Documentation.EOL);
    
    // Insert test reports only when the test report define is set
    String testFileName = "Test_"+block.getName()+"_"+imp.getName()+".tex";
    // Expands to \ifdefined \AddTestReports ... \fi around an \InputIfFileExists of
    // \XcHomePath/Library/<library>/Doc/Test_PI_FiP16.tex, so a missing report file is skipped
    // even when reports are enabled.
    texWriter.add("\\ifdefined "+ADDREPORTS_DEFINE +Documentation.EOL);
    texWriter.add("\\InputIfFileExists");
    texWriter.add("{\\XcHomePath/Library/");
    texWriter.add(block.getLibraryName());
    texWriter.add("/");
    texWriter.add("Doc");
    texWriter.add("/");
    texWriter.add(testFileName);
    texWriter.add("}");
    texWriter.add("{}{}" +Documentation.EOL);
    texWriter.add("\\fi" + Documentation.EOL);
  }
}
