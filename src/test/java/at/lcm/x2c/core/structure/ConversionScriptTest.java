/*
 * Writes the conversion script skeletons of the Gain block's FiP16 and Float32 implementations
 * under <root>/General/Conversion, then checks a JavaScript and a Python file for parameter
 * comments and user-code markers. It also checks that the paired Revert and Convert files exist.
 */
package at.lcm.x2c.core.structure;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Skeletons of the conversion scripts of an implementation.
 */
public class ConversionScriptTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void writesConvertAndRevertSkeletons() throws Exception
	{
		ControlBlock block = (ControlBlock) Block.loadBlockXML("General", "Gain");
		File libRoot = tmp.getRoot();

		block.getExistingImplementation("FiP16").writeConversion(libRoot);
		block.getExistingImplementation("Float32").writeConversion(libRoot);

		File conv = new File(libRoot, "General" + File.separator + "Conversion");
		String js = new String(Files.readAllBytes(new File(conv, "JavaScript/Convert_Gain_FiP16.js").toPath()), "UTF-8");
		String py = new String(Files.readAllBytes(new File(conv, "Python/Revert_Gain_Float32.py").toPath()), "UTF-8");
		assertTrue(js.contains("/* mp_Gain (Number)"));
		assertTrue(js.contains("/* cp_V"));
		assertTrue(js.contains("USERCODE-BEGIN:Convert"));
		assertTrue(py.contains("# cp_V"));
		assertTrue(py.contains("USERCODE-BEGIN:Revert"));
		assertTrue(new File(conv, "JavaScript/Revert_Gain_FiP16.js").isFile());
		assertTrue(new File(conv, "Python/Convert_Gain_Float32.py").isFile());
	}
}
