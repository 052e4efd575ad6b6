package at.lcm.x2c.core.environment;

/**
 * any kind of error occurred while (preparing) the execution of for example
 * scilab
 *
 *
 */
public class X2cEnvironmentException extends Exception {

	private static final long serialVersionUID = 1L;

	public X2cEnvironmentException() {
		super();
	}

	/**
	 * Wraps the cause; the message becomes the cause's toString().
	 */
	public X2cEnvironmentException(Exception e) {
		super(e);
	}

	public X2cEnvironmentException(String message) {
		super(message);
	}

}
