package at.lcm.x2c.library.mchp;

import at.lcm.bu21.general.dtypes.TNumeric;
import at.lcm.x2c.core.structure.ConversionFunction;
import at.lcm.x2c.core.structure.MaskDouble;

public class ConvFnc_sawtooth_INT16 extends ConversionFunction {

    private static final long serialVersionUID = 1L;

    public ConvFnc_sawtooth_INT16() throws Exception{
        super();
     	//nothing to do here
     }

    /**
     * Converts the mask value into control parameters.
     */
    @Override
    public void convert() throws Exception{
	//Begin RTW
	//mask parameters:
	//name "ts_fact" mask-data-type DOUBLE
	//name "time" mask-data-type DOUBLE

	//control parameter:
	//name "time_ctr"
	//name "cnt_dir"
	//name "add"
	//name "cnt_val"
	//End RTW

	MaskDouble ts_factMaskVal = (MaskDouble) getMaskParameter("ts_fact").getMaskDataType();
	final TNumeric ts_factMaskData = (TNumeric)((Object) ts_factMaskVal.getData());
	
	MaskDouble timeMaskVal = (MaskDouble) getMaskParameter("time").getMaskDataType();
	final TNumeric timeMaskData = (TNumeric)((Object) timeMaskVal.getData());
	
	final TNumeric time_ctrCtrVal  = getCtrlParamData( "time_ctr" );
	final TNumeric cnt_dirCtrVal  = getCtrlParamData( "cnt_dir" );
	final TNumeric addCtrVal  = getCtrlParamData( "add" );
	final TNumeric cnt_valCtrVal  = getCtrlParamData( "cnt_val" );
	
	double Ts = 0;
	double timeMask = Double.valueOf(timeMaskVal.getValue());
	int ts_fact = Double.valueOf(ts_factMaskVal.getValue()).intValue();
	
	// The factor is truncated to an int before this check, so any value below 1, including
	// fractions like 0.5, falls back to 1 and Ts keeps the model sample time.
	if(ts_fact <= 0){
		ts_fact = 1;
	}
	
	Ts = ts_fact * getDedicatedBlock().getModel().getSampleTime();
		
	// Ticks per sawtooth period, e.g. time 0.01 with Ts 0.0001 gives about 100.
	double ctr = timeMask / Ts;
	// Step per tick, chosen so that ctr steps add up to 2^15: ctr 100 gives 327.68, which is
	// stored as 327. With time 0, ctr is 0 and this quotient is infinite.
	double add = Math.pow( 2, 15 ) / ctr;
	
	time_ctrCtrVal.setReal(0, 0, Double.valueOf(ctr).intValue());
	
	addCtrVal.setReal( 0, 0, Double.valueOf(add).intValue());
	
	setCtrlParamData("time_ctr", time_ctrCtrVal );
	// cnt_dir and cnt_val are written back as read; only time_ctr and add are derived.
	setCtrlParamData("cnt_dir", cnt_dirCtrVal );
	setCtrlParamData("add", addCtrVal );
	setCtrlParamData("cnt_val", cnt_valCtrVal );
    }


    /**
     * Converts the control parameters into mask parameters.
     */
    @Override
    public void revert() throws Exception{
	//Begin RTW
	//mask parameters:
	//name "ts_fact" mask-data-type DOUBLE
	//name "time" mask-data-type DOUBLE

	//control parameter:
	//name "time_ctr"
	//name "cnt_dir"
	//name "add"
	//name "cnt_val"
	//End RTW

	MaskDouble ts_factMaskVal = (MaskDouble) getMaskParameter("ts_fact").getMaskDataType();
	final TNumeric ts_factMaskData = (TNumeric)((Object) ts_factMaskVal.getData());
	
	MaskDouble timeMaskVal = (MaskDouble) getMaskParameter("time").getMaskDataType();
	final TNumeric timeMaskData = (TNumeric)((Object) timeMaskVal.getData());
	
	final TNumeric time_ctrCtrVal  = getCtrlParamData( "time_ctr" );
	final TNumeric cnt_dirCtrVal  = getCtrlParamData( "cnt_dir" );
	final TNumeric addCtrVal  = getCtrlParamData( "add" );
	final TNumeric cnt_valCtrVal  = getCtrlParamData( "cnt_val" );
	
	// The mask is restored from its own stored data, not from the control values.
	getMaskParameter("ts_fact").setValue(ts_factMaskData.toFullString());
	getMaskParameter("time").setValue(timeMaskData.toFullString());


    }
}
