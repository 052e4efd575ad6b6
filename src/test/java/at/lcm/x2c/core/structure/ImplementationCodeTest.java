/*
 * Writes the C source and header of RateLimiter FiP16 and checks the ID define, struct fields,
 * function macro, Save frame-length check and Update signature. A copy of Gain.xml with Loadable
 * set to false then checks the C file of a saveable but not loadable implementation.
 */
package at.lcm.x2c.core.structure;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import at.lcm.x2c.utils.LibraryUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * C source and header of a library implementation.
 */
public class ImplementationCodeTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void writesCAndHeaderFile() throws Exception
	{
		ControlBlock block = (ControlBlock) Block.loadBlockXML("General", "RateLimiter");
		Implementation imp = block.getExistingImplementation("FiP16");
		String path = tmp.getRoot().getPath() + File.separator;

		imp.writeCFile(path);
		imp.writeHFile(path);

		String h = new String(Files.readAllBytes(new File(path, "RateLimiter_FiP16.h").toPath()), "UTF-8");
		String c = new String(Files.readAllBytes(new File(path, "RateLimiter_FiP16.c").toPath()), "UTF-8");
		assertTrue(h.contains("#define RATELIMITER_FIP16_ID ((uint16)81)"));
		// (?s) lets .* cross newlines; the Enable inport pointer must come before the RateUp
		// field.
		assertTrue(h.matches("(?s).*int8 +\\*Enable;.*int32 +RateUp;.*"));
		// The trailing backslash is a macro line continuation in the header.
		assertTrue(h.contains("RateLimiter_FiP16_Save, \\"));
		// RateUp, RateDown, out_old (4 bytes each) and enable_old (1 byte)
		assertTrue(c.contains("if (frameLength != (uint8)13)"));
		assertTrue(c.contains("void RateLimiter_FiP16_Update(RATELIMITER_FIP16 *pTRateLimiter_FiP16)"));

		// saveable but not loadable: no Load function, the Save still checks the 2 bytes of V
		File xml = new File(tmp.newFolder("General", "XML"), "Gain.xml");
		// The shipped definition is copied into a General/XML folder under the temporary root with
		// only the Loadable flag changed, then loaded by path.
		String def = new String(Files.readAllBytes(new File(LibraryUtils.getXmlDirectory("General"), "Gain.xml").toPath()), "UTF-8");
		Files.write(xml.toPath(), def.replace("Loadable=\"true\"", "Loadable=\"false\"").getBytes("UTF-8"));
		((ControlBlock) Block.loadBlockXML(xml.getPath())).getExistingImplementation("FiP16").writeCFile(path);
		c = new String(Files.readAllBytes(new File(path, "Gain_FiP16.c").toPath()), "UTF-8");
		assertTrue(c.contains("No Load function"));
		assertTrue(c.contains("if (frameLength != (uint8)2)"));
	}
}
