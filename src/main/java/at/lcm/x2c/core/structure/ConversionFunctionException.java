package at.lcm.x2c.core.structure;

/**
 * Thrown when the conversion or reversion of an implementation's parameters fails.
 */
public class ConversionFunctionException extends Exception
{
	private static final long serialVersionUID = 1L;

	public ConversionFunctionException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
