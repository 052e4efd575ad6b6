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

/**
 * One block parameter as entered, either a literal value or an expression, or both. eval derives
 * the typed parameter value and its string from them.
 */
public class X2cBlockParameterSimple {
	
	protected final static Logger logger = LogManager.getLogger(X2cBlockParameterSimple.class);

	/**
	 * Fetched once when the class loads and shared by all instances.
	 */
	private static X2cEnvironment x2cEnvironment = X2cEnvironment.getInstance();

	private String name;
	private String value;
	private String expression;
	private ExpressionEvaluationResult expression_res;
	private String format;

	private TData      parameter_value;
	private String     parameter_valueStr;
	private TData      expression_value;
	
	private boolean valid = false; 
	private MaskDataType maskParameterDataType = null;
	
 /**
  * Constructor
  * @param name: name of the parameter
  * @param value: initial value
  * @param expression: an expression used to calulate parameters
  * @param format: format of the parameter
  */
  public X2cBlockParameterSimple(String name, String value, String expression, String format) {
	  this.name = name;
	  this.value = value;
	  this.expression = expression;
	  this.format = format;
  }  


  /**
   * return parameter data as array list
   * @return
   */
  public ArrayList<String> getFileds() {
		// Order is fixed: name, value, expression, format.
		ArrayList<String> r = new ArrayList<>();
		
		r.add(name);
		r.add(value);
		r.add(expression);
		r.add(format);

		return r;
	}
	

  

/**
   * @return the name
   */
  public String getName() {
	return name;
  }


/**
 * @param name the name to set
 */
public void setName(String name) {
	this.name = name;
}


/**
 * @return the value
 */
public String getValue() {
	return value;
}


/**
 * @param value the value to set
 */
public void setValue(String value) {
	this.value = value;
}


/**
 * @return the expression
 */
public String getExpression() {
	return expression;
}


/**
 * @param expression the expression to set
 */
public void setExpression(String expression) {
	this.expression = expression;
}


/**
 * @return the format
 */
public String getFormat() {
	return format;
}


/**
 * @param format the format to set
 */
public void setFormat(String format) {
	this.format = format;
}
  
/**
 * evalulae the paramter expression
 */
public void eval() {

	logger.entry();

	try {
		if(expression != null && !expression.isEmpty()) {
			try {
				expression_res = x2cEnvironment 
						.evaluateExpression(expression, maskParameterDataType);
			}
			catch(Exception e1) {
				// A failed evaluation is logged and replaced by an empty result, so evaluating a
				// literal value still goes on.
				logger.catching(e1);			
				expression_res = new ExpressionEvaluationResult();
			}
		}
		else {
			expression_res = new ExpressionEvaluationResult();
		}

		expression_value = expression_res.getValue();

		if(value != null && !value.isEmpty()) {
			if(maskParameterDataType instanceof MaskDouble) {
				parameter_value = new TNumeric(value);      // evaluate text box
				parameter_valueStr = parameter_value.toString();
				valid = true;
			}
			else if(maskParameterDataType instanceof MaskComboBox) {

				MaskComboBox comboBox = (MaskComboBox) maskParameterDataType;
				ArrayList<String> items = new ArrayList<>();			
				Collections.addAll(items, comboBox.getItemNames());	

				// The value must equal one of the item names exactly; otherwise eval fails.
				if(items.contains(value)) {
					parameter_value = new TString(value);
					parameter_valueStr = value;
					valid = true;

				} else {
					Exception e = new Exception("result of expression evaluation is not a valid item");
					logger.throwing(e);
					throw e;
				}

			}
			else {
				NotImplementedException e = new NotImplementedException(maskParameterDataType.toString());
				logger.throwing(e);
				throw e;
			}


		}
		else {
			if(expression_res.isSuccessful()) {
				parameter_value = expression_res.getValue();
				if(parameter_value instanceof TNumeric) {
					// Numeric expression results use toFullString, while a literal numeric value
					// goes through toString.
					parameter_valueStr = ((TNumeric)parameter_value).toFullString(); 
				}
				else {
					parameter_valueStr = parameter_value.toString(); 
				}

				valid = true;
			} 
			else {
				// A failed expression with no literal value clears both value fields and marks the
				// parameter invalid.
				parameter_value = null;
				parameter_valueStr = null;
				valid = false;
			}
		}		

	}
	catch(Exception e) {
		logger.catching(e);
		// Callers only ever see X2cEnvironmentRuntimeException, with the cause kept inside.
		throw (X2cEnvironmentRuntimeException) logger.throwing(new X2cEnvironmentRuntimeException(e));
	}

	logger.exit();		
}

/**
 * Is the parameter evaluation valid
 * @return true if it is valid
 */
public boolean isValid() {
	return valid;
}

/**
 * set mask parameterdata type
 * @param mpdt
 */
public void setMaskParameterDataType(MaskDataType mpdt) {
	maskParameterDataType = mpdt;
}

/**
 * get parameter value
 * @return parameter value
 */
public TData getParameterValue() {
	return parameter_value;
}

/**
 * get parameter value string
 * @return
 */
public String getParameterValueStr() {
	return parameter_valueStr;
}

/**
 * get result of expression
 * @return result of expression as object
 */
public TData getEvaluationResult() {
	return expression_value;
}

/**
 * get the error message if a parameter could not evaluated successfully
 * @return
 */
public String getEvaluationErrorMessage() {
	// Only usable after eval, since expression_res is set nowhere else.
	return expression_res.getErrorMessage();
}

/** 
 * get the result of the evaluated expression as string (empty if there is no result)
 * @return the expression_value
 */
public String getEvaluationResultStr() {
	// Empty before eval and whenever evaluation gave no value.
	if(expression_value == null) {
		return "";
	}
	else {
		return expression_value.toString();
	}

}


@Override
public String toString() {
	return "Parameter [name=" + name + ", paramValue="
			+ parameter_valueStr + ", value=" + value
			+ ", expression=" + expression + ", format="
			+ format + "]";
}

}
