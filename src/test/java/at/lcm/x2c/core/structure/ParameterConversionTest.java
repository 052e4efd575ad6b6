/*
 * Checks that a mask value is converted into the controller parameter of the chosen
 * implementation, and that revert computes the mask value back from that parameter. Each
 * implementation picked uses a different conversion kind, one uses none, and a rejected value must
 * leave mask and controller parameters as they were loaded.
 */
package at.lcm.x2c.core.structure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

/**
 * Mask parameters to controller parameters and back, for each kind of conversion of the shipped
 * library.
 */
public class ParameterConversionTest
{
	private static final double TS = 0.0001;

	/**
	 * Places the block in a fresh model with sample time TS before choosing the implementation, so
	 * conversions that use the sample time see 0.0001.
	 */
	private static ControlBlock block(String lib, String name, String impl) throws Exception
	{
		ControlBlock block = (ControlBlock) Block.loadBlockXML(lib, name);
		block.setMaskName(name + "1");
		new Model("m", TS).addBlock(null, block);
		block.setUsedImplementation(impl);
		return block;
	}

	private static double ctrl(ControlBlock block, String param) throws Exception
	{
		return block.getUsedControllerParameter(param).getData().getReal(0, 0);
	}

	/**
	 * Converts the mask value, checks the controller parameter, then reverts a changed mask value
	 * back to the converted one.
	 */
	private static void convertAndRevert(String name, String impl, String param, String value, String ctrlParam,
			double expected, double delta) throws Exception
	{
		ControlBlock block = block("General", name, impl);
		block.getMask().getMaskParameter(param).setValue(value);
		block.convertParameters();
		assertEquals(expected, ctrl(block, ctrlParam), delta);

		// Setting the mask to 1 before revert shows that the reverted value is computed from the
		// controller parameter, not left in place.
		block.getMask().getMaskParameter(param).setValue("1");
		block.revertParameters();
		assertEquals(Double.parseDouble(value), Double.parseDouble(block.getMask().getMaskParameter(param).getValue()),
				1e-6);
	}

	/**
	 * For the rate limiter, Ts / Tr = 0.0001 / 0.01 = 0.01, and 0.01 * 2^31 = 21474836.48 rounds
	 * to 21474836, the expected RateUp; the delta of 1.0 covers that rounding.
	 */
	@Test
	public void javaConversionAndRevert() throws Exception
	{
		// Ts / Tr = 0.01 in Q31
		convertAndRevert("RateLimiter", "FiP16", "Tr", "0.01", "RateUp", Math.round(0.01 * Math.pow(2, 31)), 1.0);

		// sample time factor 0 counts as 1 both ways
		ControlBlock block = block("General", "RateLimiter", "FiP32");
		block.getMask().getMaskParameter("ts_fact").setValue("0");
		block.getMask().getMaskParameter("Tr").setValue("0.01");
		block.convertParameters();
		block.getMask().getMaskParameter("Tr").setValue("1");
		block.revertParameters();
		assertEquals(0.01, Double.parseDouble(block.getMask().getMaskParameter("Tr").getValue()), 1e-6);
	}

	@Test
	public void javaScriptConversionAndRevert() throws Exception
	{
		// 0.5 must become exactly 8192, since the delta is 0.
		convertAndRevert("Gain", "FiP16", "Gain", "0.5", "V", 8192.0, 0.0);
	}

	@Test
	public void pythonConversionAndRevert() throws Exception
	{
		convertAndRevert("Gain", "Float32", "Gain", "0.25", "V", 0.25, 0.0);
	}

	@Test
	public void noConversionKeepsControllerParameters() throws Exception
	{
		ControlBlock block = block("General", "Gain", "Float64");
		block.getMask().getMaskParameter("Gain").setValue("2.5");
		block.convertParameters();
		// Float64 converts nothing: V keeps the 1.0 it was loaded with although the mask says 2.5,
		// and the mask value is left alone.
		assertEquals(1.0, ctrl(block, "V"), 0.0);
		assertEquals(2.5, Double.parseDouble(block.getMask().getMaskParameter("Gain").getValue()), 0.0);
	}

	@Test
	public void rejectedValueRestoresMaskAndControllerParameters() throws Exception
	{
		ControlBlock block = block("General", "LookupTable1D", "FiP16");
		block.getMask().getMaskParameter("TableData").setValue("[0.0, 0.5]");
		block.getMask().getMaskParameter("DimX").setValue("5");
		try
		{
			block.convertParameters();
			fail("table of the wrong size converted");
		}
		catch (ConversionFunctionException e)
		{
			assertTrue(e.getMessage().contains("Size mismatch"));
		}
		// After the rejected conversion, both mask values are back to the loaded [0.0, 0.5, 1.0]
		// and 3, and the controller table still holds the values converted from that table.
		assertEquals("[0.0, 0.5, 1.0]", block.getMask().getMaskParameter("TableData").getValue());
		assertEquals("3", block.getMask().getMaskParameter("DimX").getValue());
		assertEquals("[0.0, 16384.0, 32767.0]", block.getUsedControllerParameter("Table").getData().toFullString());
	}

}
