/*
 * Runs ParameterTest and InportTest jobs for the Gain and LookupTable1D blocks on an in-process
 * TargetBoard reached over an LNet protocol, then checks the LaTeX report each job writes. setUp
 * builds a private installation root that holds a copy of the shipped General library and points
 * M2C_Home at it. It then creates the folder for the map file, starts the board, and reads the
 * protocol from XML that carries the board's port. tearDown closes the board and clears the
 * property.
 */
package at.lcm.x2c.blocktest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import at.lcm.bu21.general.dtypes.TData;
import at.lcm.bu21.general.dtypes.TNumeric;
import at.lcm.x2c.communication.protocol.Protocol;
import at.lcm.x2c.docu.DocTexWriter;
import at.lcm.x2c.target.TargetBoard;
import at.lcm.x2c.utils.Address;
import at.lcm.x2c.utils.LibraryUtils;

import java.io.File;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * ParameterTest and InportTest run the shipped Gain block on the stand-in target board running the
 * test frame program, and report passed and failed steps.
 */
public class TargetBlockJobsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private TargetBoard board;
	private Protocol protocol;

	@Before
	public void setUp() throws Exception {
		File shipped = LibraryUtils.getLibraryRootDirectory();
		File root = tmp.newFolder("root");
		// Only General is copied, so the temporary root's Library folder holds just that one
		// library.
		FileUtils.copyDirectory(new File(shipped, "General"), new File(root, "Library/General"));
		// Utils.getRootDirectory reads this system property before the environment variable, so
		// the copied tree becomes the installation root for code that locates it that way.
		System.setProperty("M2C_Home", root.getPath());
		// the tests read the frame program's map file from Development/CUnit_Test/<processor>/dsp
		File map = new File(root, "Development/CUnit_Test/STM32F407/dsp/CDSP.map");
		// Only the dsp folder chain is created; the test itself never writes CDSP.map before
		// handing its path to the board.
		map.getParentFile().mkdirs();
		// Port 0 for both the TCP and the CAN listener; the XML below takes the real port from
		// getPort, which is read after start.
		board = new TargetBoard("-port", "0", "-canPort", "0", "-map", map.getPath());
		board.start();
		String xml = "<Protocol type=\"LNet\" version=\"6\" node=\"1\"><HwInterface object=\"TCPIP\" Host=\"localhost\" Port=\""
				+ board.getPort() + "\"/></Protocol>";
		XMLStreamReader reader = XMLInputFactory.newInstance().createXMLStreamReader(new StringReader(xml));
		// One next() moves the reader from the document start onto the Protocol start element,
		// which is where readXml is handed it.
		reader.next();
		protocol = Protocol.readXml(reader);
	}

	@After
	public void tearDown() throws Exception {
		board.close();
		System.clearProperty("M2C_Home");
	}

	@Test
	public void parameterTestOnTarget() throws Exception {
		ParameterTest test = new ParameterTest("General", "Gain", "FiP16", protocol, true);
		// In stays at 0.5 for every config, so Out is 0.5 times Gain: 0.25 for 0.5 and -0.5 for
		// -1.0.
		test.setInports(numbers("In", 0.5));
		test.addConfig(data("Gain", 0.5), numbers("Out", 0.25));
		test.addConfig(data("Gain", -1.0), numbers("Out", -0.5));
		// wrong expectation: reported as failed
		test.addConfig(data("Gain", 1.5), numbers("Out", 0.5));
		// An Out within 1e-3 of its expectation passes; the third config expects 0.5 but gets 0.5
		// × 1.5 = 0.75, which the report prints in red.
		HashMap<String, Double> tolerances = new HashMap<>();
		tolerances.put("Out", 1e-3);
		test.setTolerances(tolerances);
		test.test();
		String tex = report(test);
		// With one failing config the case header carries 0, while the inport test, whose configs
		// all match, expects 1; the absence of ERROR shows that no step threw.
		assertTrue(tex, tex.contains("\\XtoCTestCase{Parameter test}{0}"));
		assertTrue(tex, tex.contains("\\textcolor{red}{ \\textbf{0.75}}"));
		assertTrue(tex, !tex.contains("ERROR"));
	}

	@Test
	public void inportTestOnTarget() throws Exception {
		InportTest test = new InportTest("General", "Gain", "Float32", protocol, false);
		// Gain is fixed at 2 as a mask parameter, so Out is 2 × In: 0.5 for 0.25 and -6 for -3.
		test.setMaskParameters(data("Gain", 2.0));
		test.addConfig(numbers("In", 0.25), numbers("Out", 0.5));
		test.addConfig(numbers("In", -3.0), numbers("Out", -6.0));
		test.test();
		String tex = report(test);
		assertTrue(tex, tex.contains("\\XtoCTestCase{Inport test}{1}"));
		assertTrue(tex, tex.contains("-6"));
	}

	@Test
	public void floatTableParameterOnTarget() throws Exception {
		// the frame program hosts Gain only, its Float32 functions stand in for the table's
		String symbols = new String(Files.readAllBytes(board.getMapFile().toPath()), StandardCharsets.UTF_8);
		// After the rename, the job finds functions under the LookupTable1D name. With no config
		// added, test() still writes the Table parameter, so the array holds 0, 0.5 and 1.0.
		Files.write(board.getMapFile().toPath(), symbols.replace("Gain_Float32_", "LookupTable1D_Float32_").getBytes(StandardCharsets.UTF_8));
		ParameterTest test = new ParameterTest("General", "LookupTable1D", "Float32", protocol, true);
		test.test();
		// The protocol is opened only around the direct reads, and is closed again before the next
		// job uses it.
		protocol.fopen();
		long arrayData = new Address(protocol, board.getMapFile().getPath()).getGlobalVarAddr("arrayData").longValue();
		long[] bits = { 0, Float.floatToRawIntBits(0.5f), Float.floatToRawIntBits(1.0f) };
		// The three 32-bit words are compared as raw float bit patterns, so 0.5f and 1.0f must
		// match bit for bit.
		assertArrayEquals(bits, protocol.getRAMBlock32Bit(arrayData, 3));
		protocol.fclose();

		// a table longer than the array of the frame program is refused before anything is written
		test = new ParameterTest("General", "LookupTable1D", "Float32", protocol, true);
		// The Table is replaced by 300 zeros on the used implementation; the assert below expects
		// the three words written by the first job to be unchanged.
		test.block.getUsedImplementation().setControllerParameter("Table", new TNumeric(new double[1][300]));
		test.test();
		protocol.fopen();
		assertArrayEquals(bits, protocol.getRAMBlock32Bit(arrayData, 3));
		protocol.fclose();
	}

	/**
	 * Each call overwrites the same report.tex in the temporary folder and returns its text.
	 */
	private String report(TestCase test) throws Exception {
		File file = new File(tmp.getRoot(), "report.tex");
		test.report(new DocTexWriter(file.getPath()));
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	/**
	 * data and numbers share one body and differ only in the map's value type: TData for mask
	 * parameters and TNumeric for port values.
	 */
	private static HashMap<String, TData> data(String name, double value) throws Exception {
		HashMap<String, TData> map = new HashMap<>();
		map.put(name, new TNumeric(value));
		return map;
	}

	private static HashMap<String, TNumeric> numbers(String name, double value) throws Exception {
		HashMap<String, TNumeric> map = new HashMap<>();
		map.put(name, new TNumeric(value));
		return map;
	}
}
