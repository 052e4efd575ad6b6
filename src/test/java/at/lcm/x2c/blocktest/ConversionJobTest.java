package at.lcm.x2c.blocktest;

import static org.junit.Assert.assertTrue;

import at.lcm.bu21.general.dtypes.TData;
import at.lcm.bu21.general.dtypes.TNumeric;
import at.lcm.x2c.docu.DocTexWriter;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * ConversionTest runs the shipped Gain block's conversion and reports passed and failed checks.
 */
public class ConversionJobTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void reportsPassAndFail() throws Exception {
		ConversionTest test = new ConversionTest("General", "Gain", "FiP16");
		test.addConfig(config(0.5), expected(8192));
		// a wrong expectation must be reported as failed, not escape the test
		test.addConfig(config(1.0), expected(1));
		// out of the FiP16 range: the conversion throws, the step is reported as error
		test.addConfig(config(3.0), expected(0));
		test.setSampleTime(1e-4);
		test.test();

		File report = new File(tmp.getRoot(), "Test_Gain_FiP16.tex");
		test.report(new DocTexWriter(report.getPath()));
		String tex = new String(Files.readAllBytes(report.toPath()), StandardCharsets.UTF_8);
		assertTrue(tex, tex.contains("\\XtoCTestCase{Conversion test}{0}"));
		assertTrue(tex, tex.contains("8192"));
		assertTrue(tex, tex.contains("\\textcolor{red}{ \\textbf{16384}}"));
		assertTrue(tex, tex.contains("ERROR"));
	}

	private static HashMap<String, TData> config(double gain) throws Exception {
		HashMap<String, TData> mask = new HashMap<>();
		mask.put("Gain", new TNumeric(gain));
		return mask;
	}

	private static HashMap<String, TNumeric> expected(double v) throws Exception {
		HashMap<String, TNumeric> ctrl = new HashMap<>();
		ctrl.put("V", new TNumeric(v));
		return ctrl;
	}
}
