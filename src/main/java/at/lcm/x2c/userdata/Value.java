package at.lcm.x2c.userdata;

import java.io.BufferedReader;

/**
 * Value of a user data element, seen by the user (alias, unit, user value) and by the target (target value).
 */
public abstract class Value {

	protected String alias;
	protected String unit;

	public abstract void setUserValue(String value) throws Exception;

	public abstract String getUserValue();

	public abstract void setTargetValue(String value) throws Exception;

	public abstract String getTargetValue();

	abstract void readConfigData(BufferedReader reader) throws Exception;

	public String getAlias() {
		return alias;
	}

	public String getUnit() {
		return unit;
	}
}
