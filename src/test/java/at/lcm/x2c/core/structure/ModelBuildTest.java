/*
 * Checks the structure ModelFixture builds, including mask name lists, subsystems and which blocks
 * feed which inports. Also checks that adding a duplicate block and connecting mismatched data
 * types are rejected with messages.
 */
package at.lcm.x2c.core.structure;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class ModelBuildTest {

	@Test
	public void buildsTreesAndConnections() throws Exception {
		Model model = ModelFixture.build();

		// Added as Gain1, Limiter, Table, Switch but returned sorted; inports, outports and the
		// scope are not listed.
		assertArrayEquals(new String[] { "Gain1", "Limiter", "Switch", "Table" },
				model.getBlockMaskNames());
		// Added as In1, In2, EnableIn; also returned sorted.
		assertArrayEquals(new String[] { "EnableIn", "In1", "In2" }, model.getInportMaskNames());
		assertEquals(2, model.getSystem().getSystems().length);
		assertTrue(model.isScopeUsed());

		Block limiter = model.getControlBlock(ModelFixture.SUB2, "Limiter");
		assertSame(model.getControlBlock(ModelFixture.SUB1, "Gain1"),
				limiter.getMask().getMaskInport("In").getConnectedBlock());
		assertSame(limiter, model.getBlock(null, "Table").getMask().getMaskInport("In").getConnectedBlock());
	}

	@Test
	public void duplicateBlockGivesMessage() throws Exception {
		Model model = ModelFixture.build();
		try {
			// A second Gain1 in the same subsystem is rejected by mask name.
			model.addBlock(ModelFixture.SUB1, ModelFixture.block("Gain", "Gain1"));
			// fail() throws an Error, which the catch of Exception does not swallow.
			fail();
		} catch (Exception e) {
			assertEquals("Block Gain1 alread exists in System blocks/Sub1", e.getMessage());
		}
	}

	@Test
	public void incompatibleTypesAreNotConnected() throws Exception {
		Model model = ModelFixture.build();
		try {
			// EnableIn is int8, the Gain inport int16
			model.connectBlocks(null, "EnableIn", "Out", ModelFixture.SUB1, "Gain1", "In");
			fail();
		} catch (Exception e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("Incompatible data types"));
		}
	}
}
