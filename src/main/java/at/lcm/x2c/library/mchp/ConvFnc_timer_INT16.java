package at.lcm.x2c.library.mchp;

import at.lcm.bu21.general.dtypes.TNumeric;
import at.lcm.x2c.core.structure.ConversionFunction;
import at.lcm.x2c.core.structure.MaskDouble;

public class ConvFnc_timer_INT16 extends ConversionFunction {

    private static final long serialVersionUID = 1L;

    public ConvFnc_timer_INT16() throws Exception{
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
	//name "cnt_val"
	//name "cnt_lim"
	//End RTW

	MaskDouble ts_factMaskVal = (MaskDouble) getMaskParameter("ts_fact").getMaskDataType();
	final TNumeric ts_factMaskData = (TNumeric)((Object) ts_factMaskVal.getData());
	
	MaskDouble timeMaskVal = (MaskDouble) getMaskParameter("time").getMaskDataType();
	final TNumeric timeMaskData = (TNumeric)((Object) timeMaskVal.getData());
	
	final TNumeric cnt_valCtrVal  = getCtrlParamData( "cnt_val" );
	final TNumeric cnt_limCtrVal  = getCtrlParamData( "cnt_lim" );
	
	double Ts = 0;
	double cnt_lim = 0;
	double timeMask = Double.valueOf(timeMaskVal.getValue());
	int ts_fact = Double.valueOf(ts_factMaskVal.getValue()).intValue();
	
	// The factor is truncated before this check, so values below 1 fall back to 1 and Ts keeps the
	// model sample time.
	if(ts_fact <= 0){
		ts_fact = 1;
	}
	
	Ts = ts_fact * getDedicatedBlock().getModel().getSampleTime();
	// Ticks until the limit: time 0.005, sample time 0.0001 and ts_fact 2 give Ts 0.0002 and about
	// 25.
	cnt_lim = timeMask / Ts;
	
	// intValue truncates toward zero, so a quotient just under 25 is stored as 24.
	cnt_limCtrVal.setReal( 0, 0, Double.valueOf(cnt_lim).intValue());
	
	// cnt_val is passed through unchanged; only cnt_lim is computed here.
	setCtrlParamData("cnt_val", cnt_valCtrVal );
	setCtrlParamData("cnt_lim", cnt_limCtrVal );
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
	//name "cnt_val"
	//name "cnt_lim"
	//End RTW

	MaskDouble ts_factMaskVal = (MaskDouble) getMaskParameter("ts_fact").getMaskDataType();
	final TNumeric ts_factMaskData = (TNumeric)((Object) ts_factMaskVal.getData());
	
	MaskDouble timeMaskVal = (MaskDouble) getMaskParameter("time").getMaskDataType();
	final TNumeric timeMaskData = (TNumeric)((Object) timeMaskVal.getData());
	
	final TNumeric cnt_valCtrVal  = getCtrlParamData( "cnt_val" );
	final TNumeric cnt_limCtrVal  = getCtrlParamData( "cnt_lim" );
	
	// The mask values come from the mask's own stored data, not from cnt_lim.
	getMaskParameter("ts_fact").setValue(ts_factMaskData.toFullString());
	getMaskParameter("time").setValue(timeMaskData.toFullString());
    }
}
