package at.lcm.x2c.blocktest;

import at.lcm.x2c.core.structure.Block;
import at.lcm.x2c.core.structure.CodeWriter;
import at.lcm.x2c.core.structure.CodeWriter.StringAlignment;
import at.lcm.x2c.core.structure.ControlBlock;
import at.lcm.x2c.core.structure.Implementation;
import at.lcm.x2c.utils.CCodeWriterUtils;
import at.lcm.x2c.utils.LibraryUtils;
import at.lcm.x2c.utils.TargetResources;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * This class generates a .c and .h file for each library. The files are
 * necessary for the data exchange between X2C and the test framework.
 * <p/>
 * The .c file contains the structure for Block handling (e.g. Block Function table) 
 * library specific memories for Block parameter data and outport addresses. The library memories
 * are allocated using calculated library specific maximum values based on the
 * resources of all Implementations of the described Block interfaces.
 */
class TestLibraryWriter {

    private static final int INDENT = 4;
    private final String libName;
    private final File outputDir;
    private final Block[] blocks;


    /**
     * Main method - runs the generator
     * @param args Command line parameters
     */
    public static void main(String[] args) throws Exception {
        // No arguments writes one file pair per library; two arguments give the library name and
        // the output directory; one gives only the name. Arguments beyond the second are ignored.
        if (args.length == 0) {
            for (String libName : LibraryUtils.getLibraryNames()) {
                new TestLibraryWriter(libName).write();
            }
        } else if (args.length > 1) {
            new TestLibraryWriter(args[0], new File(args[1])).write();
        } else {
            new TestLibraryWriter(args[0]).write();
        }
    }


    /**
     * Creates a new TestLibraryWriter instance. Running write() generates the
     * library test files in the default generated directory.
     * 
     * @param libName
     *            The library name to write
     */
    TestLibraryWriter(String libName) throws Exception {
        this(libName, null);
    }


    /**
     * Creates a new TestLibraryWriter instance. Running write() generates the
     * library test files in the given directory. In case the directory doesn't exist,
     * the default generated directory is used.
     * 
     * @param libName
     *            The library name to write
     * @param outputDir
     *            The directory for the library
     */
    TestLibraryWriter(String libName, File outputDir) throws Exception {
        this.libName = libName;
        if (outputDir != null && outputDir.isDirectory()) {
            this.outputDir = outputDir;
        } else {
            this.outputDir = Utils.getDefaultGeneratedDirectory();
            this.outputDir.mkdirs();
        }

        // get all blocks of the library
        blocks = LibraryUtils.getBlocks(libName);

    }


    void write() throws IOException, Exception {
        writeHeaderFile();
        writeSourceFile();
    }


    private void writeSourceFile() throws IOException, Exception {

        TargetResources resource = TargetResources.getLibraryResources(libName);

        // open a new CodeWriter
        CodeWriter cw = new CodeWriter(new File(outputDir, getFileName()
                + ".c").getPath(), 0, 150, "/*", "*/");

        cw.writeGeneratedHeader();

        cw.writeLine("#include \""
                + LibraryIncludeWriter.getIncludeFileName(libName) + ".h\"");

        cw.writeLine("#include \"" + getFileName() + ".h\"");
        cw.writeNewLine();

        // start of CoT related code portion

        cw.writeLine("#ifndef DISABLE_COT_TESTS");

        // The dummy table below names the functions declared by the headers included here.
        List<String> impFullNames = new ArrayList<>();
        for (final Block block : blocks) {
            if (block instanceof ControlBlock) {
                for (final String name : getImpFullNames((ControlBlock) block)) {
                    cw.writeLine("#include \"ConvFnc_" + name + ".h\"");
                    impFullNames.add(name);
                }
            }
        }

        cw.writeNewLine();
        cw.writeLine("typedef struct {");
        cw.writeLine("void* initFnc;", INDENT);
        cw.writeLine("void* loadFnc;", INDENT);
        cw.writeLine("void* saveFnc;", INDENT);
        cw.writeLine("} tMaskParamTestDummy;");

        cw.writeNewLine();
        // The table is read once in initTest so that the InitMP, LoadMP and SaveMP functions it
        // references stay linked.
        cw.writeLine("volatile const tMaskParamTestDummy dummy[] = {");

        for (final String name : impFullNames) {
            cw.writeLine("{ " + name + "_InitMP, " + name + "_LoadMP, "
                    + name + "_SaveMP },", INDENT);
        }

        cw.writeLine("};");

        cw.writeNewLine();
        cw.writeCommentLine("type uint64 for variable alignment reasons",
                StringAlignment.left);
        // Byte sizes are rounded up to whole uint64 elements, e.g. 20 bytes gives ceil(2.5) = 3
        // elements (24 bytes). Dividing by 8.0 avoids the truncation of integer division.
        cw.writeLine(String.format("uint64 MaskParamBuffer[%d];",
                (int) Math.ceil(resource.maxMaskParamBufferSize / 8.0)));
        cw.writeLine(String.format("uint64 ImplParamBuffer[%d];",
                (int) Math.ceil(resource.maxImpParamBufferSize / 8.0)));
        // This buffer is uint8, so the byte count is used unchanged.
        cw.writeLine(String.format("uint8 SaveFncDataBuffer[%d];",
                resource.maxSaveFncBufferSize));

        cw.writeLine(String.format("volatile uint64 cotMaskParamBuffer[%d];",
                (int) Math.ceil(resource.maxCotMaskParamBufferSize / 8.0)));

        // end of CoT related code portion
        cw.writeLine("#endif");

        cw.writeNewLine();
        cw.writeCommentLine("Block function table", StringAlignment.left);

        // The Java "\\" emits one backslash, which continues the macro onto the next line. The
        // terminator entry has ID 0 and null function pointers.
        cw.writeLine(
                "#define END_BLOCKFUNCTIONS { (uint16)0, (void (*)(void*))0, (void (*)(void*))0, \\");

        cw.writeLine(
                "(tLoadImplementationParameter)0, (tSaveImplementationParameter)0, (void* (*)(const void*, uint16))0 }",
                INDENT);

        cw.writeLine("static const tBlockFunctions blockFunctionTable[] = {");
        // FUNCTIONS is not defined in this file, so it must come from one of the headers included
        // above.
        cw.writeLine("FUNCTIONS,", INDENT);
        cw.writeLine("END_BLOCKFUNCTIONS", INDENT);
        cw.writeLine("};");

        cw.writeNewLine();
        cw.writeCommentLine("memory for block data", StringAlignment.left);
        cw.writeLine(String.format("uint64 blockData" + "[%d];",
                (int) Math.ceil(resource.maxBlockDataSize / 8.0)));

        cw.writeNewLine();
        cw.writeCommentLine("memory for inport data", StringAlignment.left);
        cw.writeLine(String.format("volatile uint64 inportData[%d];",
                (int) Math.ceil(resource.maxInportSize / 8.0)));

        cw.writeCommentLine("memory for Outport addresses",
                StringAlignment.left);
        // Counts pointers rather than bytes; updateElementAddresses writes up to this many
        // entries.
        cw.writeLine(String.format("volatile void* outportAddresses[%d];",
                resource.maxOutportSize));

        cw.writeCommentLine("Array for RAM- and Flash-Table",
                StringAlignment.left);
        // Counted in uint64 elements; arrayDataLen exposes the same value at run time.
        cw.writeLine(String.format("#define ARRAYDATA_LEN ((uint16)%d)",
                (int) Math.ceil(resource.maxArrayDataSize / 8.0)));
        cw.writeLine("volatile uint64 arrayData" + "[ARRAYDATA_LEN];");
        cw.writeLine("volatile const uint16 arrayDataLen = ARRAYDATA_LEN;");

        cw.writeNewLine();
        cw.writeNewLine();

        // The name is built from libName and must match the prototype written in the header.
        cw.writeLine("void initTest_" + libName + "(volatile tTableStruct* tablestruct)");
        cw.writeLine("{");
        // Installs this library's table; the common lookup and call functions read TFncTable
        // through TableStruct.
        cw.writeLine("tablestruct->TFncTable = blockFunctionTable;", INDENT);

        cw.writeLine("#ifndef DISABLE_COT_TESTS");
        cw.writeCommentLine(
                "Avoids removal of Mask Parameter Init-, Load- & Save functions by optimization",
                StringAlignment.left);
        cw.writeLine("dummy[0];", INDENT);
        cw.writeLine("#endif");

        cw.writeLine("}");
        cw.close();
    }


    private void writeHeaderFile() throws IOException {

        // open a new CodeWriter
        CodeWriter cw = new CodeWriter(new File(outputDir, getFileName()
                + ".h").getPath(), 0, 150, "/*", "*/");

        cw.writeGeneratedHeader();
        // Guard name is the uppercased file name, e.g. "TESTSETUP_" followed by the uppercased
        // library name.
        cw.writeLine("#ifndef " + getFileName().toUpperCase() + "_H");
        cw.writeLine("#define " + getFileName().toUpperCase() + "_H");
        cw.writeNewLine();
        CCodeWriterUtils.writeCPlusPlusHeader(cw, 0);
        cw.writeNewLine();
        cw.writeLine("#include \"CommonFcts.h\"");
        cw.writeNewLine();

        cw.writeCommentLine("public prototypes", StringAlignment.left);
        cw.writeLine("void initTest_" + libName + "(volatile tTableStruct* tablestruct);");

        cw.writeNewLine();
        CCodeWriterUtils.writeCPlusPlusFooter(cw, 0);
        cw.writeNewLine();
        cw.writeLine("#endif");
        cw.close();
    }


    private String getFileName() {
        return "TestSetup_" + libName;
    }


    /**
     * Gets the full names of the Implementations of a Block that have a conversion header, a Save function and
     * no Flash arrays.
     * 
     * @param block ControlBlock containing the Implementations.
     * @return The implementation full names in a List.
     */
    private List<String> getImpFullNames(ControlBlock block) throws Exception {
        List<String> impFullNames = new ArrayList<>();

        for (Implementation imp : block.getImplementations()) {

            // Resolves to inc/ConvFnc_<full name>.h under the library's conversion directory, the
            // same header name that is included for accepted implementations.
            File convHeader = new File(LibraryUtils.getConversionCDirectory(libName), "inc" + File.separator + "ConvFnc_" + imp.getFullName() + ".h");

            // filter Implementations without conversion files, Save Fnc, or Flash arrays
            if (convHeader.exists() && imp.hasSaveFunction() && !hasFlashArray(imp)) {
                impFullNames.add(imp.getFullName());
            } else {
                System.out.println("Skipped: " + imp.getFullName());
            }
        }

        return impFullNames;
    }


    /**
     * Checks for flash array entries in the given implementation
     * 
     * @param imp Implementation to check
     * @return true if flash array is present
     */
    private static boolean hasFlashArray(Implementation imp) throws Exception {
        // Stops at the first flash array; an implementation without parameters returns false.
        boolean hasFlashArray = false;

        for (String paramName : imp.getControllerParameterNames()) {
            if (imp.getControllerParameter(paramName).isFlashArray()) { // flash array present
                hasFlashArray = true;
                break;
            }

        }
        return hasFlashArray;
    }
}
