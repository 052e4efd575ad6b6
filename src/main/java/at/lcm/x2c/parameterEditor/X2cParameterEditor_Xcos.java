/*
 * Xcos-specific editor that moves block data between Xcos and an X2cBlock through the shared
 * X2cManager. One constructor takes an existing block; the others fetch one by component name with
 * a dummy model, or from Xcos exprs strings and a block id. Getters turn the block back into Xcos
 * exprs, into controller parameter lists, and into port names and size vectors. The controller
 * parameters are split into integer scalars, double scalars and double arrays. Every
 * getControlerParameter_* accessor rebuilds the whole parameter set, so convertParameters runs
 * again on each call. Several methods wrap any failure in X2cEnvironmentScilabException.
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

public class X2cParameterEditor_Xcos extends X2cParameterEditor {

    public X2cParameterEditor_Xcos(X2cBlock block) {
        super(block);
        logger.entry(block);
        logger.exit();
    }

    /**
     * Implicitly uses the protected no-arg parent constructor, so the parent's evaluate, static-id
     * and convert steps are not run for a block obtained here.
     */
    public X2cParameterEditor_Xcos(String componentName, double sampletimePreset) throws X2cEnvironmentScilabException  {
        logger.entry(componentName, sampletimePreset);
        try {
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
     * Also bypasses the parent's evaluation steps, and unlike the name-based constructor it lets
     * exceptions from getBlock propagate unwrapped.
     */
    public X2cParameterEditor_Xcos(String[][] exprs, String xcosBlockId, double sampletimePreset) throws Exception {
        logger.entry(Arrays.deepToString(exprs), xcosBlockId, sampletimePreset);
        x2cBlock = x2cManager.getBlock(exprs, xcosBlockId, sampletimePreset);
        logger.exit();
    }

    public String[][] getXcosExprs() throws X2cEnvironmentScilabException {
        logger.entry();
        try {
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

    /**
     * Only parameters that are saveable or flash arrays are kept. Arrays go to the double-array
     * lists whatever their data type; other parameters are sorted by whether their data type is
     * integer. A non-array value that is not a real scalar aborts the whole call with a wrapped
     * exception.
     */
    public X2cXcosControllerParameter getControlerParameter() throws X2cEnvironmentScilabException {
        logger.entry();
        try {
            try {
                // A conversion failure is only logged, so the lists are built from whatever state
                // the conversion left behind.
                x2cBlock.convertParameters();
            } catch (Exception e) {
                logger.catching(e);
            }
            X2cXcosControllerParameter xcp = new X2cXcosControllerParameter();

            // Each branch adds exactly one name and one value, or throws, so every names list
            // stays index-aligned with its values list in the block's order.
            for (String pn : x2cBlock.getUsedControllerParameterNames()) {
                ControllerParameter cp = x2cBlock.getUsedControllerParameter(pn);

                if (!(cp.isSaveable() || cp.isFlashArray())) {
                    // skip parameters that are neither saveable nor flash arrays
                    continue;
                }

                if (cp.isArray()) {
                    xcp.doubleArrayParameter_names.add(cp.getName());

                    TNumeric cpd = cp.getData();
                    xcp.doubleArrayParameter_values.add(cpd);

                } else {
                    if (cp.getDataType().isInteger()) {
                        xcp.integerParameter_names.add(cp.getName());
                        TNumeric cpd = cp.getData();
                        if (!cpd.isScalar() || !cpd.isReal()) {
                            RuntimeException e = new RuntimeException("Controllerparameter is not a real valued scalar");
                            logger.throwing(e);
                            throw e;
                        }
                        // intValue truncates toward zero, e.g. 3.7 becomes 3 and -2.9 becomes -2.
                        xcp.integerParameter_values.add(((Double) cpd.getReal(0, 0)).intValue());
                    } else {
                        xcp.doubleParameter_names.add(cp.getName());
                        TNumeric cpd = cp.getData();
                        // Only real scalars are taken. Anything else throws, and the catch below
                        // wraps the error.
                        if (cpd.isScalar() && cpd.isReal()) {
                            xcp.doubleParameter_values.add((Double) cpd.getReal(0, 0));
                        } else {
                            RuntimeException e = new RuntimeException("Controllerparameter is not a real valued scalar");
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

    public String[] getControlerParameter_IntegerParameter_names() throws X2cEnvironmentScilabException {
        // Names and values come from separate getControlerParameter calls, so they only pair up if
        // the block is not changed between the two calls.
        return logger.exit(getControlerParameter().getIntegerParameter_names());
    }

    /**
     * getControlerParameter already wraps its own failures; this try additionally wraps anything
     * thrown while extracting the int array.
     */
    public int[] getControlerParameter_IntegerParameter_values() throws X2cEnvironmentScilabException {
        try {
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
     * Wraps the flat name list in a one-row 2D array, e.g. {"u","v"} becomes {{"u","v"}}.
     */
    public String[][] getBlockInportNames() {
        logger.entry();
        Mask mask = x2cBlock.getMask();
        String[] names = mask.getMaskInportNames();
        String[][] names2d = new String[][] { names };
        logger.exit(Arrays.deepToString(names2d));
        return names2d;
    }

    public int getBlockInportCount() {
        logger.entry();
        Mask mask = x2cBlock.getMask();
        String[] names = mask.getMaskInportNames();
        return logger.exit(names.length);
    }

    /**
     * Returns one row with a 1 for each inport, e.g. three inports give {{1,1,1}}; only the count
     * of names matters.
     */
    public double[][] getBlockInport_xcosDef() {
        logger.entry();
        Mask mask = x2cBlock.getMask();
        String[] names = mask.getMaskInportNames();

        int dim = names.length;

        double[][] ret = new double[1][];
        ret[0] = new double[dim];

        for (int i=0; i<dim; i++) {
            ret[0][i] = 1;
        }

        logger.exit(Arrays.deepToString(ret));
        return ret;
    }


    public String[][] getBlockOutportNames() {
        logger.entry();
        Mask mask = x2cBlock.getMask();
        String[] names = mask.getMaskOutportNames();
        String[][] names2d = new String[][] { names };
        logger.exit(Arrays.deepToString(names));
        return names2d;
    }

    public int getBlockOutportCount() {
        logger.entry();
        Mask mask = x2cBlock.getMask();
        String[] names = mask.getMaskOutportNames();
        return logger.exit(names.length);
    }

    /**
     * Same one-row vector of ones as for inports, sized by the outport count.
     */
    public double[][] getBlockOutport_xcosDef() {
        logger.entry();
        Mask mask = x2cBlock.getMask();
        String[] names = mask.getMaskOutportNames();

        int dim = names.length;

        double[][] ret = new double[1][];
        ret[0] = new double[dim];

        for (int i=0; i<dim; i++) {
            ret[0][i] = 1;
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

    /**
     * The connection state is looked up in the shared manager by the block's model identification.
     */
    @Override
    public boolean isCommunicatorOnline() {
        String xcosModelIdentification = x2cBlock.getModelIdentification();
        return x2cManager.isCommunicatorConnected(xcosModelIdentification);
    }

    /**
     * Returns the parameter's stored value string, which the choice widget treats as a forced
     * value when it is non-empty.
     */
    public String getParameterValue(String parameterName) throws X2cEnvironmentScilabException {
        logger.entry();
        try {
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
