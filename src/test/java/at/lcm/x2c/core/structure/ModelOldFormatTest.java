/*
 * Saves the fixture model, rewrites its version marker from V.0.20 to V.0.12 and reads it back.
 * Loading must upgrade the file: the old text is kept unchanged in Demo.xml.bkp_V_0_12, the file
 * gets the current marker again, and the blocks load as before.
 */
package at.lcm.x2c.core.structure;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ModelOldFormatTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void olderFileIsUpgradedAndLoaded() throws Exception {
		File dir = tmp.newFolder();
		ModelFixture.build().save(dir);
		File file = new File(dir, "Demo.xml");
		// Only the version comment changes, so the backup can be compared with this exact text.
		String old = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)
				.replace("<!--V.0.20-->", "<!--V.0.12-->");
		Files.write(file.toPath(), old.getBytes(StandardCharsets.UTF_8));

		Model model = new Model();
		model.readFromXml(file.getPath());

		assertArrayEquals(new String[] { "Gain1", "Limiter", "Switch", "Table" }, model.getBlockMaskNames());
		assertEquals(old, new String(Files.readAllBytes(new File(dir, "Demo.xml.bkp_V_0_12").toPath()),
				StandardCharsets.UTF_8));
		assertTrue(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).contains("<!--V.0.20-->"));
	}
}
