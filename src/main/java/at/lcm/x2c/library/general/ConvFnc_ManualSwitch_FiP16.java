/*
 * Maps the "Toggle" parameter between mask and controller form: convert passes the mask value
 * through Double.valueOf and QFormat.getQValue into controller element (0,0) and saves it, and
 * revert reads that element back into the mask as 0 or 1.
 */
package at.lcm.x2c.library.general;

import at.lcm.bu21.general.dtypes.TNumeric;
import at.lcm.x2c.core.structure.ConversionFunction;
import at.lcm.x2c.core.structure.MaskDouble;
import at.lcm.x2c.utils.QFormat;

public class ConvFnc_ManualSwitch_FiP16 extends ConversionFunction{

	private static final long serialVersionUID = 1L;

	public ConvFnc_ManualSwitch_FiP16() throws Exception{
	}
	
	/**
	 * The controller parameter is changed in place at element (0,0) and then stored back under the
	 * same name "Toggle".
	 */
	@Override
	public void convert() throws Exception{
		// Getting Mask Parameter Data
    	MaskDouble ToggleMaskVal = (MaskDouble)getMaskParameter("Toggle").getMaskDataType();
    	TNumeric ToggleMaskData  = ToggleMaskVal.getData();
		
		// Getting Controller Parameter Data
		TNumeric ToggleCtrVal 		   = getCtrlParamData("Toggle");
		
		// Filling in Values
		ToggleCtrVal.setReal(0,0,(double)QFormat.getQValue(Double.valueOf(ToggleMaskVal.getValue()), 0, 8, true));
		
		// saving controller parameter
    	setCtrlParamData("Toggle", ToggleCtrVal);
	}
	
	@Override
	public void revert() throws Exception{
		// Getting Mask Parameter Data
    	MaskDouble ToggleMaskVal = (MaskDouble)getMaskParameter("Toggle").getMaskDataType();
    	TNumeric ToggleMaskData  = ToggleMaskVal.getData();
		
		// Getting Controller Parameter Data
		TNumeric ToggleCtrVal    = getCtrlParamData("Toggle");
		// Only an exact zero gives 0.0; any other value, for example 0.5 or -3, gives 1.0 in the
		// mask.
		double Toggle  		   	  = ToggleCtrVal.getReal(0,0);
		
		// Filling in Values
		if(Toggle==0)
			ToggleMaskData.setReal(0,0,0.0);
		else
			ToggleMaskData.setReal(0,0,1.0);
		// The mask parameter takes the updated data as its full string form.
		getMaskParameter("Toggle").setValue(ToggleMaskData.toFullString());
	}

}
