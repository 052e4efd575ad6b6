/*
 * Unchecked exception that the Scilab environment constructor throws, wrapping a failed Scilab
 * initialisation so that callers of getInstance need no catch block.
 */
package at.lcm.x2c.core.environment;

public class X2cEnvironmentRuntimeException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public X2cEnvironmentRuntimeException() {
		super();
	}

	public X2cEnvironmentRuntimeException(Exception e) {
		super(e);
	}

	public X2cEnvironmentRuntimeException(String message) {
		super(message);
	}

}
