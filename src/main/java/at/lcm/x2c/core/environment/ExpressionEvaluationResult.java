package at.lcm.x2c.core.environment;

import at.lcm.bu21.general.dtypes.TData;
import at.lcm.x2c.core.structure.MaskDataType;

/**
 * Result holder whose protected fields are filled in by the environment classes in this package.
 * Until an evaluation sets them, success is false, the error message is empty and the value is
 * null.
 */
public class ExpressionEvaluationResult {
	protected String expression = null;
	protected boolean success = false; // true, if evaluation successful
	protected String errorMessage = ""; // only set if evaluation failed
	protected TData value = null; // only set if evaluation was successful

	// data type of the mask parameter that was evaluated
	MaskDataType maskParameterDataType = null;

	public ExpressionEvaluationResult(MaskDataType maskParameterDataType) {
		super();
		this.maskParameterDataType = maskParameterDataType;
	}

	/**
	 * Leaves the mask data type null, which is how the deprecated single-argument evaluation
	 * builds its result.
	 */
	public ExpressionEvaluationResult() {
		this(null);
	}

	public boolean isSuccessful() {
		return success;
	}

	public TData getValue() {
		return value;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public String getExpression() {
		return expression;
	}

	@Override
	public String toString() {
		return "ExpressionEvaluationResult [expression=>" + expression + "<, success=" + success + ", value=>" + value
				+ "<, errorMessage=>" + errorMessage + "<, maskParameterDataType=>" + maskParameterDataType + "<]";
	}

}
