/*
 * Maps the rise time Tr and fall time Tf of a 32-bit rate limiter to the RateUp and RateDown step
 * ratios, and maps the ratios back. Ts is ts_fact times the model sample time. Ts/Tr and Ts/Tf are
 * encoded through QFormat.getQValue and decoded through QFormat.getDecValue, each with 31 and
 * BITS. enable_old is passed through unchanged.
 */
package at.lcm.x2c.library.general;

import at.lcm.bu21.general.dtypes.TNumeric;
import at.lcm.x2c.core.structure.JavaConversionFunction;
import at.lcm.x2c.core.structure.MaskDouble;
import at.lcm.x2c.utils.QFormat;

public class ConvFnc_RateLimiter_FiP32 extends JavaConversionFunction {

	private static final long serialVersionUID = 1L;

	@Override
	public void convertMaskToImplementation() throws Exception {

		MaskDouble TrMaskVal = (MaskDouble) getMaskParameter("Tr").getMaskDataType();
		TNumeric TrMaskData = TrMaskVal.getData();
		MaskDouble TfMaskVal = (MaskDouble) getMaskParameter("Tf").getMaskDataType();
		TNumeric TfMaskData = TfMaskVal.getData();
		MaskDouble ts_factMaskVal = (MaskDouble) getMaskParameter("ts_fact").getMaskDataType();
		TNumeric ts_factMaskData = ts_factMaskVal.getData();

		TNumeric RateUpCtrVal = getImplementationParameterData("RateUp");
		TNumeric RateDownCtrVal = getImplementationParameterData("RateDown");
		TNumeric enable_oldCtrVal = getImplementationParameterData("enable_old");

		double Ts = 0;

		final int BITS = 32;

		double Tr = Double.valueOf(TrMaskVal.getValue());
		double Tf = Double.valueOf(TfMaskVal.getValue());
		// The factor is truncated toward zero. A result of zero or less becomes 1, so Ts is at
		// least one model sample time.
		int ts_fact = Double.valueOf(ts_factMaskVal.getValue()).intValue();
		if (ts_fact <= 0)
			ts_fact = 1;

		Ts = ts_fact * super.getDedicatedBlock().getModel().getSampleTime();

		// Raising Tr and Tf to at least Ts keeps both ratios at or below 1. With a model sample
		// time of 50 µs and ts_fact 2, Tr = 20 µs becomes 100 µs and gives a ratio of 1.
		if (Tr < Ts)
			Tr = Ts;
		if (Tf < Ts)
			Tf = Ts;

		RateUpCtrVal.setReal(0, 0, QFormat.getQValue(Ts / Tr, 31, BITS, true));
		RateDownCtrVal.setReal(0, 0, QFormat.getQValue(Ts / Tf, 31, BITS, true));

		setImplementationParameterData("RateUp", RateUpCtrVal);
		setImplementationParameterData("RateDown", RateDownCtrVal);
		setImplementationParameterData("enable_old", enable_oldCtrVal);
	}

	@Override
	public void convertImplementationToMask() throws Exception {

		MaskDouble TrMaskVal = (MaskDouble) getMaskParameter("Tr").getMaskDataType();
		TNumeric TrMaskData = TrMaskVal.getData();
		MaskDouble TfMaskVal = (MaskDouble) getMaskParameter("Tf").getMaskDataType();
		TNumeric TfMaskData = TfMaskVal.getData();
		MaskDouble ts_factMaskVal = (MaskDouble) getMaskParameter("ts_fact").getMaskDataType();
		TNumeric ts_factMaskData = ts_factMaskVal.getData();

		TNumeric RateUpCtrVal = getImplementationParameterData("RateUp");
		TNumeric RateDownCtrVal = getImplementationParameterData("RateDown");
		TNumeric enable_oldCtrVal = getImplementationParameterData("enable_old");

		double Ts = 0;

		final int BITS = 32;

		// The encoded values are cast to long before decoding, which drops any fractional part.
		double RateUp = RateUpCtrVal.getReal(0, 0);
		double RateDown = RateDownCtrVal.getReal(0, 0);

		int ts_fact = Double.valueOf(ts_factMaskVal.getValue()).intValue();
		if (ts_fact <= 0)
			ts_fact = 1;
		// This must use the same ts_fact as the forward conversion for Tr and Tf to be recovered;
		// a changed factor rescales both.
		Ts = ts_fact * super.getDedicatedBlock().getModel().getSampleTime();

		// A Tr that was clamped to Ts in the forward direction is recovered as Ts.
		TrMaskData.setReal(0, 0,
				Ts / QFormat.getDecValue((long) RateUp, 31, BITS, true));
		TfMaskData.setReal(0, 0,
				Ts / QFormat.getDecValue((long) RateDown, 31, BITS, true));

		getMaskParameter("Tr").setValue(TrMaskData.toFullString());
		getMaskParameter("Tf").setValue(TfMaskData.toFullString());
		getMaskParameter("ts_fact").setValue(ts_factMaskData.toFullString());
	}
}
