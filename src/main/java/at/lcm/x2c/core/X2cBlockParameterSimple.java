/*
 * Holds one block parameter as entered, a raw value and an expression, and turns it into a typed
 * value for the mask. eval works in two stages. First it evaluates the expression, if any, through
 * X2cEnvironment and keeps that result for display. Then it takes the parameter value from the raw
 * value when one is given, or from the expression result otherwise. setMaskParameterDataType must
 * be called before eval because both stages depend on that type. isValid and getParameterValueStr
 * report the outcome.
 */
package at.lcm.x2c.core;

import at.lcm.bu21.general.dtypes.TData;
import at.lcm.bu21.general.dtypes.TNumeric;
import at.lcm.bu21.general.dtypes.TString;
import at.lcm.x2c.core.environment.ExpressionEvaluationResult;
import at.lcm.x2c.core.environment.X2cEnvironment;
import at.lcm.x2c.core.environment.X2cEnvironmentRuntimeException;
import at.lcm.x2c.core.structure.MaskComboBox;
import at.lcm.x2c.core.structure.MaskDataType;
import at.lcm.x2c.core.structure.MaskDouble;

import java.util.ArrayList;
import java.util.Collections;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class X2cBlockParameterSimple {
	protected static final Logger logger = LogManager.getLogger(X2cBlockParameterSimple.class);

	/** Parameter Name */
	private String name;
	/** Valid value */
	private String value;
	
	/** Valid expression */
	private String expression;
	/**
	 * Result of the last eval; still null before the first eval, which getEvaluationErrorMessage
	 * needs to have run.
	 */
	private ExpressionEvaluationResult expression_res;
	
	/** Parameter format */
	private String format;

	/** evaluated parameter value */
	private TData parameter_value;
	/**
	 * String form that X2cBlock writes into the mask; null after an unsuccessful expression
	 * evaluation.
	 */
	private String parameter_valueStr;
	/** valid expression_result */
	private TData expression_value;

	/**
	 * Set to false only when no raw value is given and the expression fails; when eval throws, the
	 * flag keeps its earlier value.
	 */
	private boolean valid = false;
	
	/** MaskParameterDataType (shall be set before the evaluation) */
	private MaskDataType maskParameterDataType = null;
	
	public X2cBlockParameterSimple(String name, String value, String expression, String format) {
		this.name = name;
		this.value = value;
		this.expression = expression;
		this.format = format;
	}

	@Deprecated
	public ArrayList<String> getFileds() {
		return getFields();
	}
	
	/**
	 * Returns name, value, expression and format in that order; entries may be null.
	 */
	public ArrayList<String> getFields() {
		ArrayList<String> r = new ArrayList<>();

		r.add(name);
		r.add(value);
		r.add(expression);
		r.add(format);

		return r;
	}
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getExpression() {
		return expression;
	}

	public void setExpression(String expression) {
		this.expression = expression;
	}

	public String getFormat() {
		return format;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	public void eval() {
		logger.entry();
		
		try {
			// first evaluate the expression
			if (this.expression == null || this.expression.isEmpty()) {
				// handle expression == null
				this.expression_res = new ExpressionEvaluationResult();
			} else {
				try {
					// Evaluated under the mask data type set beforehand, so the same expression
					// can yield different typed results for different masks.
					this.expression_res = X2cEnvironment.getInstance().evaluateExpression(this.expression, maskParameterDataType);
				} catch (Exception e1) {
					logger.catching(e1);
					// evaluation failed: use an empty result
					this.expression_res = new ExpressionEvaluationResult();
				}
			}
			// Kept apart from parameter_value, so the expression result stays available even when
			// a raw value takes precedence.
			this.expression_value = expression_res.getValue();
			
			// second: use value if it is set
			if (this.value != null && !this.value.isEmpty()) {
				// TODO validate value (weak: by the format; stronger: by MaskDataType)
				if (maskParameterDataType instanceof MaskDouble) {
					// For double masks the raw value is converted to TNumeric, and its toString
					// becomes the mask string.
					parameter_value = new TNumeric(value);
					parameter_valueStr = parameter_value.toString();
					valid = true;
				} else if (maskParameterDataType instanceof MaskComboBox) {
					// the value must be one of the combobox item names
					MaskComboBox maskComboBox = (MaskComboBox) maskParameterDataType;
					ArrayList<String> items = new ArrayList<>();
					Collections.addAll(items, maskComboBox.getItemNames());
					// The raw value must equal one item name exactly, since the list uses equals,
					// which is case-sensitive.
					if (items.contains(value)) {
						parameter_value = new TString(value);
						parameter_valueStr = value;
						valid = true;
					} else {
						Exception e = new Exception("result of expression evaluation is not a valid item");
						logger.throwing(e);
						// This checked exception is caught below and rethrown as
						// X2cEnvironmentRuntimeException.
						throw e;
					}
				} else {
					// Raw values are only supported for double and combo box masks; any other data
					// type fails here.
					NotImplementedException e = new NotImplementedException(this.maskParameterDataType.toString());
					logger.throwing(e);
					throw e;
				}
			} else {
				// Without a raw value the expression result is used; numeric results are rendered
				// with toFullString rather than toString.
				if (expression_res.isSuccessful()) {
					parameter_value = expression_res.getValue();
					if (this.parameter_value instanceof TNumeric) {
						parameter_valueStr = ((TNumeric)this.parameter_value).toFullString();
					} else {
						parameter_valueStr = this.parameter_value.toString(); 
					}
					valid = true;
				} else {
					// Clears typed and string values left over from an earlier eval.
					parameter_value = null;
					parameter_valueStr = null;
					valid = false;
				}
			}
		} catch (Exception e) {
			logger.catching(e);
			// Every failure in this method leaves as an unchecked X2cEnvironmentRuntimeException
			// wrapping the cause.
			throw logger.throwing(new X2cEnvironmentRuntimeException(e));
		}
		logger.exit();
	}
	
	public boolean isValid() {
		return valid;
	}
	
	public void setMaskParameterDataType(MaskDataType mpdt) {
		maskParameterDataType = mpdt;
	}
	
	public TData getParameterValue() {
		return parameter_value;
	}
	
	public String getParameterValueStr() {
		return parameter_valueStr;
	}
	
	public TData getEvaluationResult() {
		return expression_value;
	}
	
	public String getEvaluationErrorMessage() {
		return expression_res.getErrorMessage();
	}
	
	/**
	 * Empty string when there is no expression result, e.g. before eval.
	 */
	public String getEvaluationResultStr() {
		if (expression_value == null) {
			return "";
		} else {
			return expression_value.toString();
		}
	}

	@Override
	public String toString() {
		return "Parameter [name=" + name + ", paramValue=" + parameter_valueStr + ", value=" + value + ", expression=" + expression
				+ ", format=" + format + "]";
	}
}
