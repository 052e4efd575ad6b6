package at.lcm.x2c.userdata;

import at.lcm.bu21.general.dtypes.TDataException;
import at.lcm.bu21.general.dtypes.TNumeric;

import java.io.BufferedReader;

/**
 * Value object for numeric data.
 * Use {@link NumericValue#setMinLimit(double)} and {@link NumericValue#setMaxLimit(double)}
 * to set limitations for the numeric value.
 * Use {@link NumericValue#setGain(double)} and {@link NumericValue#setOffset(double)}
 * to enable linear transformations between user and target values.
 * */
public class NumericValue extends Value {
	private TNumeric userData; //! Data to be displayed at the user data
	private TNumeric targetData; //! Data to be send to the controller
	/**
	 * NaN means no limit on that side.
	 */
	private double minLimit =  Double.NaN;
	private double maxLimit =  Double.NaN;
	/**
	 * target = user * gain + offset, and the reverse is (target - offset) / gain. For example,
	 * user 3 with gain 2 and offset 1 gives 7. A gain of 0 makes the reverse divide by zero.
	 */
	private double gain = 1.0d;
	private double offset = 0.0d;
	
	/**
	 * Empty NumericData object.
	 * @throws Exception
	 */
	NumericValue() throws Exception {
		this(new TNumeric(0.0));
	}
	
	/** 
	 * Constructor of NumericData. See also {@link NumericValue} for more
	 * details on how data is linked.
	 * @param data Initial data to be held in the object.
	 * @throws Exception 
	 */
	NumericValue(TNumeric data) throws Exception {
		// Limits are still NaN here, so the initial value is never limit-checked.
		unit = "";
		this.setUserValue(data.toFullString());
	}
	
	@Override
	public void setUserValue(String value) throws TDataException, Exception {
		// Every element's real part is checked before any state changes. One violation rejects the
		// whole value.
		TNumeric tmpValue = new TNumeric(value);
		int rows = tmpValue.getNumRows();
		int colums = tmpValue.getNumColumns();
		// Check for limit violations
		for(int i=0;i<rows;i++) {
			for(int j=0;j<colums;j++) {
				if (!Double.isNaN(minLimit)) {
					if(tmpValue.getReal(i,j) < minLimit) {
						throw new Exception("Lower limit error");
					}
				}
				
				if (!Double.isNaN(maxLimit)) {
					if(tmpValue.getReal(i,j) > maxLimit) {
						throw new Exception("Upper limit error");
					}
				}
			}	
		}
		
		// Snapshots let a failed conversion restore the previous user and target pair.
		TNumeric prevUserData;
		if (userData != null)
			prevUserData = userData.deepClone();
		else
			prevUserData = null;
		TNumeric prevTargetData;
		if (targetData != null)
			prevTargetData = targetData.deepClone();
		else
			prevTargetData = null;
		
		userData = tmpValue;
		// Cloned so the target has the same dimensions but is a separate object from the user
		// data.
		targetData = tmpValue.deepClone();
		
		try {
			for(int i=0;i<rows;i++) {
				for(int j=0;j<colums;j++) {
					double val = userData.getReal(i, j)*gain + offset;
					targetData.setReal(i, j, val);
				}	
			}
		}
		catch (Exception e) {
			userData = prevUserData;
			targetData = prevTargetData;
			throw e;
		}
	}

	@Override
	public String getTargetValue() {
		return targetData.toFullString();
	}
	
	/**
	 * Set lower limit for numeric values.
	 * @param minLimit
	 */
	public void setMinLimit (double minLimit) {
		this.minLimit = minLimit;
	}
	
	/**
	 * Set upper limit for numeric values.
	 * @param maxLimit
	 */
	public void setMaxLimit (double maxLimit) {
		this.maxLimit = maxLimit;
	}
	
	/**
	 * Set gain for linear transformation between userValue and targetValue.
	 * targetData.getReal(i,j) = userData.getReal(i, j)*gain + offset;
	 * @param gain
	 */
	public void setGain (double gain) {
		this.gain = gain;
	}
	
	/**
	 * Set offset for linear transformation between userValue and targetValue.
	 * targetData.getReal(i,j) = userData.getReal(i, j)*gain + offset;
	 * @param offset
	 */
	public void setOffset (double offset) {
		this.offset = offset;
	}
	
	public double getMinLimit () {
		return minLimit;
	}
	
	public double getMaxLimit () {
		return maxLimit;
	}
	
	public double getGain () {
		return gain;
	}
	
	public double getOffset () {
		return offset;
	}
	
	@Override
	public String getUserValue() {
		return userData.toFullString();
	}
	
	@Override
	public void setTargetValue(String value)
			throws TDataException, Exception {
		TNumeric numData = new TNumeric(value);
		int rows = numData.getNumRows();
		int colums = numData.getNumColumns();
		
		TNumeric prevUserData;
		if (userData != null)
			prevUserData = userData.deepClone();
		else
			prevUserData = null;
		TNumeric prevTargetData;
		if (targetData != null)
			prevTargetData = targetData.deepClone();
		else
			prevTargetData = null;
		
		// Parsed again so user and target data are separate objects. Target values are not
		// limit-checked.
		userData = new TNumeric(value);
		targetData = numData;
		
		try	{
			for(int i=0;i<rows;i++) {
				for(int j=0;j<colums;j++) {
					double val = (targetData.getReal(i, j)-offset)/gain;
					userData.setReal(i, j, val);
				}	
			}
		}
		catch (Exception e) {
			userData = prevUserData;
			targetData = prevTargetData;
			throw e;
		}
	}
	
	@Override
	void readConfigData(BufferedReader reader) throws Exception {
		String curLine = reader.readLine();
		// Reads until an empty line or end of file. Unknown keys are ignored, and an empty MIN or
		// MAX clears that limit. New gain, offset or limits are not applied to the current value.
		while (curLine != null && !curLine.isEmpty()) {
			String key = ConfigReader.getConfigurationKey(curLine);
			String value = ConfigReader.getConfigurationValue(key, curLine);
			
			if (key.equals("ALIAS")) {
				alias = value;
			} else if (key.equals("OFFSET")) {
				// A malformed number throws NumberFormatException and stops reading.
				offset = Double.valueOf(value);
			} else if (key.equals("GAIN")) {
				gain = Double.valueOf(value);
			} else if (key.equals("MIN")) {
				if (value.isEmpty())
					minLimit = Double.NaN;
				else
					minLimit = Double.valueOf(value);
			} else if (key.equals("MAX")) {
				if (value.isEmpty())
					maxLimit = Double.NaN;
				else
					maxLimit = Double.valueOf(value);
			} else if (key.equals("UNIT")) {
				unit = value;
			}
			
			curLine = reader.readLine();
		}
	}
}
