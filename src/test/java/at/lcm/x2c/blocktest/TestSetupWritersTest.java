/*
 * Runs the test setup generators TestCommonWriter, TestLibraryWriter and LibraryIncludeWriter on a
 * copy of the General library and compiles their C output with gcc. setUp copies the library under
 * a temporary root named by M2C_Home and writes four small headers into an include folder that
 * every gcc call puts first on its path; tearDown clears the property. The main test first
 * produces the implementation headers and one conversion header. It then runs both writers, checks
 * the generated table entry and the skip lines printed to standard out, and compiles three
 * sources. The other tests cover an output folder that does not exist and a library without
 * blocks.
 */
package at.lcm.x2c.blocktest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import at.lcm.x2c.core.structure.Block;
import at.lcm.x2c.core.structure.ControlBlock;
import at.lcm.x2c.core.structure.Implementation;
import at.lcm.x2c.utils.LibraryUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The test setup generators write C for the shipped General library that gcc compiles against
 * headers made here for the test only.
 */
public class TestSetupWritersTest {

	/** Stand-in for the target framework types the generated C uses (test only). */
	private static final String COMMON_FCTS = String.join("\n",
			"#ifndef COMMONFCTS_H", "#define COMMONFCTS_H", "#include <stdint.h>",
			"typedef uint8_t uint8; typedef uint16_t uint16; typedef uint32_t uint32; typedef uint64_t uint64;",
			"typedef int8_t int8; typedef int16_t int16; typedef int32_t int32; typedef int64_t int64;",
			"typedef float float32; typedef double float64; typedef float64 float_CoT;",
			"#define ERROR_SUCCESS ((uint8)0)",
			"typedef uint8 (*tLoadImplementationParameter)(void*, uint8[]);",
			"typedef uint8 (*tSaveImplementationParameter)(void*, uint8[], uint8);",
			"typedef struct { uint16 iBlockID; void (*pFUpdate)(void*); void (*pFInit)(void*);",
			"  tLoadImplementationParameter pFLoad; tSaveImplementationParameter pFSave;",
			"  void* (*pFGetAddress)(const void*, uint16); } tBlockFunctions;",
			"uint8 Common_Load(const void* block, uint8 data[]); uint8 Common_Save(void* block, const uint8 data[], uint8 len);",
			"typedef struct { uint16 id; void* addr; } tParameterTable;",
			"typedef uint8 (*tSaveMaskParameter)(void*, uint8[], uint16*, uint16);",
			"typedef uint8 (*tLoadMaskParameter)(void*, const uint8[], uint16);",
			"typedef struct { uint16 id; void* block; void* maskParams; tSaveMaskParameter saveMaskParameter;",
			"  tLoadMaskParameter loadMaskParameter; } tMaskParameterEntry;",
			"typedef struct { void* pServiceTable; } tProtocol;",
			"typedef void (*tSERVICEFunction)(tProtocol*);",
			"typedef struct { const tBlockFunctions* TFncTable; const tParameterTable* TParamTable;",
			"  tMaskParameterEntry* maskParameterTable; tProtocol* protocols[1]; } tTableStruct;",
			"#endif", "");

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File root;
	private File include;

	@Before
	public void setUp() throws Exception {
		File shipped = LibraryUtils.getLibraryRootDirectory();
		root = tmp.newFolder("root");
		// Only General is copied, so LibraryUtils lookups in these tests see that library and, in
		// one test, Empty.
		FileUtils.copyDirectory(new File(shipped, "General"), new File(root, "Library/General"));
		System.setProperty("M2C_Home", root.getPath());
		// The include folder is kept outside the root, so the generated C sees these headers only
		// through the -I option that gcc() adds.
		include = tmp.newFolder("include");
		write(new File(include, "CommonFcts.h"), COMMON_FCTS);
		// VersionInfo.h, Services.h and BlockServices.h each include CommonFcts.h, so including
		// any one of them brings in the shared types.
		write(new File(include, "VersionInfo.h"), "#include \"CommonFcts.h\"\nvoid initVersionInfo(volatile tTableStruct* t, uint16 v);\n");
		write(new File(include, "Services.h"), "#include \"CommonFcts.h\"\n#define SV_ID_SAVEMASKPARAM 0x40\n");
		write(new File(include, "BlockServices.h"), "#include \"CommonFcts.h\"\n"
				+ "uint8 getBlockFunctionIndex(const tBlockFunctions* t, uint16 id, uint16* index);\n"
				+ "void addExtendedBlockServices(tProtocol* p);\n");
	}

	@After
	public void tearDown() {
		System.clearProperty("M2C_Home");
	}

	@Test
	public void writtenTestSetupCompiles() throws Exception {
		File out = tmp.newFolder("out");
		// the library header creates the shipped library's missing include folder
		new LibraryIncludeWriter("General");
		// The implementation headers below are written into this folder, which is later passed to
		// gcc as an include path.
		File inc = LibraryUtils.getControllerHeaderDirectory("General");
		// the implementation headers <Block>_<Imp>.h, through Implementation's public call
		List<String> impNames = new ArrayList<>();
		// Blocks that are not ControlBlocks add no implementations, so impNames counts only
		// control-block implementations.
		for (Block block : LibraryUtils.getBlocks("General")) {
			for (Implementation imp : block instanceof ControlBlock ? ((ControlBlock) block).getImplementations()
					: new ArrayList<Implementation>()) {
				// The separator is appended here, so writeHFile receives the folder as a path
				// prefix string.
				imp.writeHFile(inc.getPath() + File.separator);
				impNames.add(imp.getFullName());
			}
		}
		// one implementation with a conversion header takes part in the CoT tables
		File convInc = new File(LibraryUtils.getConversionCDirectory("General"), "inc");
		convInc.mkdirs();
		// Only Gain_FiP16 gets a conversion header, which makes it the one implementation expected
		// in the table; its three declarations are just enough for that table entry to compile.
		write(new File(convInc, "ConvFnc_Gain_FiP16.h"), "#include \"CommonFcts.h\"\n"
				+ "void Gain_FiP16_InitMP(void); void Gain_FiP16_LoadMP(void); void Gain_FiP16_SaveMP(void);\n");

		// TestCommonWriter takes only the output folder, while TestLibraryWriter takes the library
		// name first and the folder second.
		TestCommonWriter.main(new String[] { out.getPath() });
		PrintStream stdout = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Autoflush makes every skip line reach the buffer. The finally restores standard out even
		// if the writer throws, so later output is not swallowed.
		System.setOut(new PrintStream(printed, true));
		try {
			TestLibraryWriter.main(new String[] { "General", out.getPath() });
		} finally {
			System.setOut(stdout);
		}

		String source = read(new File(out, "TestSetup_General.c"));
		assertTrue(source.contains("{ Gain_FiP16_InitMP, Gain_FiP16_LoadMP, Gain_FiP16_SaveMP },"));
		// every other implementation is reported as skipped exactly once
		List<String> skipped = Arrays.asList(printed.toString().trim().split("\\R"));
		// For example, 12 implementations must give 11 printed lines. Because split on empty
		// output still yields one element, the count depends on there being at least two
		// implementations.
		assertEquals(impNames.size() - 1, skipped.size());
		assertEquals(skipped.size(), skipped.stream().distinct().count());

		// Each compile lists the test's include folder first, then the library header folder, then
		// the conversion inc folder.
		gcc(out, "TestSetup_Common.c", inc, convInc);
		// the common file also compiles with the CoT tests switched off
		write(new File(out, "NoCoT.c"), "#define DISABLE_COT_TESTS\n#include \"TestSetup_Common.c\"\n");
		// NoCoT.c lies beside TestSetup_Common.c in out, so its quoted include resolves from the
		// folder of the file being compiled.
		gcc(out, "NoCoT.c", inc, convInc);
		gcc(out, "TestSetup_General.c", inc, convInc);
	}

	@Test
	public void missingOutputFolderFallsBackToDefault() throws Exception {
		// The named folder is never created, so the writer falls back to the default generated
		// folder.
		TestCommonWriter.main(new String[] { new File(tmp.getRoot(), "missing").getPath() });
		assertTrue(new File(Utils.getDefaultGeneratedDirectory(), "TestSetup_Common.c").isFile());
		// The default folder must lie under the temporary root, so the fallback follows M2C_Home
		// and leaves the real installation untouched.
		assertTrue(Utils.getDefaultGeneratedDirectory().getPath().startsWith(root.getPath()));
	}

	@Test
	public void libraryHeaderWithoutBlocksCompiles() throws Exception {
		// Creating Library/Empty/XML makes a library named Empty whose XML folder holds no files.
		new File(root, "Library/Empty/XML").mkdirs();
		new LibraryIncludeWriter("Empty");
		File header = new File(LibraryUtils.getControllerHeaderDirectory("Empty"), LibraryIncludeWriter.getIncludeFileName("Empty") + ".h");
		// use.c includes the header as Empty.h and stops with #error unless FUNCTIONS is defined,
		// even though the library has no blocks.
		write(new File(header.getParentFile(), "use.c"), "#include \"Empty.h\"\n#ifndef FUNCTIONS\n#error no FUNCTIONS\n#endif\n");
		// No extra include folders are given because use.c sits beside the header.
		gcc(header.getParentFile(), "use.c");
	}

	/**
	 * Compiles one file with gcc -c inside dir and puts the object in the temporary root. Merged
	 * stderr becomes the assertion message, so a failed compile shows gcc's log under the file
	 * name.
	 */
	private void gcc(File dir, String file, File... includes) throws Exception {
		List<String> cmd = new ArrayList<>(Arrays.asList("gcc", "-c", "-o", new File(tmp.getRoot(), file + ".o").getPath(),
				"-I", include.getPath()));
		for (File i : includes) {
			cmd.add("-I");
			cmd.add(i.getPath());
		}
		cmd.add(file);
		Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
		// The output is read to the end before waitFor, so a long diagnostic cannot fill the pipe
		// and stall gcc.
		String log = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(file + ":\n" + log, 0, p.waitFor());
	}

	/**
	 * Both helpers set UTF-8 explicitly, so the files do not depend on the platform charset.
	 */
	private static void write(File f, String s) throws Exception {
		Files.write(f.toPath(), s.getBytes(StandardCharsets.UTF_8));
	}

	private static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}
}
