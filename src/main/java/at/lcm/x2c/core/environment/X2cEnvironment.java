package at.lcm.x2c.core.environment;

import at.lcm.x2c.core.NotImplementedException;
import at.lcm.x2c.core.structure.MaskDataType;

import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * provides access to the compiling environment
 *
 * to get access call {@link X2cEnvironment#getInstance()} <br>
 *
 * designed as a singleton, so that in an scilab running environment the scilab
 * object is only initialised once.
 *
 *
 */
public class X2cEnvironment {
	protected static final Logger logger = LogManager.getLogger();

	private static X2cEnvironment singletonInstance = null;

	public static X2cEnvironment getInstance() throws X2cEnvironmentRuntimeException {
		logger.entry();
		// Lazy and unsynchronised: concurrent first calls may each create an instance, and the
		// last one stored wins.
		if (singletonInstance == null) {

			// test existence of $SCI to check if running in an scilab
			// environment
			Map<String, String> env = System.getenv();
			logger.debug(env.keySet().toString());
			if (env.containsKey("SCI")) {
				// Attention: will fail if not running "inside" scilab
				singletonInstance = new X2cEnvironment_Scilab();
			} else {
				// Without SCI the plain base class is stored. Every evaluation method on it throws
				// NotImplementedException, so the caller only notices on first use.
				singletonInstance = new X2cEnvironment();
				logger.error("Environment not recognized");

			}
		}
		return logger.exit(singletonInstance);
	}

	/**
	 * <b>TESTING ONLY</b> <br>
	 * replaces the built in instance to allow testing of parts
	 *
	 * @param environment
	 */
	public static void setInstance_TestingOnly(X2cEnvironment environment) {
		logger.entry(environment);
		logger.warn("replacine Singleton instance");
		// Null is accepted too; the next getInstance then detects the environment again.
		singletonInstance = environment;
		logger.exit();
	}

	/**
	 * Protected so that only getInstance and subclasses create instances.
	 */
	protected X2cEnvironment() {
	}

	/**
	 * not implemented in the base environment
	 *
	 * @param expression
	 * @return ExpressionEvaluationResult
	 */
	public ExpressionEvaluationResult evaluateExpression(String expression) {
		throw new NotImplementedException();
	}

	public ExpressionEvaluationResult evaluateExpression(String expression, MaskDataType maskParameterDataType)
			throws Exception {
		throw new NotImplementedException();
	}

	@Override
	public String toString() {
		return this.getClass().getName();
	}

	public void evaluateExpressionDirect(String expression) {
		throw new NotImplementedException();
	}

	public void reset() {
		throw new NotImplementedException();
	}
}
