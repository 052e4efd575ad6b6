/*
 * Checked exception for Scilab-specific environment errors; as a subclass of
 * X2cEnvironmentException, any catch block for the parent type also receives it.
 */
package at.lcm.x2c.core.environment;

public class X2cEnvironmentScilabException extends X2cEnvironmentException {

	private static final long serialVersionUID = 1L;

	public X2cEnvironmentScilabException() {
		super();
	}

	public X2cEnvironmentScilabException(Exception e) {
		super(e);
	}

	public X2cEnvironmentScilabException(String message) {
		super(message);
	}

}
