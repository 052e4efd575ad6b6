/*
 * Generates the common C header and source files, with the fixed base name from getFileName, that
 * link the block test framework to X2C. main picks the output directory, and the constructor falls
 * back to the default generated directory when the argument is null or not an existing directory.
 * write emits the header, then the source. Each of the two writers opens its own CodeWriter on
 * outputDir, emits fixed C text line by line and closes it. The emitted C functions share globals:
 * uniqueImpId selects a block, initBlockFunctionIndex stores its table slot in blockFncIndex, and
 * initBlock, updateBlock and updateElementAddresses then use that slot.
 */
package at.lcm.x2c.blocktest;

import at.lcm.x2c.core.structure.CodeWriter;
import at.lcm.x2c.core.structure.CodeWriter.StringAlignment;
import at.lcm.x2c.utils.CCodeWriterUtils;

import java.io.File;
import java.io.IOException;

/**
 * This class generates the common .c and .h test setup files. The files are
 * necessary for the data exchange between X2C and the test framework.
 * <p/>
 * The .c file contains functions for Block handling e.g. Init- and Update
 * functions.
 */
class TestCommonWriter {

    /**
     * Columns per nesting level passed to writeLine; nested C blocks are emitted with INDENT +
     * INDENT or three times INDENT.
     */
    private static final int INDENT = 4;
    /**
     * Fixed in the constructor and used by both writers, so the header and source always land in
     * the same directory.
     */
    private final File outputDir;


    /**
     * Main method - runs the generator
     * @param args Command line parameters
     */
    public static void main(String[] args) throws Exception {
        // Without arguments the default generated directory is used; arguments after the first are
        // ignored.
        if (args.length == 0) {
            new TestCommonWriter().write();

        } else {
            // args[0] is honoured only if it names an existing directory; otherwise the
            // constructor silently falls back to the default.
            new TestCommonWriter(new File(args[0])).write();
        }
    }


    /**
     * Creates a new TestCommonWriter instance. Running write() generates the
     * common test files in the default generated directory.
     */
    TestCommonWriter() {
        // Passing null forces the fallback branch of the other constructor.
        this(null);
    }


    /**
     * Creates a new TestCommonWriter instance. Running write() generates the
     * common test files in the given directory. In case the directory doesn't exist,
     * the default generated directory is used.
     */
    TestCommonWriter(File outputDir) {
        // A path that does not exist, or that names a plain file, is not created; the default
        // directory is used instead.
        if (outputDir != null && outputDir.isDirectory()) {
            this.outputDir = outputDir;
        } else {
            this.outputDir = Utils.getDefaultGeneratedDirectory();
            // Creates the default directory and any missing parents so the CodeWriters can open
            // their files there; the result of mkdirs is not checked.
            this.outputDir.mkdirs();
        }

    }


    /**
     * The header is written first; if writing the source fails afterwards, the header stays on
     * disk.
     */
    void write() throws IOException {
        writeHeaderFile();
        writeSourceFile();
    }


    /**
     * The emitted source defines the globals that the header declares extern, such as timeData,
     * mode, uniqueImpId and blockFncIndex. It also uses blockData, arrayData, inportData,
     * outportAddresses and cotMaskParamBuffer, which TestLibraryWriter defines in each library's
     * generated source.
     */
    private void writeSourceFile() throws IOException {

        // open a new CodeWriter
        CodeWriter cw = new CodeWriter(new File(outputDir, getFileName()
                + ".c").getPath(), 0, 120, "/*", "*/");

        cw.writeGeneratedHeader();
        cw.writeNewLine();

        cw.writeLine("#include \"CommonFcts.h\"");
        cw.writeLine("#include \"VersionInfo.h\"");
        cw.writeLine("#include \"Services.h\"");
        cw.writeLine("#include \"BlockServices.h\"");
        // The own header supplies the tMode enum (MODE_IDLE below) and the extern array
        // declarations the emitted functions rely on.
        cw.writeLine("#include \"" + getFileName() + ".h\"");

        // startTiming and endTiming are only declared here; the emitted updateBlock and Save Mask
        // Parameter wrapper call them around the measured code.
        cw.writeCommentLine(
                "next 2 timing related functions have to be implemented in target specific files",
                StringAlignment.left);
        cw.writeCommentLine("Starts time measurment", StringAlignment.left);
        cw.writeLine("extern void startTiming(void);");
        cw.writeCommentLine(
                "ends time measurement and writes data to time data variable",
                StringAlignment.left);
        cw.writeLine("extern void endTiming(void);");

        cw.writeNewLine();
        cw.writeCommentLine("X2C maintenance structure", StringAlignment.left);
        cw.writeLine("extern volatile tTableStruct* TableStruct;");

        cw.writeNewLine();
        cw.writeCommentLine("contains measured time in cycles",
                StringAlignment.left);
        cw.writeLine("uint32 timeData = (uint32)0;");

        cw.writeNewLine();
        // MODE_IDLE is the first tMode value, 0, from the enum written in the header.
        cw.writeLine("volatile uint8 mode = (uint8)MODE_IDLE;");

        cw.writeNewLine();
        cw.writeCommentLine(
                "Unique Implementation ID is used to lookup Block Init- & Update functions in Block function table",
                StringAlignment.left);
        cw.writeLine("volatile uint16 uniqueImpId = 0;");

        cw.writeNewLine();
        cw.writeCommentLine("Block function table index of current Block",
                StringAlignment.left);
        cw.writeLine("uint16 blockFncIndex = 0;");

        cw.writeNewLine();
        cw.writeCommentLine("Element ID to address conversion variables",
                StringAlignment.left);
        cw.writeLine("volatile uint16 elementId = 0;");
        cw.writeLine("volatile void* elementAddr = (void*)0;");

        cw.writeNewLine();
        cw.writeCommentLine("Parameter ID table", StringAlignment.left);
        cw.writeCommentLine("Parameter ID 1 points to block data array",
                StringAlignment.left);
        // The table has one real entry, ID 1 mapped to blockData, followed by an all-zero entry
        // that marks its end.
        cw.writeLine("#define PARAMETER_TABLE { 1, (void*)blockData }");
        cw.writeLine("#define END_PARAMETERTABLE { (uint16)0, (void*)0 }");
        cw.writeLine("const tParameterTable parameterIdTable[] = {");
        cw.writeLine("PARAMETER_TABLE,", INDENT);
        cw.writeLine("END_PARAMETERTABLE", INDENT);
        cw.writeLine("};");

        cw.writeNewLine();
        cw.writeCommentLine("CoT related - START", StringAlignment.left);

        cw.writeCommentLine("variables required for CoT testing",
                StringAlignment.left);
        // Everything up to the matching #endif is left out when DISABLE_COT_TESTS is defined, so
        // the header guards its CoT externs the same way.
        cw.writeLine("#ifndef DISABLE_COT_TESTS");
        // Value returned, cast to float_CoT, by the emitted getModelSampleTime.
        cw.writeLine("volatile float64 modelSampleTime = (float64)100e-6;");

        cw.writeNewLine();
        cw.writeLine(
                "#define END_MASKPARAMID_TABLE { 0, (void*)0, (void*)0, (tSaveMaskParameter)0, (tLoadMaskParameter)0 }");
        // A single entry with ID 1 ties blockData to cotMaskParamBuffer, with null save and load
        // functions, before the zero terminator.
        cw.writeLine("tMaskParameterEntry maskParamIdTable[] = {");
        cw.writeLine(
                "{ 1, (void*)blockData, (void*)cotMaskParamBuffer, (tSaveMaskParameter)0, (tLoadMaskParameter)0 },",
                INDENT);
        cw.writeLine("END_MASKPARAMID_TABLE", INDENT);
        cw.writeLine("};");

        // mask parameter buffers are located in a different file

        cw.writeNewLine();
        // These take the addresses of the save and load fields of the first table entry, so writes
        // through them change that entry.
        cw.writeLine(
                "volatile tSaveMaskParameter (*pSaveMaskParameter) = &maskParamIdTable[0].saveMaskParameter;");
        cw.writeLine(
                "volatile tLoadMaskParameter (*pLoadMaskParameter) = &maskParamIdTable[0].loadMaskParameter;");

        cw.writeNewLine();
        cw.writeCommentLine("Original Save Mask Parameter function pointer",
                StringAlignment.left);
        // Stays null until replaceMaskParameterService stores the service table's original
        // pointer.
        cw.writeLine(
                "static tSERVICEFunction saveMaskParameter_orig = (tSERVICEFunction)0;");

        cw.writeNewLine();
        cw.writeCommentLine(
                "Modified Save Mask Parameter function which is able to measure execution time of the original one",
                StringAlignment.left);
        // Brackets the original service with startTiming and endTiming, so timeData reflects only
        // its execution; it can run only after replaceMaskParameterService has stored the
        // original.
        cw.writeLine("static void saveMaskParameter(tProtocol* protocol)");
        cw.writeLine("{");
        cw.writeLine("startTiming();", INDENT);
        cw.writeCommentLine("executes original Save Mask Parameter service",
                StringAlignment.left);
        cw.writeLine("saveMaskParameter_orig(protocol);", INDENT);
        cw.writeLine("endTiming();", INDENT);
        cw.writeLine("}");

        cw.writeNewLine();
        cw.writeCommentLine(
                "Replaces original Save Mask Parameter service in Service table",
                StringAlignment.left);
        // The original pointer must be read before the slot is overwritten; in the reverse order
        // the wrapper would store and then call itself.
        cw.writeLine("static void replaceMaskParameterService(tProtocol* protocol)");
        cw.writeLine("{");
        cw.writeCommentLine("stores original function pointer", INDENT);
        cw.writeLine(
                "saveMaskParameter_orig = ((tSERVICEFunction*)protocol->pServiceTable)[SV_ID_SAVEMASKPARAM];",
                INDENT);
        cw.writeCommentLine("overwrite function pointer in service table",
                INDENT);
        cw.writeLine(
                "((tSERVICEFunction*)protocol->pServiceTable)[SV_ID_SAVEMASKPARAM] = saveMaskParameter;",
                INDENT);
        cw.writeLine("}");

        cw.writeNewLine();
        cw.writeLine("float_CoT getModelSampleTime(void)");
        cw.writeLine("{");
        cw.writeLine("return ((float_CoT)modelSampleTime);", INDENT);
        cw.writeLine("}");

        cw.writeLine("#endif");

        // CoT related code end

        cw.writeCommentLine("CoT related - END", StringAlignment.left);

        cw.writeNewLine();
        cw.writeNewLine();

        // Sets up the table structure for the common part: parameter table, CoT mask table, the
        // wrapped save service and the extended block services.
        cw.writeLine("void initTest_Common(volatile tTableStruct* tablestruct)");
        cw.writeLine("{");

        cw.writeCommentLine(
                "volatile read avoids variable removal by optimization",
                INDENT);
        // Each statement only reads a volatile object, which keeps the symbol referenced in the
        // emitted code.
        cw.writeLine("arrayData[0];", INDENT);
        cw.writeLine("arrayDataLen;", INDENT);
        cw.writeLine("inportData[0];", INDENT);

        cw.writeNewLine();
        cw.writeLine("#ifndef DISABLE_COT_TESTS");
        // cotMaskParamBuffer and the mask parameter pointers exist only when CoT tests are
        // enabled, so their reads must stay inside the guard.
        cw.writeLine("pSaveMaskParameter;", INDENT);
        cw.writeLine("pLoadMaskParameter;", INDENT);
        cw.writeLine("cotMaskParamBuffer[0];", INDENT);
        cw.writeLine("#endif");

        cw.writeNewLine();
        cw.writeCommentLine("Version info 0x00FE indicates CUnit-Test program",
                INDENT);
        cw.writeLine("initVersionInfo(tablestruct, (uint16)0x00FE);", INDENT);

        // Makes parameter ID 1 resolve to blockData through parameterIdTable.
        cw.writeLine("tablestruct->TParamTable = parameterIdTable;", INDENT);

        cw.writeLine("#ifndef DISABLE_COT_TESTS");
        cw.writeLine("tablestruct->maskParameterTable = maskParamIdTable;",
                INDENT);

        // Only protocols[0] gets the timed Save Mask Parameter wrapper, and only when CoT tests
        // are enabled.
        cw.writeLine("replaceMaskParameterService(tablestruct->protocols[0]);",
                INDENT);
        cw.writeLine("#endif");

        cw.writeLine(
                "addExtendedBlockServices((tProtocol*)tablestruct->protocols[0]);",
                INDENT);

        cw.writeLine("}");

        cw.writeNewLine();
        cw.writeCommentLine(
                "Lookup Block in Block Function table and sets Block Function index variable", StringAlignment.left);
        // The emitted function returns 0 when getBlockFunctionIndex reports ERROR_SUCCESS for
        // uniqueImpId, and 1 otherwise. It must run after uniqueImpId is set and before initBlock
        // or updateBlock.
        cw.writeLine("uint8 initBlockFunctionIndex(void)");
        cw.writeLine("{");
        cw.writeLine("uint8 error;", INDENT);
        cw.writeLine(
                "if (getBlockFunctionIndex(TableStruct->TFncTable, uniqueImpId, &blockFncIndex) == ERROR_SUCCESS)",
                INDENT);
        cw.writeLine("{", INDENT);
        cw.writeLine("error = 0;", INDENT + INDENT);
        cw.writeLine("}", INDENT);
        cw.writeLine("else", INDENT);
        cw.writeLine("{", INDENT);
        cw.writeLine("error = 1;", INDENT + INDENT);
        cw.writeLine("}", INDENT);
        cw.writeLine("return (error);", INDENT);
        cw.writeLine("}");


        cw.writeNewLine();
        cw.writeCommentLine(
                "Calls Block Init function", StringAlignment.left);
        cw.writeLine("uint8 initBlock(void)");
        cw.writeLine("{");
        cw.writeLine("uint8 error;", INDENT);
        // The check catches a stale index: if uniqueImpId changed without a new lookup, the slot's
        // iBlockID differs and 1 is returned without calling Init.
        cw.writeLine(
                "if (TableStruct->TFncTable[blockFncIndex].iBlockID == uniqueImpId)", INDENT);
        cw.writeLine("{", INDENT);
        cw.writeLine("TableStruct->TFncTable[blockFncIndex].pFInit((void*)blockData);", INDENT+INDENT);
        cw.writeLine("error = 0;", INDENT + INDENT);
        cw.writeLine("}", INDENT);
        cw.writeLine("else", INDENT);
        cw.writeLine("{", INDENT);
        cw.writeLine("error = 1;", INDENT + INDENT);
        cw.writeLine("}", INDENT);
        cw.writeLine("return (error);", INDENT);
        cw.writeLine("}");

        cw.writeNewLine();
        cw.writeCommentLine("Calls Block Update function", StringAlignment.left);
        cw.writeLine("uint8 updateBlock(void)");
        cw.writeLine("{");
        cw.writeLine("uint8 error;", INDENT);
        cw.writeLine(
                "if (TableStruct->TFncTable[blockFncIndex].iBlockID == uniqueImpId)", INDENT);
        cw.writeLine("{", INDENT);
        // Only the Update call sits between the timing calls, so the ID check is not counted in
        // timeData.
        cw.writeLine("startTiming();", INDENT+INDENT);
        cw.writeLine("TableStruct->TFncTable[blockFncIndex].pFUpdate((void*)blockData);", INDENT+INDENT);
        cw.writeLine("endTiming();", INDENT+INDENT);
        cw.writeLine("error = 0;", INDENT + INDENT);
        cw.writeLine("}", INDENT);
        cw.writeLine("else", INDENT);
        cw.writeLine("{", INDENT);
        cw.writeLine("error = 1;", INDENT + INDENT);
        cw.writeLine("}", INDENT);
        cw.writeLine("return (error);", INDENT);
        cw.writeLine("}");

        cw.writeNewLine();
        cw.writeCommentLine(
                "Calls Block GetAddress function", StringAlignment.left);
        // The emitted function rejects elementId 0. Otherwise it calls pFGetAddress for elementId,
        // elementId+1 and so on, storing each non-null result in outportAddresses from index 0 and
        // stopping at the first null. For example, with elementId 5, addresses for 5 and 6 and
        // null for 7 fill two entries.
        cw.writeLine("uint8 updateElementAddresses(void)");
        cw.writeLine("{");
        cw.writeLine("uint8 error;", INDENT);
        cw.writeLine(
                "if (elementId > 0)", INDENT);
        cw.writeLine("{", INDENT);
        cw.writeLine("void* addr;", INDENT+INDENT);
        cw.writeLine("uint16 i = 0;", INDENT+INDENT);
        cw.writeLine("addr = TableStruct->TFncTable[blockFncIndex].pFGetAddress((void*)blockData, elementId);",INDENT+INDENT);
        cw.writeLine("while (addr != 0)",INDENT+INDENT);
        cw.writeLine("{",INDENT+INDENT);
        cw.writeLine("outportAddresses[i] = addr;",INDENT+INDENT+INDENT);
        cw.writeLine("i++;",INDENT+INDENT+INDENT);
        cw.writeLine("addr = TableStruct->TFncTable[blockFncIndex].pFGetAddress((void*)blockData, elementId + i);",INDENT+INDENT+INDENT);
        cw.writeLine("}",INDENT+INDENT);
        cw.writeLine("error = 0;", INDENT + INDENT);
        cw.writeLine("}", INDENT);
        cw.writeLine("else", INDENT);
        cw.writeLine("{", INDENT);
        cw.writeLine("error = 1;", INDENT + INDENT);
        cw.writeLine("}", INDENT);
        cw.writeLine("return (error);", INDENT);
        cw.writeLine("}");
        // Closing the writer completes the source file; the header writer is closed the same way.
        cw.close();
    }


    private void writeHeaderFile() throws IOException {

        // open a new CodeWriter
        CodeWriter cw = new CodeWriter(new File(outputDir, getFileName()
                + ".h").getPath(), 0, 120, "/*", "*/");

        cw.writeGeneratedHeader();
        // The include guard is the upper-cased base name with _H appended.
        cw.writeLine("#ifndef " + getFileName().toUpperCase() + "_H");
        cw.writeLine("#define " + getFileName().toUpperCase() + "_H");
        cw.writeNewLine();

        // The declarations sit between writeCPlusPlusHeader and writeCPlusPlusFooter, both written
        // at indent 0.
        CCodeWriterUtils.writeCPlusPlusHeader(cw, 0);

        cw.writeNewLine();
        cw.writeLine("#include \"CommonFcts.h\"");

        cw.writeNewLine();
        // Enumerators take the values 0 to 5 in the listed order.
        cw.writeLine("enum tMode { MODE_IDLE, MODE_INIT, MODE_UPDATE, MODE_INDEX, MODE_ERROR, MODE_ELEMENT_ADDR };");
        
        cw.writeNewLine();
        cw.writeCommentLine("Time data for execution time measurement",
                StringAlignment.left);
        cw.writeLine("extern uint32 timeData;");

        cw.writeNewLine();
        cw.writeLine("extern volatile uint8 mode;");

        cw.writeCommentLine("memory for block data", StringAlignment.left);
        cw.writeLine("extern uint64 blockData[];");

        cw.writeCommentLine("memory for inport data", StringAlignment.left);
        cw.writeLine("extern volatile uint64 inportData[];");

        cw.writeCommentLine("memory for outport addresses",
                StringAlignment.left);
        cw.writeLine("extern volatile void* outportAddresses[];");

        cw.writeLine("extern volatile uint64 arrayData[];");
        cw.writeLine("extern volatile const uint16 arrayDataLen;");

        cw.writeNewLine();
        cw.writeLine("extern volatile uint16 uniqueImpId;");
        cw.writeLine("extern uint16 blockFncIndex;");

        cw.writeNewLine();
        cw.writeLine("extern const tParameterTable parameterIdTable[];");
        // Declared under the same DISABLE_COT_TESTS guard as their definitions, so both files
        // agree on whether they exist.
        cw.writeLine("#ifndef DISABLE_COT_TESTS");
        cw.writeLine("extern uint64 MaskParamBuffer[];");
        cw.writeLine("extern uint64 ImplParamBuffer[];");
        cw.writeLine("extern uint8 SaveFncDataBuffer[];");
        cw.writeLine("extern volatile uint64 cotMaskParamBuffer[];");
        cw.writeLine("extern tMaskParameterEntry maskParamIdTable[];");
        cw.writeLine("#endif");

        cw.writeNewLine();
        cw.writeCommentLine("public prototypes", StringAlignment.left);
        // These prototypes must match the signatures that writeSourceFile emits.
        cw.writeLine("void initTest_Common(volatile tTableStruct* tablestruct);");
        cw.writeLine("uint8 initBlockFunctionIndex(void);");
        cw.writeLine("uint8 initBlock(void);");
        cw.writeLine("uint8 updateBlock(void);");
        cw.writeLine("uint8 updateElementAddresses(void);");

        cw.writeNewLine();
        CCodeWriterUtils.writeCPlusPlusFooter(cw, 0);

        cw.writeNewLine();
        cw.writeLine("#endif");
        cw.close();
    }


    /**
     * Static and fixed, so the .c and .h files, the include in the source and the include guard
     * all use the same base name.
     */
    private static String getFileName() {
        return "TestSetup_Common";
    }
}
