/*
 * Unchecked exception used here when a block class or mask data type is not handled by the code.
 */
package at.lcm.x2c.core;

public class NotImplementedException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public NotImplementedException() {
	}
	
	public NotImplementedException(String arg0) {
		super(arg0);
	}
	
	public NotImplementedException(Exception e) {
		super(e);
	}
}
