package at.lcm.x2c.core.environment;

import at.lcm.bu21.general.dtypes.TDataException;
import at.lcm.bu21.general.dtypes.TNumeric;
import at.lcm.bu21.general.dtypes.TString;
import at.lcm.x2c.core.NotImplementedException;
import at.lcm.x2c.core.structure.MaskComboBox;
import at.lcm.x2c.core.structure.MaskDataType;
import at.lcm.x2c.core.structure.MaskDouble;

import java.util.ArrayList;
import java.util.Collections;

import org.scilab.modules.javasci.JavasciException;
import org.scilab.modules.javasci.Scilab;
import org.scilab.modules.types.ScilabDouble;
import org.scilab.modules.types.ScilabString;
import org.scilab.modules.types.ScilabType;
import org.scilab.modules.types.ScilabTypeEnum;

/**
 * provides access a scilab environment
 *
 */
public class X2cEnvironment_Scilab extends X2cEnvironment {
	protected Scilab scilab = null;

	/**
	 * An initialisation failure is rethrown unchecked, so creation inside getInstance needs no
	 * checked handling.
	 */
	protected
	X2cEnvironment_Scilab() throws X2cEnvironmentRuntimeException {
		try {
			// new instance
			scilab = new Scilab(true);
		} catch (JavasciException.InitializationException e) {
			logger.catching(e);
			throw logger.throwing(new X2cEnvironmentRuntimeException(e));
		}
	}

	/**
	 *
	 * @param expression
	 * @return ExpressionEvaluationResult
	 * @deprecated use {@link X2cEnvironment_Scilab#evaluateExpression(String, MaskDataType)}
	 */
	@Override
	@Deprecated
	public ExpressionEvaluationResult evaluateExpression(String expression) {
		logger.entry(expression);

		// JavasciException and unsupported shapes never throw here; they only set errorMessage and
		// leave success false.
		ExpressionEvaluationResult result = new ExpressionEvaluationResult();
		result.expression = expression;

		// check
		if (expression == null || expression.isEmpty()) {
			result.errorMessage = "expression is empty";
		} else {
			// try to fetch the variable that is evaluated
			try {
				if (scilab.isExistingVariable(expression)) {
					ScilabTypeEnum svt = scilab.getVariableType(expression);
					logger.debug(svt);
					ScilabType scilabValue = scilab.get(expression);
					if (scilabValue instanceof ScilabDouble) {
						ScilabDouble v = (ScilabDouble) scilabValue;
						// Only a real 1x1 value is accepted; a 1x3 matrix or a complex scalar
						// gives "Type not implemented".
						if (v.isReal() && v.getHeight() == 1 && v.getWidth() == 1) {
							// try to create TData
							try {
								result.value = new TNumeric(v.getRealPart()[0][0]);
								result.success = true;
							} catch (TDataException e) {
								logger.catching(e);
								result.errorMessage = e.getLocalizedMessage();
								result.success = false;
							}
						} else {
							result.errorMessage = "Type not implemented";
						}
					} else {
						result.errorMessage = "Type not implemented";
					}
				} else {
					// variable name not found in java/scilab context
					result.errorMessage = "Variable not found: >" + expression + "<";
				}
			} catch (JavasciException e) {
				// => errorMessage
				result.errorMessage = e.getLocalizedMessage();
			}

		}
		return logger.exit(result);
	}

	/**
	 * "evaluates" an expression within in the environment. Only existing
	 * variables are fetched from scilab; otherwise the expression itself is
	 * parsed as a workaround for a scilab bug.
	 *
	 * @param expression
	 * @param maskParameterDataType
	 * @return ExpressionEvaluationResult
	 */
	@Override
	public ExpressionEvaluationResult evaluateExpression(String expression, MaskDataType maskParameterDataType)
			throws Exception {
		logger.entry(expression);

		// X2cEnvironmentException always ends in errorMessage, while NotImplementedException for
		// an unsupported mask type escapes to the caller. A null maskParameterDataType causes a
		// NullPointerException for any non-empty expression.
		ExpressionEvaluationResult result = new ExpressionEvaluationResult(maskParameterDataType);
		result.expression = expression;

		try {

			// some checks
			if (expression == null || expression.isEmpty()) {
				// Thrown only to be caught by the outermost handler, which turns it into
				// errorMessage.
				X2cEnvironmentException e = new X2cEnvironmentException("expression is empty");
				logger.warn(e.getMessage());
				logger.throwing(e);
				throw e;
			}

			try {
				// try to fetch the variable that is evaluated
				if (!scilab.isExistingVariable(expression)) {
					// variable does not exist => evaluation would be needed

					String temp_scilab_var_name = "X2C_JAVA_ACCESS";// something
																	// not
																	// hopefully
																	// used by
																	// scilab ;)
					String expressionFull = temp_scilab_var_name + " = " + expression + ";";

					logger.debug("evaluation expression: >" + expressionFull + "<");

					logger.info("BUG in SCILAB: not working in current version: expression evaluation not working");
					// Thrown on purpose: the NotImplementedException handler below then treats the
					// expression text itself as the value. expressionFull is only logged.
					throw new NotImplementedException("Scilab sucks");

				}

				// the variable exists => get the value
				logger.debug("fetch variable: >" + expression + "<");
				ScilabTypeEnum svtT = scilab.getVariableType(expression);
				ScilabType svt = scilab.get(expression);
				logger.debug("{} :: {}  :: {}", svtT, svt, maskParameterDataType.getMaskDataTypeName());

				// A NotImplementedException thrown in this block is also caught by the handler
				// below. So a variable of the wrong Scilab type falls back to parsing the
				// expression text, which here is the variable name.
				if (maskParameterDataType instanceof MaskDouble) {
					if (svt instanceof ScilabDouble) {
						// parse real value
						ScilabDouble svt_ = (ScilabDouble) svt;
						// An empty Scilab value ([]) is accepted as an empty matrix, not rejected.
						if (svt_.isEmpty()) {
							// scilab empty variable, means an empty set => []
							// : empty set
							result.value = new TNumeric(svt_.getRealPart());
							result.success = true;
						} else if (svt_.isReal()) {
							// real double

							if (svt_.getHeight() == 1 && svt_.getWidth() == 1) {
								// a scalar: return a simple TNumeric(simple
								// value)
								result.value = new TNumeric(svt_.getRealPart()[0][0]);
								result.success = true;
							} else {
								// vector or matrix => [ [X] [X]; [Y] [Y] ]
								result.value = new TNumeric(svt_.getRealPart());
								result.success = true;
							}
						} else {
							// complex values are not supported
							X2cEnvironmentException e = new X2cEnvironmentException(
									"complex values are not supported: >" + expression + "<");
							logger.warn(e.getMessage());
							throw logger.throwing(e);
						}
					} else {
						throw logger.throwing(new NotImplementedException(maskParameterDataType.toString()));
					}
				} else if (maskParameterDataType instanceof MaskComboBox) {
					// check Pre Condition: MaskComboBox
					MaskComboBox maskParameterDataType_ = (MaskComboBox) maskParameterDataType;
					// check for correct java data type
					if (svt instanceof ScilabString) {
						ScilabString svt_ = (ScilabString) svt;
						// Only the top-left entry of a string matrix is checked and used.
						String v = svt_.getData()[0][0];
						// check if v is a in the list of items
						ArrayList<String> items = new ArrayList<String>();
						// Item names are compared with equals, so the match is exact and
						// case-sensitive.
						Collections.addAll(items, maskParameterDataType_.getItemNames());
						if (items.contains(v)) {
							result.value = new TString(v);
							result.success = true;
						} else {
							X2cEnvironmentException e = new X2cEnvironmentException(
									"result of expression evaluation is not a valid item: >" + v + "< is not in " + items);
							logger.warn(e.getMessage());
							logger.throwing(e);
							throw e;
						}
					} else {
						NotImplementedException e = new NotImplementedException(maskParameterDataType.toString());
						logger.throwing(e);
						throw e;
					}
				} else {
					NotImplementedException e = new NotImplementedException(maskParameterDataType.toString());
					logger.throwing(e);
					throw e;
				}

			} catch (JavasciException e) {
				// => errorMessage
				X2cEnvironmentException e2 = new X2cEnvironmentException(e);
				logger.warn(e2.getMessage());
				throw logger.throwing(e2);
			} catch (NotImplementedException notImplemented) {
				// workaround: parse the expression itself
				logger.info("BUG in SCILAB: try to work around");

				if (maskParameterDataType instanceof MaskDouble) {
					try {
						// Only NumberFormatException is mapped to errorMessage; any other
						// exception from TNumeric propagates to the caller.
						result.value = new TNumeric(expression);
						result.success = true;
					} catch (NumberFormatException e1) {
						X2cEnvironmentException e = new X2cEnvironmentException(
								"expression is not a valid: >" + expression + "<");
						logger.warn(e.getMessage());
						throw logger.throwing(e);
					}
				} else if (maskParameterDataType instanceof MaskComboBox) {
					// check Pre Condition: MaskComboBox
					MaskComboBox maskParameterDataType_ = (MaskComboBox) maskParameterDataType;

					String v = expression;
					// remove " or ' string delimiters
					v = v.trim();
					// Quotes must be the same at both ends: 'on' and "on" both give on, while 'on"
					// is rejected. Trimming happens before the quotes are removed, so ' on' keeps
					// its space and must match an item exactly.
					if (v.length() >= 2 && v.startsWith("'") && v.endsWith("'")) {
						v = v.substring(1, v.length() - 1);
					} else if (v.length() >= 2 && v.startsWith("\"") && v.endsWith("\"")) {
						v = v.substring(1, v.length() - 1);
					} else {
						X2cEnvironmentException e = new X2cEnvironmentException(
								"Scilab BUG workaround: expression is not a string >" + v + "<");
						logger.warn(e.getMessage());
						throw logger.throwing(e);
					}

					// check if v is a in the list of items
					ArrayList<String> items = new ArrayList<String>();
					Collections.addAll(items, maskParameterDataType_.getItemNames());
					if (items.contains(v)) {
						result.value = new TString(v);
						result.success = true;
					} else {
						X2cEnvironmentException e = new X2cEnvironmentException(
								"result of expression evaluation is not a valid item: >" + v + "< is not in " + items);
						logger.warn(e.getMessage());
						logger.throwing(e);
						throw e;
					}

				} else {
					// An unsupported mask type escapes as NotImplementedException instead of being
					// reported through errorMessage.
					NotImplementedException e2 = new NotImplementedException(maskParameterDataType.toString());
					logger.throwing(e2);
					throw e2;
				}
			}
		} catch (X2cEnvironmentException e) {
			// Only X2cEnvironmentException lands here; success stays false and value stays null.
			result.errorMessage = e.getMessage();
		}

		return logger.exit(result);
	}

	/**
	 * Only logs; unlike the base class it does not throw.
	 */
	@Override
	public void evaluateExpressionDirect(String expression) {
		logger.entry();

		logger.debug("skiped FIXME");

		logger.exit();

	}

	/**
	 * Only logs; unlike the base class it does not throw, and the Scilab session is left
	 * unchanged.
	 */
	@Override
	public void reset() {
		logger.entry();

		logger.debug("skiped");

		logger.exit();

	}

}
