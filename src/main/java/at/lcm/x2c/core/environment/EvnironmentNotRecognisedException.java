/*
 * Unchecked exception marked deprecated; both constructors pass straight to RuntimeException, with
 * or without a message.
 */
package at.lcm.x2c.core.environment;

@Deprecated
public class EvnironmentNotRecognisedException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public EvnironmentNotRecognisedException() {
		super();
	}

	public EvnironmentNotRecognisedException(String message) {
		super(message);
	}

}
