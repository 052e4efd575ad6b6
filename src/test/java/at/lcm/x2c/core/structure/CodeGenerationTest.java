/*
 * Builds the ModelFixture model, writes its C code with one ModelWriterOptions setup per test, and
 * checks the exact set of generated files. It then compiles them with gcc against target headers
 * and empty block functions produced by writeTargetFiles, and runs the result. Without gcc, the
 * generation checks still run and only the build step is skipped. A separate test expects code
 * generation to fail on a model with an unconnected inport.
 */
package at.lcm.x2c.core.structure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.junit.Assume.assumeTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Generates the code of the demo model with each writer option and builds it with gcc against
 * target headers written here for the test (types, tables, block structures and empty block
 * functions).
 */
public class CodeGenerationTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Minimal Target.h: fixed-width integer and float typedefs plus the TypeClass enum used by the
	 * generated tables.
	 */
	private static final String TARGET_H = "#include <stdint.h>\n#include <stdbool.h>\n"
			+ "typedef int8_t int8; typedef int16_t int16; typedef int32_t int32; typedef int64_t int64;\n"
			+ "typedef uint8_t uint8; typedef uint16_t uint16; typedef uint32_t uint32; typedef uint64_t uint64;\n"
			+ "typedef float float32; typedef double float64; typedef float64 float_CoT;\n"
			+ "typedef enum { TYPE_BOOL, TYPE_INT8, TYPE_INT16, TYPE_INT32, TYPE_INT64, TYPE_UINT8, TYPE_UINT16,"
			+ " TYPE_UINT32, TYPE_UINT64, TYPE_FLOAT32, TYPE_FLOAT64 } TypeClass;\n";
	/**
	 * Function-pointer types and the table entry structs the generated tables are declared with;
	 * includes Target.h.
	 */
	private static final String COMMON_H = "#include \"Target.h\"\n"
			+ "typedef uint8 (*tLoadImplementationParameter)(void*, uint8[]);\n"
			+ "typedef uint8 (*tSaveImplementationParameter)(void*, uint8[], uint8);\n"
			+ "typedef uint8 (*tLoadMaskParameter)(void*, uint8[]);\n"
			+ "typedef uint8 (*tSaveMaskParameter)(void*, void*, const uint8[], uint8);\n"
			+ "typedef struct { uint16 id; void (*update)(void*); void (*init)(void*); tLoadImplementationParameter load;"
			+ " tSaveImplementationParameter save; void* (*getAddress)(const void*, uint16); } tBlockFunctions;\n"
			+ "typedef struct { uint16 id; void* block; } tParameterTable;\n"
			+ "typedef struct { uint16 id; uint8 size; void* data; } tIoParamIdEntry;\n"
			+ "typedef struct { uint16 id; void* block; void* maskParam; tSaveMaskParameter save;"
			+ " tLoadMaskParameter load; } tMaskParameterEntry;\n";
	/**
	 * Groups the five tables into tTableStruct; the extern pointer is defined in the generated
	 * target.c.
	 */
	private static final String TABLESTRUCT_H = "#include \"CommonFcts.h\"\n"
			+ "typedef struct { const tBlockFunctions* TFncTable; const tParameterTable* TParamTable;"
			+ " const tIoParamIdEntry* inportParamTable; const tIoParamIdEntry* outportParamTable;"
			+ " const tMaskParameterEntry* maskParameterTable; } tTableStruct;\n"
			+ "extern tTableStruct* TableStruct;\n";

	/**
	 * The structure flag and each option set decide the extra files beyond the six always
	 * expected.
	 */
	@Test
	public void structureWithHotIntAndSignals() throws Exception {
		generateAndBuild(true, new ModelWriterOptions(false, true, true, false),
				"HotInt.c", "HotInt.h", "X2CSignals.c", "X2CSignals.h");
	}

	@Test
	public void flatWithRtosSignalsAndGlobalBlocks() throws Exception {
		generateAndBuild(false, new ModelWriterOptions(true, false, true, true),
				"X2CSignals.c", "X2CSignals.h");
	}

	@Test
	public void flatWithHotInt() throws Exception {
		generateAndBuild(false, new ModelWriterOptions(false, true, false, false), "HotInt.c", "HotInt.h");
	}

	@Test
	public void unconnectedInportGivesMessage() throws Exception {
		// The model has only an Outport whose In has no source.
		Model model = new Model("Open", 1e-3);
		model.addBlock(null, ModelFixture.block("Outport", "Out"));
		ModelWriterOptions opts = new ModelWriterOptions();
		opts.setWorkDirectory(tmp.newFolder());
		try {
			// fail() throws an AssertionError, which is not an Exception, so the catch below
			// cannot swallow a missing error.
			model.writeCCode(opts);
			fail();
		} catch (Exception e) {
			assertEquals("Inport 'In' of block 'outports/Out' is not connected", e.getMessage());
		}
	}

	private void generateAndBuild(boolean structure, ModelWriterOptions opts, String... extraFiles)
			throws Exception {
		Model model = ModelFixture.build();
		model.setStructureEnabled(structure);
		File dir = tmp.newFolder();
		opts.setWorkDirectory(dir);
		model.writeCCode(opts);

		Set<String> expected = new TreeSet<>(Arrays.asList("X2C.c", "X2C.h", "FlashTable.c",
				"FlashTable.h", "RamTable.c", "RamTable.h"));
		expected.addAll(Arrays.asList(extraFiles));
		// Compared as sorted sets, so file order does not matter, but any extra or missing file
		// fails.
		assertEquals(expected, new TreeSet<>(Arrays.asList(dir.list())));
		assertTrue(read(new File(dir, "FlashTable.c")).contains("FlashTable_int16[3] = {0,16384,32767};"));

		// run returns -1 when gcc cannot be started, which turns into a skip rather than a
		// failure.
		assumeTrue("gcc not installed", run(dir, "gcc", "-dumpversion") == 0);
		File inc = tmp.newFolder();
		writeTargetFiles(inc, model);
		// gcc runs inside dir, so -I. finds the generated headers; -Werror makes any warning in
		// generated code fail the build.
		List<String> cmd = new ArrayList<>(Arrays.asList("gcc", "-std=c99", "-Wall", "-Werror", "-I.",
				"-I" + inc.getPath(), "-o", "model", new File(inc, "target.c").getPath()));
		// Lists dir before the binary exists, so this picks up exactly the generated .c files, by
		// relative name.
		for (String f : dir.list()) {
			if (f.endsWith(".c")) {
				cmd.add(f);
			}
		}
		assertEquals(0, run(dir, cmd.toArray(new String[0])));
		// The binary exits 0 only if, after X2C_Init, TableStruct->TFncTable equals
		// blockFunctionTable (see main in writeTargetFiles).
		assertEquals(0, run(dir, new File(dir, "model").getPath()));
	}

	/** Headers and empty functions of the target library for the blocks the model uses */
	private static void writeTargetFiles(File inc, Model model) throws Exception {
		writeHeader(inc, "Target", TARGET_H);
		writeHeader(inc, "CommonFcts", COMMON_H);
		writeHeader(inc, "TableStruct", TABLESTRUCT_H);
		StringBuilder src = new StringBuilder("#include \"TableStruct.h\"\n#include \"X2C.h\"\n"
				+ "static tTableStruct table;\ntTableStruct* TableStruct = &table;\n");
		// One entry per control block as <block name>_<used implementation name>. For example,
		// Gain with FiP16 gives Gain_FiP16, type GAIN_FIP16 and header Gain_FiP16.h.
		List<String> types = new ArrayList<>();
		for (ControlBlock block : model.getControlBlocks()) {
			types.add(block.getName() + "_" + block.getUsedImplName());
		}
		// The scope type is added by name, since it is not among the control blocks; it gets a
		// struct with only ID.
		types.add("Scope_Main");
		// LinkedHashSet keeps first-seen order while dropping repeats, so a type shared by several
		// blocks is declared once.
		for (String name : new LinkedHashSet<>(types)) {
			String type = name.toUpperCase();
			StringBuilder h = new StringBuilder("#include \"CommonFcts.h\"\ntypedef struct {\n uint16 ID;\n");
			if (!name.equals("Scope_Main")) {
				// indexOf returns the first position, which matches getControlBlocks() because
				// types was filled in that order and Scope_Main was appended last.
				Implementation imp = model.getControlBlocks()[types.indexOf(name)].getUsedImplementation();
				// Inports become pointers to the source value, outports plain values.
				for (String port : imp.getControllerInportNames()) {
					h.append(' ').append(imp.getControllerInport(port).getDataType().getName()).append(" *")
							.append(port).append(";\n");
				}
				for (String port : imp.getControllerOutportNames()) {
					h.append(' ').append(imp.getControllerOutport(port).getDataType().getName()).append(' ')
							.append(port).append(";\n");
				}
				for (String par : imp.getControllerParameterNames()) {
					ControllerParameter p = imp.getControllerParameter(par);
					// Flash arrays are const; array parameters become pointers.
					h.append(p.isFlashArray() ? " const " : " ").append(p.getDataType().getName())
							.append(p.isArray() ? " *" : " ").append(par).append(";\n");
				}
			}
			h.append("} ").append(type).append(";\n");
			h.append("void ").append(name).append("_Init(").append(type).append("* b);\nvoid ").append(name)
					.append("_Update(").append(type).append("* b);\n");
			// Block-function initializer: id 1, update, then init, cast to void(*)(void*); load,
			// save and getAddress are 0.
			h.append("#define ").append(type).append("_FUNCTIONS { 1, (void (*)(void*))").append(name)
					.append("_Update, (void (*)(void*))").append(name).append("_Init, 0, 0, 0 }\n");
			writeHeader(inc, name, h.toString());
			src.append("void ").append(name).append("_Init(").append(type).append("* b) { b->ID = 1; }\n");
			src.append("void ").append(name).append("_Update(").append(type).append("* b) { }\n");
		}
		// The exit code reports whether X2C_Init set the function table pointer.
		src.append("int main(void) { X2C_Init(); return TableStruct->TFncTable == blockFunctionTable ? 0 : 1; }\n");
		write(new File(inc, "target.c"), src.toString());
	}

	private static void writeHeader(File dir, String name, String text) throws IOException {
		// For example, "CommonFcts" gets the include guard COMMONFCTS_H.
		String guard = name.toUpperCase() + "_H";
		write(new File(dir, name + ".h"), "#ifndef " + guard + "\n#define " + guard + "\n" + text + "#endif\n");
	}

	private static void write(File file, String text) throws IOException {
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	private static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	private static int run(File dir, String... cmd) throws Exception {
		try {
			// stdout is discarded; stderr goes to the test's stderr, so compiler errors stay
			// visible.
			Process p = new ProcessBuilder(cmd).directory(dir).redirectOutput(ProcessBuilder.Redirect.DISCARD)
					.redirectError(ProcessBuilder.Redirect.INHERIT).start();
			return p.waitFor();
		} catch (IOException e) {
			// The program could not be started, for example when gcc is not installed.
			return -1;
		}
	}
}
