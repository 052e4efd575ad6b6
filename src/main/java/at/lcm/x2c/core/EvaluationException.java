/*
 * Checked exception thrown when an expression cannot be evaluated, optionally carrying the
 * evaluator's message.
 */
package at.lcm.x2c.core;

public final class EvaluationException extends Exception {

	private static final long serialVersionUID = 1L;

	public EvaluationException() {
	}

	public EvaluationException(String msg) {
		super(msg);
	}

}
