package at.lcm.x2c.core.environment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import at.lcm.x2c.core.structure.MaskComboBox;

import org.junit.Test;

/**
 * Choice expressions that Scilab cannot evaluate are read as quoted strings by the environment.
 */
public class X2cEnvironmentScilabTest {

	/** A lone quote is no quoted string: an evaluation error, not a crash; a quoted item is taken. */
	@Test
	public void quotedChoice() throws Exception {
		X2cEnvironment_Scilab env = new X2cEnvironment_Scilab();
		MaskComboBox items = new MaskComboBox("int8", "int16");

		ExpressionEvaluationResult r = env.evaluateExpression("'", items);
		assertFalse(r.isSuccessful());
		assertEquals("Scilab BUG workaround: expression is not a string >'<", r.getErrorMessage());
		assertEquals("int16", env.evaluateExpression("'int16'", items).getValue().toString());
	}
}
