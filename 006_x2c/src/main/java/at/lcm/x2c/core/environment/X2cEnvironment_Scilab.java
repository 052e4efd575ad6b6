/*
 * Resolves mask parameter expressions against one Scilab session, which the constructor starts and
 * keeps in the scilab field for both evaluateExpression overloads. The typed overload treats the
 * expression as a workspace variable name and converts a ScilabDouble into a TNumeric or a
 * ScilabString into a TString that must match a combo box item. Names not found in the workspace,
 * and unsupported value types, go to a NotImplementedException handler that parses the expression
 * text itself. Most failures end up in the result's errorMessage. evaluateExpressionDirect and
 * reset only log.
 */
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

public class X2cEnvironment_Scilab extends X2cEnvironment {
	protected Scilab scilab = null;

	/**
	 * constructor
	 * @throws X2cEnvironmentRuntimeException
	 */
	protected X2cEnvironment_Scilab() throws X2cEnvironmentRuntimeException {
		try {
			// The session is created once per environment. An initialization failure is wrapped in
			// X2cEnvironmentRuntimeException, so a constructed instance always holds a session.
			scilab = new Scilab(true);
		} catch (JavasciException.InitializationException e) {
			logger.catching(e);
			throw (X2cEnvironmentRuntimeException) logger.throwing(new X2cEnvironmentRuntimeException(e));
		}
	}

	@Override
	@Deprecated
	public ExpressionEvaluationResult evaluateExpression(String expression) {
		// Only existing variable names are resolved, and only a real 1x1 double succeeds. For
		// example, K = 2.5 gives TNumeric(2.5), while a 1x3 vector or a complex scalar gives "Type
		// not implemented".
		logger.entry(new Object[] { expression });
		ExpressionEvaluationResult result = new ExpressionEvaluationResult();
		result.expression = expression;

		// check expression string
		if (expression == null || expression.isEmpty()) {
			result.errorMessage = "expression is empty";
		} else {
			try {
				// check for known variable
				if (scilab.isExistingVariable(expression)) {
					ScilabTypeEnum svt = scilab.getVariableType(expression);
					logger.debug(svt);
					ScilabType variable = scilab.get(expression);

					if (variable instanceof ScilabDouble) {
						ScilabDouble scilabDouble = (ScilabDouble) variable;

						// An empty matrix has height 0, so it fails this test and falls to the
						// "Type not implemented" branch.
						if (scilabDouble.isReal() && scilabDouble.getHeight() == 1 && scilabDouble.getWidth() == 1) {
							try {
								result.value = new TNumeric(scilabDouble.getRealPart()[0][0]);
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
					// unknown variable
					result.errorMessage = "Variable not found: >" + expression + "<";
				}
			} catch (JavasciException e) {
				result.errorMessage = e.getLocalizedMessage();
			}
		}
		return logger.exit(result);
	}

	@Override
	public ExpressionEvaluationResult evaluateExpression(String expression, MaskDataType maskParameterDataType)
			throws Exception {
		logger.entry(new Object[] { expression });
		// The result carries the mask data type, and every outcome below is written into this
		// object.
		ExpressionEvaluationResult result = new ExpressionEvaluationResult(maskParameterDataType);
		result.expression = expression;

		try {
			// This local is reused for each error that is raised within this method and handled by
			// the outermost catch.
			X2cEnvironmentException e;
			// check expression string
			if (expression == null || expression.isEmpty()) {
				e = new X2cEnvironmentException("expression is empty");
				logger.warn(e.getMessage());
				throw (X2cEnvironmentException) logger.throwing(e);
			} else {
				try {
					// Only a bare variable name is found here. An expression such as "2*K" is not
					// a variable, so it takes the else branch and the text fallback.
					if (scilab.isExistingVariable(expression)) {
						logger.debug("fetch variable: >" + expression + "<");
						ScilabTypeEnum variableType = scilab.getVariableType(expression);
						ScilabType scilabValue = scilab.get(expression);
						logger.debug("{} :: {}  :: {}", variableType, scilabValue, maskParameterDataType
								.getMaskDataTypeName());

						if (maskParameterDataType instanceof MaskDouble) {
							if (scilabValue instanceof ScilabDouble) {
								ScilabDouble scilabDouble = (ScilabDouble) scilabValue;

								// Any real shape other than a scalar is passed as the whole
								// real-part matrix, including empty values. Complex values are rejected.
								if (!scilabDouble.isEmpty() && scilabDouble.isReal() && scilabDouble.getHeight() == 1
										&& scilabDouble.getWidth() == 1) {

									// A scalar is stored as a single number rather than as a 1x1
									// matrix.
									result.value = new TNumeric(scilabDouble.getRealPart()[0][0]);
									result.success = true;
								} else if (!scilabDouble.isReal()) {
									e = new X2cEnvironmentException("complex values are not supported: >" + expression
											+ "<");
									logger.warn(e.getMessage());
									throw (X2cEnvironmentException) logger.throwing(e);
								} else {
									// A real non-scalar is stored as the full double[][]; for
									// example, a 2x3 matrix keeps both rows.
									result.value = new TNumeric(scilabDouble.getRealPart());
									result.success = true;
								}
							} else {
								// This is caught by the NotImplementedException handler below,
								// which then tries to parse the expression text as a number.
								throw (NotImplementedException) logger.throwing(new NotImplementedException(
										maskParameterDataType.toString()));
							}
						} else if (maskParameterDataType instanceof MaskComboBox) {
							MaskComboBox maskComboBox = (MaskComboBox) maskParameterDataType;
							if (!(scilabValue instanceof ScilabString)) {
								NotImplementedException ex = new NotImplementedException(maskParameterDataType
										.toString());
								logger.throwing(ex);
								throw ex;
							} else {
								ScilabString y = (ScilabString) scilabValue;
								// only the first string is used
								String v = y.getData()[0][0];
								ArrayList<String> items = new ArrayList<String>();
								Collections.addAll(items, maskComboBox.getItemNames());

								// Items are matched with String.equals, so case and spacing must
								// be exact.
								if (items.contains(v)) {
									result.value = new TString(v);
									result.success = true;
								} else {
									e = new X2cEnvironmentException(
											"result of expression evaluation is not a valid item: >" + v + "< is not in "
													+ items);
									logger.warn(e.getMessage());
									logger.throwing(e);
									throw e;
								}
							}
						} else {
							NotImplementedException ex = new NotImplementedException(maskParameterDataType.toString());
							logger.throwing(ex);
							throw ex;
						}

					} else { // unknown variable
						// The assignment text is built only for the debug log. This branch always
						// throws, which hands control to the text fallback in the
						// NotImplementedException handler.
						final String tempScilabVarName = "X2C_JAVA_ACCESS";
						final String expressionFull = tempScilabVarName + " = " + expression + ";";
						logger.debug("evaluation expression: >" + expressionFull + "<");

						// expression evaluation is not supported by scilab, handled by the workaround below
						logger.info("BUG in SCILAB: not working in current version: expression evaluation not working");

						throw new NotImplementedException("Scilab sucks");
					}
				} catch (JavasciException ex) {
					// Scilab access errors are rethrown as X2cEnvironmentException, which the
					// outermost catch turns into errorMessage.
					e = new X2cEnvironmentException(ex);
					logger.warn(e.getMessage());
					throw (X2cEnvironmentException) logger.throwing(e);
				} catch (NotImplementedException ex) {
					logger.info("BUG in SCILAB: try to work around");

					X2cEnvironmentException eex;
					if (maskParameterDataType instanceof MaskDouble) {
						// work around
						try {
							// The expression is parsed as a numeric literal. "3.5" succeeds,
							// whereas "2*K" raises NumberFormatException and becomes an
							// "expression is not a valid" error.
							result.value = new TNumeric(expression);
							result.success = true;
						} catch (NumberFormatException nfe) {
							eex = new X2cEnvironmentException("expression is not a valid: >" + expression + "<");
							logger.warn(eex.getMessage());
							throw (X2cEnvironmentException) logger.throwing(eex);
						}
					} else if (maskParameterDataType instanceof MaskComboBox) {
						MaskComboBox maskComboBox = (MaskComboBox) maskParameterDataType;

						// workaround (1 string is expected)
						String v = expression;
						v = v.trim();

						// The text must be wrapped in matching single or double quotes. For
						// example, "  'PWM' " trims to "'PWM'" and then becomes "PWM". A lone
						// quote or mixed quotes such as 'a" are rejected, and the length check
						// stops a one-character "'" from passing.
						if (v.length() >= 2 && v.startsWith("'") && v.endsWith("'")) {
							v = v.substring(1, v.length() - 1);
						} else if (v.length() >= 2 && v.startsWith("\"") && v.endsWith("\"")) {
							v = v.substring(1, v.length() - 1);
						} else {
							eex = new X2cEnvironmentException("Scilab BUG workaround: expression is not a string >" + v
									+ "<");
							logger.warn(eex.getMessage());
							throw (X2cEnvironmentException) logger.throwing(eex);
						}

						ArrayList<String> items = new ArrayList<String>();
						Collections.addAll(items, maskComboBox.getItemNames());

						if (items.contains(v)) {
							result.value = new TString(v);
							result.success = true;
						} else {
							eex = new X2cEnvironmentException("result of expression evaluation is not a valid item: >"
									+ v + "< is not in " + items);
							logger.warn(eex.getMessage());
							logger.throwing(eex);
							throw eex;
						}
					} else {
						// Mask types other than double and combo box have no text fallback, so the
						// exception is raised again from inside this handler.
						NotImplementedException ee = new NotImplementedException(maskParameterDataType.toString());
						logger.throwing(ee);
						throw ee;
					}
				}
			}
		} catch (X2cEnvironmentException e) {
			// Every X2cEnvironmentException raised above ends here. The partly filled result is
			// returned, and success is set nowhere on this path.
			result.errorMessage = e.getMessage();
		}

		return logger.exit(result);
	}

	@Override
	public void evaluateExpressionDirect(String expression) {
		// No evaluation happens here. The call only records entry and exit in the log.
		logger.entry();
		logger.debug("skiped FIXME");
		logger.exit();
	}

	@Override
	public void reset() {
		// No state is cleared, and the Scilab session and its variables stay as they are.
		logger.entry();
		logger.debug("skiped");
		logger.exit();

	}
}
