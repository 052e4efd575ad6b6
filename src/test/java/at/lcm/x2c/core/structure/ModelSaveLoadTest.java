/*
 * Round-trips a model through its XML file. A fixture model is saved, read back and checked for
 * its blocks, outports, scope and connections, then saved again and compared text for text with
 * the first file. Two more cases show that loading rejects a model with an unconnected inport and
 * a file that no longer fits the schema.
 */
package at.lcm.x2c.core.structure;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ModelSaveLoadTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Reads a saved model as UTF-8 and removes every DateLastChange attribute, so two saves made
	 * at different moments can compare equal.
	 */
	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)
				.replaceAll("DateLastChange=\"[^\"]*\"", "");
	}

	@Test
	public void savedModelLoadsAsTheSameModel() throws Exception {
		File dir = tmp.newFolder("a");
		ModelFixture.build().save(dir);
		File file = new File(dir, "Demo.xml");

		Model loaded = new Model();
		loaded.readFromXml(file.getPath()); // validates against Model.xsd
		assertArrayEquals(new String[] { "Gain1", "Limiter", "Switch", "Table" },
				loaded.getBlockMaskNames());
		assertArrayEquals(new String[] { "Out1", "Out2" }, loaded.getOutportMaskNames());
		assertTrue(loaded.isScopeUsed());
		Block gain = loaded.getControlBlock(ModelFixture.SUB1, "Gain1");
		// assertSame, not assertEquals: the loaded connection must lead to the very block instance
		// the model holds under Sub1, not to an equal copy.
		assertSame(gain, loaded.getOutport(null, "Out2").getMask().getMaskInport("In").getConnectedBlock());

		// saved again, the file is the same
		File dir2 = tmp.newFolder("b");
		loaded.save(dir2);
		assertEquals(read(file), read(new File(dir2, "Demo.xml")));
	}

	@Test
	public void unconnectedInportGivesMessageOnLoad() throws Exception {
		Model model = new Model("Open", 1e-3);
		// The gain's inport stays unconnected; save still writes Open.xml, and only reading it
		// back raises the message.
		model.addBlock(null, ModelFixture.block("Gain", "G"));
		File dir = tmp.newFolder();
		model.save(dir);
		try {
			new Model().readFromXml(new File(dir, "Open.xml").getPath());
			fail();
		} catch (Exception e) {
			assertEquals("Inport 'In' of block 'blocks/G' is not connected", e.getMessage());
		}
	}

	@Test
	public void fileNotMatchingTheSchemaIsRejected() throws Exception {
		File dir = tmp.newFolder();
		ModelFixture.build().save(dir);
		File file = new File(dir, "Demo.xml");
		String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		// Only the attribute Description="Inports" is removed, so the schema check fails on that
		// one attribute and the message names it.
		Files.write(file.toPath(), text.replace(" Description=\"Inports\"", "")
				.getBytes(StandardCharsets.UTF_8));
		try {
			new Model().readFromXml(file.getPath());
			fail();
		} catch (org.xml.sax.SAXException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("Description"));
		}
	}
}
