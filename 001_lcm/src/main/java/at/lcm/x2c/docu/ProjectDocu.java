/*
 * Builds the project's main LaTeX document, which only pulls in parts written elsewhere by bare
 * file name: ModelStructure and ModelParameter, MaskParameter and UsedBlocks (written into the
 * same Documentation folder by MaskParameterDocu and UsedBlockDocu), and an optional user file.
 * The constructor fixes the output path, setUserDocu must be called before writeWithHeader for the
 * user part to appear, and writeWithHeader writes the header and body and then compiles the
 * result. addContent adds nothing, so every part of this document comes from writeWithHeader.
 */
package at.lcm.x2c.docu;

import at.lcm.x2c.utils.Utils;

import java.io.File;

public class ProjectDocu extends Documentation {
  
  // Attributes *****************************************************************
  private String projectName;
  /**
   * Starts empty, so the user part is left out unless setUserDocu is given a non-empty name.
   */
  private String UserDoc = "";
  
  // Functions ******************************************************************
  
  /**
   * Constructor for the ProjectDocumentation
   * 
   * @param ProjectPath - The path of the X2C project where the documentation is put
   * @param ProjectName - The name of the project
   */
  public ProjectDocu(String ProjectPath, String ProjectName) {
    projectName = ProjectName;
    // texFile has no extension; for ProjectPath "/p" and name "Motor" it is
    // /p/Documentation/ProjectDocumentation_Motor, and writeWithHeader appends ".tex".
    texFile = ProjectPath+File.separator+"Documentation"+
              File.separator+"ProjectDocumentation_"+ProjectName;
  }
  
  /**
   * The name is written verbatim inside \InputIfFileExists; passing null or an empty string leaves
   * the user part out.
   */
  public void setUserDocu(String UserDoc) {
    this.UserDoc = UserDoc;
  }
  
  /* (non-Javadoc)
   * @see at.lcm.x2c.docu.Documentation#writeWithHeader(boolean)
   */
  @Override
  public void writeWithHeader(boolean addTestReports) throws Exception {
    
    DocTexWriter texWriter = new DocTexWriter(texFile+".tex");
    
    // Document header
    texWriter.add("\\documentclass[11pt,nenglish]{article} "); // use larger type; default would be 10pt
    texWriter.add("% use larger type; default would be 10pt" +Documentation.EOL);
    texWriter.add("\\usepackage{etex} "); // needed to prevent compiling errors (to many packages used -> allocation mechanism of insertion classes fails)
    texWriter.add("% needed to prevent compiling errors (to many packages used -> allocation mechanism of insertion classes fails)" +Documentation.EOL);
    
    // Written with no EOL, so this define shares its line with the \XcHomePath define that
    // follows.
    texWriter.add("\\newcommand{\\XtoCDoku}{1}");
    // The absolute root directory with separators turned into "/" (C:\x becomes C:/x), because
    // LaTeX paths use forward slashes; the generalDoc style on the next line is loaded relative to
    // it.
    texWriter.add("\\newcommand{\\XcHomePath}{"+Utils.getRootDirectory().
        toString().replace(File.separator, "/")+"}"+Documentation.EOL);
    texWriter.add("\\usepackage{\\XcHomePath/Documentation/General/Styles/generalDoc}" +Documentation.EOL);
      
    texWriter.add("\\usepackage[Export]{adjustbox} % package for automatic scaling of graphics" +Documentation.EOL);
    texWriter.add("\\usepackage{tabu} % tabularx tables with support for long tables" +Documentation.EOL);
    
    // Fixed markup goes through add, while values that come from outside (project name, user name)
    // go through addString.
    texWriter.add("\\title{Project Documentation\\\\"); texWriter.addString(projectName); texWriter.add("}" +Documentation.EOL);
    // The author is the operating-system login name taken from the JVM's user.name property.
    texWriter.add("\\author{"); texWriter.addString(System.getProperty("user.name")); texWriter.add("}" +Documentation.EOL);
    texWriter.add(Documentation.EOL);
    
    // ImplementationDocu wraps each test report in \ifdefined\AddTestReports, so this define
    // decides whether reports are included; when it is off, the define is written commented out so
    // it can be turned on by hand in the .tex.
    if (addTestReports) {
      texWriter.add("% Add test reports from unit tests" +Documentation.EOL);
      texWriter.add("\\newcommand{\\AddTestReports}{}" +Documentation.EOL);
    } else {
      texWriter.add("% Do not add test reports from unit tests" +Documentation.EOL);
      texWriter.add("%\\newcommand{\\AddTestReports}{}" +Documentation.EOL);
    }
    
    texWriter.add(Documentation.EOL);
    // These listing settings style the lstlisting blocks that ImplementationDocu emits for data
    // structures, which is why language is set to C.
    texWriter.add("% Settings for listings" +Documentation.EOL);
    texWriter.add("\\lstset{" +Documentation.EOL);
    texWriter.add("  basicstyle=\\scriptsize\\ttfamily," +Documentation.EOL+ // use small or footnotesize for smaller sized code listings
                  "  keywordstyle=\\color[rgb]{0,0,1}," +Documentation.EOL+
                  "  commentstyle=\\color[rgb]{0.133,0.545,0.133}," +Documentation.EOL+
                  "  stringstyle=\\color[rgb]{0.627,0.126,0.941}," +Documentation.EOL+
                  "  showstringspaces=false," +Documentation.EOL+
                  "  flexiblecolumns=false," +Documentation.EOL+
                  "  tabsize=2," +Documentation.EOL+
                  "  numbers=left," +Documentation.EOL+
                  "  numberstyle=\\tiny," +Documentation.EOL+
                  "  numberblanklines=true," +Documentation.EOL+
                  "  stepnumber=1," +Documentation.EOL+
                  "  numbersep=10pt," +Documentation.EOL+
                  "  xleftmargin=15pt," +Documentation.EOL+
                  "  language=c," +Documentation.EOL+
                  "  emphstyle=\\color{red}" +Documentation.EOL);
    texWriter.add("}" +Documentation.EOL);
    texWriter.add(Documentation.EOL);
        
    // Main document
    texWriter.add("\\begin{document}" +Documentation.EOL);
    texWriter.add("\\selectlanguage{american}" +Documentation.EOL);
    texWriter.add("\\maketitle" +Documentation.EOL);
    texWriter.add("\\tableofcontents{}" +Documentation.EOL);
    texWriter.add("\\newpage" +Documentation.EOL);
    texWriter.add(Documentation.EOL);
    

    
    // Add model structure (overview of model code and model parameters)
    texWriter.add("\\part{X2C Model}" +Documentation.EOL);
    // \InputIfFileExists skips a missing ModelStructure or ModelParameter, while MaskParameter and
    // UsedBlocks are included with \input, so those two files must exist before compiling.
    texWriter.add("\\InputIfFileExists{ModelStructure}{}{}" +Documentation.EOL);
    texWriter.add("\\clearpage" +Documentation.EOL);
    texWriter.add("\\InputIfFileExists{ModelParameter}{}{}" +Documentation.EOL);
    texWriter.add("\\clearpage" +Documentation.EOL);

    // Add mask parameters
    texWriter.add("\\input{MaskParameter}"+Documentation.EOL);
    texWriter.add("\\clearpage" +Documentation.EOL);
    texWriter.add(Documentation.EOL);
    
    // Add user specific documentation
    if (UserDoc != null && !UserDoc.isEmpty()) {
      // This part is written only when UserDoc is neither null nor empty.
      texWriter.add("\\part{User Specific Documentation}" +Documentation.EOL);
      texWriter.add("\\InputIfFileExists{"+UserDoc+"}{}{}" +Documentation.EOL);
      texWriter.add("\\clearpage" +Documentation.EOL);
      texWriter.add(Documentation.EOL);
    } 
 
    texWriter.add("\\part{Used X2C-Blocks}" +Documentation.EOL);
    // UsedBlocks is the file UsedBlockDocu writes into the same Documentation folder.
    texWriter.add("\\input{UsedBlocks}" +Documentation.EOL);
    texWriter.add("\\clearpage" +Documentation.EOL);
    texWriter.add(Documentation.EOL);
    
    texWriter.add("\\end{document}" +Documentation.EOL);
    texWriter.add("\\end" +Documentation.EOL);
    
    // The file is written first so that compile works on the complete document.
    texWriter.write();
    texWriter.compile();
  }
  
  /* (non-Javadoc)
   * @see at.lcm.x2c.docu.Documentation#addContent(at.lcm.x2c.docu.DocTexWriter)
   */
  @Override
  public void addContent(DocTexWriter texWriter) throws Exception {
 
  }

}
