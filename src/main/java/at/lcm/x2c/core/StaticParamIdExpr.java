/*
 * Holds a static parameter ID either as a fixed integer or as an expression that eval resolves to
 * one through the shared X2cEnvironment. The valid flag tracks whether value matches the
 * expression. Setting an expression clears the flag, eval sets it, and a directly set value counts
 * only while no expression is present. X2cBlock calls eval before copying the value to its block.
 */
package at.lcm.x2c.core;

import at.lcm.bu21.general.dtypes.TNumeric;
import at.lcm.x2c.core.environment.ExpressionEvaluationResult;
import at.lcm.x2c.core.environment.X2cEnvironment;
import at.lcm.x2c.core.structure.MaskDouble;

import java.util.ArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class StaticParamIdExpr {
	public static final String TAG = "StaticParamId";
	private static final Logger logger = LogManager.getLogger();

	private int value;
	private String expression;
	private boolean valid;

	public StaticParamIdExpr(int value, String expression) {
		this.value = value;
		this.expression = expression;
	}

	/**
	 * A fixed ID has no expression, so it is valid at once; the other two constructors leave valid
	 * false.
	 */
	public StaticParamIdExpr(int value) {
		this(value, null);
		this.valid = true;
	}

	public StaticParamIdExpr(String expression) {
		this(0, expression);
	}

	/**
	 * Returns the value and the expression as strings, with an empty string for no expression,
	 * e.g. value 5 without expression gives ["5", ""].
	 */
	public ArrayList<String> getFields() {
		ArrayList<String> r = new ArrayList<>();

		r.add(String.valueOf(this.value));
		if (this.expression == null) {
			r.add("");
		} else {
			r.add(this.expression);
		}

		return r;
	}

	public int getValue() {
		return value;
	}

	public void setValue(int value) {
		this.value = value;
		// A directly set value is only valid when no expression exists that the next eval would
		// use to overwrite it.
		this.valid = !hasExpression();
	}

	public String getExpression() {
		return expression;
	}

	public void setExpression(String expression) {
		this.expression = expression;
		this.valid = false;
	}

	public void eval() throws EvaluationException {
		logger.entry();
		if (this.expression == null) {
			this.valid = true;
		} else {
			ExpressionEvaluationResult res;
			try {
				// The expression is evaluated as a MaskDouble so a numeric result is expected; any
				// thrown failure is rewrapped keeping only its message.
				res = X2cEnvironment.getInstance().evaluateExpression(expression, new MaskDouble());
			} catch (Exception e) {
				throw new EvaluationException(e.getMessage());
			}
			if (!res.isSuccessful()) {
				throw new EvaluationException(res.getErrorMessage());
			}
			// Takes element (0,0) of the numeric result and truncates it toward zero, e.g. 3.7
			// becomes 3 and -3.7 becomes -3.
			value = Double.valueOf(((TNumeric) res.getValue()).getReal(0, 0)).intValue();
			this.valid = true;
		}
		logger.exit();
	}

	public boolean isValid() {
		return valid;
	}

	public boolean hasExpression() {
		return this.expression != null;
	}

	@Override
	public String toString() {
		String expr;
		if (this.expression == null) {
			expr = "";
		} else {
			expr = this.expression;
		}
		return "StaticParamId [value=" + String.valueOf(value) + ", expression=" + expr + "]";
	}

}
