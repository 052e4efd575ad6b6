package at.lcm.bu21.general.dtypes;

/**
 * Error while creating or changing a data value.
 */
public class TDataException extends Exception {

	private static final long serialVersionUID = 1L;
}
