/*
 * Wraps one X2C block so Scilab's Xcos interface can read and edit it. Each constructor obtains
 * the block from the shared x2cManager, either as given, with a dummy model for a component name,
 * or rebuilt from an Xcos exprs matrix and block id. The getters then turn the block and its mask
 * into arrays Scilab can take: exprs, controller parameters sorted into integer, double and
 * double-array groups, and port names, counts and definitions. Most of them catch any exception
 * and rethrow it wrapped in X2cEnvironmentScilabException, so Scilab sees a single error type.
 */
package at.lcm.x2c.parameterEditor;

import at.lcm.bu21.general.dtypes.TNumeric;
import at.lcm.x2c.core.X2cBlock;
import at.lcm.x2c.core.X2cBlockParameterSimple;
import at.lcm.x2c.core.environment.X2cEnvironmentScilabException;
import at.lcm.x2c.core.structure.ControllerParameter;
import at.lcm.x2c.core.structure.Mask;
import at.lcm.x2c.core.structure.VisualizationScilabXcos;
import at.lcm.x2c.scilab.xcos.xcosAdapter.XcosExprs;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * This class is the public interface of the X2cParameterEditor_Xcos for the Scilab-Xcos interface.
 */
public class X2cParameterEditor_Xcos extends X2cParameterEditor {

	/**
	 * Creates the editor for an existing block.
	 * 
	 * @param block
	 */
	public X2cParameterEditor_Xcos(X2cBlock block) {
		super(block);
		logger.entry(block);
		logger.exit();
	}

	/**
	 * Creates a block with a dummy model to display its parameters.
	 * 
	 * @param componentName
	 * @param sampletimePreset sampletime to be used for the new block
	 * 
	 * @throws X2cEnvironmentScilabException
	 */
	public X2cParameterEditor_Xcos(String componentName, double sampletimePreset) throws X2cEnvironmentScilabException {
		logger.entry(componentName, sampletimePreset);

		try {
			// The block gets a dummy model preset to the given sample time, and any failure while
			// creating it reaches the caller wrapped.
			x2cBlock = x2cManager.getBlockWithDummyModel(componentName, sampletimePreset);
			logger.exit();
		} catch (Exception e) {
			logger.catching(e);
			X2cEnvironmentScilabException xe = new X2cEnvironmentScilabException(e);
			logger.throwing(xe);
			throw xe;
		}
	}

	/**
	 * Rebuilds the block from the exprs matrix Xcos stored for the block id; unlike the other
	 * constructors, exceptions here propagate unwrapped.
	 */
	public X2cParameterEditor_Xcos(String[][] exprs, String xcosBlockId, double sampletimePreset) throws Exception {
		logger.entry(Arrays.deepToString(exprs), xcosBlockId, sampletimePreset);

		x2cBlock = x2cManager.getBlock(exprs, xcosBlockId, sampletimePreset);

		logger.exit();
	}

	public String[][] getXcosExprs() throws X2cEnvironmentScilabException {
		logger.entry();

		try {
			// XcosExprs reads the current block state, so the result reflects every parameter
			// change made through the editor so far.
			XcosExprs exprs = new XcosExprs(x2cBlock);
			String[][] exprs_str = exprs.getExprs();
			logger.exit(Arrays.deepToString(exprs_str));
			return exprs_str;
		} catch (Exception e) {
			logger.catching(e);
			X2cEnvironmentScilabException xe = new X2cEnvironmentScilabException(e);
			logger.throwing(xe);
			throw xe;
		}
	}

	public X2cXcosControllerParameter getControlerParameter() throws X2cEnvironmentScilabException {
		logger.entry();

		try {
			try {
				// A conversion failure is only logged, so the parameters are still collected from
				// whatever data the block holds.
				x2cBlock.convertParameters();
			} catch (Exception e) {
				logger.catching(e);
			}

			X2cXcosControllerParameter xcp = new X2cXcosControllerParameter();

			// Non-saveable parameters are skipped, and the checks run in a fixed order: array,
			// then integer data type, then double. An integer-typed array therefore lands in the
			// double-array group.
			for (String pn : x2cBlock.getUsedControllerParameterNames()) {
				ControllerParameter cp = x2cBlock.getUsedControllerParameter(pn);

				if (cp.isSaveable()) {

					if (cp.isArray()) {
						xcp.doubleArrayParameter_names.add(cp.getName());
						TNumeric cpd = cp.getData();
						xcp.doubleArrayParameter_values.add(cpd);
					} else

					if (cp.getDataType().isInteger()) {
						xcp.integerParameter_names.add(cp.getName());
						TNumeric cpd = cp.getData();
						// Any integer parameter that is not a real scalar aborts the whole
						// collection; the outer catch wraps the error.
						if (!cpd.isScalar() || !cpd.isReal()) {
							RuntimeException e = new RuntimeException(
									"Controllerparameter is not a real valued scalar");
							logger.throwing(e);
							throw e;
						}
						// Converting through Double.intValue truncates toward zero (2.9 gives 2,
						// -2.9 gives -2), and values beyond the int range saturate at
						// Integer.MAX_VALUE or MIN_VALUE.
						xcp.integerParameter_values.add(new Integer(new Double(cpd.getReal(0, 0)).intValue()));
					} else {
						// Only real scalars are taken. Anything else throws, and the catch below
						// wraps the error.
						xcp.doubleParameter_names.add(cp.getName());
						TNumeric cpd = cp.getData();
						if (cpd.isScalar() && cpd.isReal()) {
							xcp.doubleParameter_values.add(new Double(cpd.getReal(0, 0)));
						} else {
							RuntimeException e = new RuntimeException(
									"Controllerparameter is not a real valued scalar");
							logger.throwing(e);
							throw e;
						}
					}
				}
			}

			return logger.exit(xcp);
		} catch (Exception e) {
			logger.catching(e);
			X2cEnvironmentScilabException xe = new X2cEnvironmentScilabException(e);
			logger.throwing(xe);
			throw xe;
		}
	}

	/**
	 * Each of these getters rebuilds the whole result, conversion included, through
	 * getControlerParameter. Names and values come from separate calls, so they line up index by
	 * index only if the block yields the same parameters in the same order every time.
	 */
	public String[] getControlerParameter_IntegerParameter_names() throws X2cEnvironmentScilabException {
		return logger.exit(getControlerParameter().getIntegerParameter_names());
	}

	public int[] getControlerParameter_IntegerParameter_values() throws X2cEnvironmentScilabException {
		try {
			// Any exception is wrapped once more here, so an X2cEnvironmentScilabException from
			// getControlerParameter arrives nested inside a second one.
			int[] r = getControlerParameter().getIntegerParameter_values();
			logger.exit(Arrays.toString(r));
			return r;
		} catch (Exception e) {
			logger.catching(e);
			X2cEnvironmentScilabException xe = new X2cEnvironmentScilabException(e);
			logger.throwing(xe);
			throw xe;
		}
	}

	public String[] getControlerParameter_DoubleParameter_names() throws X2cEnvironmentScilabException {
		return logger.exit(getControlerParameter().getDoubleParameter_names());
	}

	public double[] getControlerParameter_DoubleParameter_values() throws X2cEnvironmentScilabException {
		try {
			double[] r = getControlerParameter().getDoubleParameter_values();
			logger.exit(Arrays.toString(r));
			return r;
		} catch (Exception e) {
			logger.catching(e);
			X2cEnvironmentScilabException xe = new X2cEnvironmentScilabException(e);
			logger.throwing(xe);
			throw xe;
		}
	}

	public String[] getControlerParameter_DoubleArrayParameter_names() throws X2cEnvironmentScilabException {
		return logger.exit(getControlerParameter().getDoubleArrayParameter_names());
	}

	public ArrayList<double[][]> getControlerParameter_DoubleArrayParameter_values() throws X2cEnvironmentScilabException {
		try {
			ArrayList<double[][]> r = getControlerParameter().getDoubleArrayParameter_values();
			return logger.exit(r);
		} catch (Exception e) {
			logger.catching(e);
			throw logger.throwing(new X2cEnvironmentScilabException(e));
		}
	}

	public String getUsedImplementationName() {
		String impl = x2cBlock.getUsedImplementationName();
		return impl;
	}

	/**
	 * Scilab expects a 2D String[][]
	 * 
	 * @return
	 */
	public String[][] getBlockInportNames() {
		logger.entry();
		Mask mask = x2cBlock.getMask();
		String[] names = mask.getMaskInportNames();
		// The 1-D names become a single row, e.g. {"u","y"} becomes {{"u","y"}}, a 1×2 matrix.
		String[][] names2d = { names };
		logger.exit(Arrays.deepToString(names2d));
		return names2d;
	}

	/**
	 * Help-function for Scilab to evaluate the number of input-ports.
	 * 
	 * @return
	 */
	public int getBlockInportCount() {
		logger.entry();
		Mask mask = x2cBlock.getMask();
		String[] names = mask.getMaskInportNames();
		return logger.exit(names.length);
	}

	/**
	 * Builds a 1×n row of 1.0 with one entry per inport, e.g. three inports give {{1.0,1.0,1.0}};
	 * with no inports the row is empty.
	 */
	public double[][] getBlockInport_xcosDef() {
		logger.entry();
		Mask mask = x2cBlock.getMask();
		String[] names = mask.getMaskInportNames();
		int dim = names.length;
		double[][] ret = new double[1][];
		ret[0] = new double[dim];
		for (int i = 0; i < dim; i++) {
			ret[0][i] = 1.0;
		}
		logger.exit(Arrays.deepToString(ret));
		return ret;
	}

	/**
	 * Scilab expects a 2D String[][]
	 * 
	 * @return
	 */
	public String[][] getBlockOutportNames() {
		logger.entry();
		Mask mask = x2cBlock.getMask();
		String[] names = mask.getMaskOutportNames();
		// Same single-row wrapping as for the inport names.
		String[][] names2d = { names };
		logger.exit(Arrays.deepToString(names));
		return names2d;
	}

	/**
	 * Help-function for Scilab to evaluate the number of output-ports.
	 * 
	 * @return
	 */
	public int getBlockOutportCount() {
		logger.entry();
		Mask mask = x2cBlock.getMask();
		String[] names = mask.getMaskOutportNames();
		return logger.exit(names.length);
	}

	/**
	 * Same 1×n row of 1.0 as the inport definition, one entry per outport.
	 */
	public double[][] getBlockOutport_xcosDef() {
		logger.entry();
		Mask mask = x2cBlock.getMask();
		String[] names = mask.getMaskOutportNames();
		int dim = names.length;
		double[][] ret = new double[1][];
		ret[0] = new double[dim];
		for (int i = 0; i < dim; i++) {
			ret[0][i] = 1.0;
		}
		logger.exit(Arrays.deepToString(ret));
		return ret;
	}

	public VisualizationScilabXcos getVisualization() throws Exception {
		logger.entry();
		Mask mask = x2cBlock.getMask();
		VisualizationScilabXcos vis = mask.getVisualizationScilabXcos();
		return logger.exit(vis);
	}

	public boolean isBlockPartOfModel() {
		return x2cBlock.isPartOfModel();
	}

	@Override
	public boolean isCommunicatorOnline() {
		// The online state is looked up through the model identification of this block, so blocks
		// of different Xcos models can differ.
		String xcosModelIdentification = x2cBlock.getModelIdentification();
		return x2cManager.isCommunicatorConnected(xcosModelIdentification);
	}

	public String getParameterValue(String parameterName) throws X2cEnvironmentScilabException {
		logger.entry();
		try {
			// This returns the block parameter's value, which the choice widget uses to hold a
			// forced selection and sets to null when only the expression applies. Failures in the
			// lookup or the read are wrapped.
			X2cBlockParameterSimple param = x2cBlock.getBlockParameter(parameterName);
			return logger.exit(param.getValue());
		} catch (Exception e) {
			logger.catching(e);
			X2cEnvironmentScilabException xe = new X2cEnvironmentScilabException(e);
			logger.throwing(xe);
			throw xe;
		}
	}
}
