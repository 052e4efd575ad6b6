/*
 * Empty data value: clones to a new empty value and prints as an empty string.
 */
package at.lcm.bu21.general.dtypes;

/**
 * Value that holds no data.
 */
public class TNull extends TData {

	private static final long serialVersionUID = 1L;

	@Override
	public TNull deepClone() {
		return new TNull();
	}

	@Override
	public String toString() {
		return "";
	}
}
