/*
 * Checks how updateParameterIdentifiers numbers the fixture model. Static IDs stay fixed, the
 * other elements take the free numbers, and the scope gets the next one after them. Two equal
 * static IDs raise an error, and getStaticParameterIdConflictMessage then lists the elements that
 * share each ID.
 */
package at.lcm.x2c.core.structure;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class ParameterIdTest {

	@Test
	public void idsSkipStaticIdsAndScopeTakesTheNextFree() throws Exception {
		Model model = ModelFixture.build();
		model.getControlBlock(null, "Table").setStaticParamId(2);
		model.getInport(null, "In1").setStaticParamId(4);

		// With 2 and 4 reserved, Gain1, Limiter and Switch get 1, 3 and 5. EnableIn and In2 get 6
		// and 7, Out1 and Out2 get 8 and 9, and 10 is left for the scope.
		model.updateParameterIdentifiers();

		// control blocks Gain1, Limiter, Switch, then inports EnableIn, In2, outports Out1, Out2
		assertEquals(1, model.getControlBlock(ModelFixture.SUB1, "Gain1").getParameterId());
		assertEquals(3, model.getControlBlock(ModelFixture.SUB2, "Limiter").getParameterId());
		assertEquals(5, model.getControlBlock(null, "Switch").getParameterId());
		assertEquals(2, model.getControlBlock(null, "Table").getParameterId());
		assertEquals(6, model.getInport(null, "EnableIn").getParameterId());
		assertEquals(9, model.getOutport(null, "Out2").getParameterId());
		assertEquals(10, model.getScopeParameterId());
	}

	@Test
	public void staticIdClashGivesConflictMessage() throws Exception {
		Model model = ModelFixture.build();
		model.getControlBlock(ModelFixture.SUB1, "Gain1").setStaticParamId(7);
		model.getOutport(null, "Out1").setStaticParamId(7);
		// Switch's static ID 3 is unique, so only ID 7 appears in the conflict message.
		model.getControlBlock(null, "Switch").setStaticParamId(3);
		try {
			model.updateParameterIdentifiers();
			fail();
		} catch (Exception e) {
			assertEquals("Static Parameter Identifier conflict", e.getMessage());
		}
		assertArrayEquals(new String[] { "Parameter ID 7: outports/Out1, blocks/Sub1/Gain1" },
				ModelUtils.getStaticParameterIdConflictMessage(model));
	}
}
