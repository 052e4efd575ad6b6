package at.lcm.x2c.blocktest;

import at.lcm.bu21.general.dtypes.TData;
import at.lcm.bu21.general.dtypes.TNumeric;
import at.lcm.x2c.core.structure.ControlBlock;
import at.lcm.x2c.utils.ControllerDataType;
import at.lcm.x2c.utils.QFormat;

import java.util.HashMap;
import java.util.Set;

/**
 * Inport, mask parameter and outport values of a single test step
 */
class OutportConfig {

    private HashMap<String, TNumeric> inports;
    private HashMap<String, TData> maskParams;
    private HashMap<String, TNumeric> expOutports;
    private HashMap<String, TNumeric> ctrlOutports;
    private HashMap<String, Double> tolerances;
    private HashMap<String, ControllerDataType> outportTypes;
    private HashMap<String, ControllerDataType> inportTypes;
    private HashMap<String, Boolean> passed;

    boolean isFailure;
    boolean isTestFinished;
    long cycles;

    /**
     * setup
     * @param block test block
     * @param impName implementation name
     * @throws Exception could not get datatypes
     */
    OutportConfig(ControlBlock block, String impName) throws Exception {
        // This must run before the port types are read below, so the types recorded here belong to
        // impName.
        block.setUsedImplementation(impName);

        inports = new HashMap<>();
        maskParams = new HashMap<>();
        expOutports = new HashMap<>();
        ctrlOutports = new HashMap<>();
        tolerances = new HashMap<>();
        outportTypes = new HashMap<>();
        inportTypes = new HashMap<>();
        passed = new HashMap<>();

        String[] inportNames = block.getMask().getMaskInportNames();
        for (String inportName : inportNames) {
            inports.put(inportName, null);
            inportTypes.put(inportName, block.getUsedControllerInport(inportName).getDataType());
        }

        String[] maskParamNames = block.getMask().getMaskParameterNames();
        for (String maskParamName : maskParamNames) {
            maskParams.put(maskParamName, null);
        }

        String[] outportNames = block.getMask().getMaskOutportNames();
        for (String outportName : outportNames) {
            expOutports.put(outportName, null);
            ctrlOutports.put(outportName, null);

            outportTypes.put(outportName, block.getUsedControllerOutport(outportName).getDataType());
            // Outports start with a tolerance of 0.0 and a pass flag of false until setTolerances
            // or setOutportsPass overwrite them.
            tolerances.put(outportName, 0.0);
            passed.put(outportName, false);
        }
    }

    /**
     * setup with default impl
     * @param block test block
     * @throws Exception could not get datatypes
     */
    OutportConfig(ControlBlock block) throws Exception {
        this(block, block.getUsedImplName());
    }

    /**
     * setup test by loading test configuration
     * @param inports inport map
     * @param maskParams mask parameters
     * @param expOutports expected outports
     */
    void setTestConfig(HashMap<String, TNumeric> inports, HashMap<String, TData> maskParams, HashMap<String, TNumeric> expOutports) {
        // Inports and mask parameters are replaced before the expected outports are checked, so an
        // exception on line 96 leaves them already changed.
        setInports(inports);
        setMaskParameters(maskParams);

        Set<String> outportNames = expOutports.keySet();
        if(outportNames.equals(this.expOutports.keySet())) {
            for(String outportName : outportNames) {
                this.expOutports.put(outportName, expOutports.get(outportName));
            }
        } else {
            throw new IllegalArgumentException("Invalid expected outport configuration");
        }
    }

    /**
     * tolerances
     * @param tolerances outport name, tolerance
     */
    void setTolerances(HashMap<String, Double> tolerances) {
        Set<String> outportNames = tolerances.keySet();
        // Unlike the inport, mask and expected-outport setters, a mismatched key set is ignored
        // here without an exception. The same holds for setCtrlOutports and setOutportsPass.
        if(outportNames.equals(this.tolerances.keySet())) {
            for(String outportName : outportNames) {
                this.tolerances.put(outportName, tolerances.get(outportName));
            }
        }
    }

    /**
     * setup inports
     * @param inports (name, value) map
     */
    void setInports(HashMap<String, TNumeric> inports) {
        Set<String> inportNames = inports.keySet();
        if(inportNames.equals(this.inports.keySet())) {
            for(String inportName : inportNames) {
                this.inports.put(inportName, inports.get(inportName));
            }
        } else {
            throw new IllegalArgumentException("Invalid inport configuration");
        }
    }

    /**
     * sets mask parameters
     * @param maskParams parameters (name, value) map
     */
    void setMaskParameters(HashMap<String, TData> maskParams) {
        Set<String> maskNames = maskParams.keySet();
        if(maskNames.equals(this.maskParams.keySet())) {
            for (String maskName : maskNames) {
                this.maskParams.put(maskName, maskParams.get(maskName));
            }
        } else {
            throw new IllegalArgumentException("Invalid mask parameter configuration");
        }
    }

    /**
     * set ctrl outport values
     * @param outports outports
     */
    void setCtrlOutports(HashMap<String, TNumeric> outports) {
        Set<String> outportNames = outports.keySet();
        if(outportNames.equals(this.ctrlOutports.keySet())) {
            for(String outportName : outportNames) {
                this.ctrlOutports.put(outportName, outports.get(outportName));
            }
        }
    }

    /**
     * set outports pass
     * @param outportsPass (outportName, pass) map
     */
    void setOutportsPass(HashMap<String, Boolean> outportsPass) {
        Set<String> outportNames = outportsPass.keySet();
        // This compares against ctrlOutports, which has the same keys as passed because both are
        // filled from the outport names in the constructor.
        if(outportNames.equals(this.ctrlOutports.keySet())) {
            for(String outportName : outportNames) {
                this.passed.put(outportName, outportsPass.get(outportName));
            }
        }
    }

    /**
     * @param inportName inport name
     * @return inport value
     */
    TNumeric getInport(String inportName) {
        return inports.get(inportName);
    }

    /**
     * @param outportName name of outport
     * @return value of outport
     * @throws Exception could not get datatypes
     */
    TNumeric getOutport(String outportName) throws Exception {
        // Throws NullPointerException for an unknown outport name.
        ControllerDataType type = outportTypes.get(outportName);
        short bitWidth = type.getBitWidth();
        double value;
        // Integer types hold raw controller values. The value is truncated to long and converted
        // with bitWidth - 1 as the second argument, for example 15 for a 16-bit type. Only element
        // (0,0) is used.
        if (type.isInteger()) {
            value = QFormat.getDecValue(Double.valueOf(ctrlOutports.get(outportName).getReal(0,0)).longValue(), bitWidth - 1, bitWidth, type.isSigned());
        } else {
            value = ctrlOutports.get(outportName).getReal(0,0);
        }

        return new TNumeric(value);
    }

    /**
     * @param outportName name of outport
     * @return expected outport
     */
    TNumeric getExpectedOutport(String outportName) {
        return expOutports.get(outportName);
    }

    /**
     * @param maskParamName name of param
     * @return value of param
     */
    TData getMaskParameter(String maskParamName) {
        return maskParams.get(maskParamName);
    }

    /**
     * @param outportName name of outport
     * @return tolerance of outport
     */
    double getTolerance(String outportName) {
        return tolerances.get(outportName);
    }

    /**
     * did outport pass?
     * @param outportName name of outport
     * @return pass (true) or failed (false)
     */
    boolean hasPassed(String outportName) {
        // Unboxing throws NullPointerException for a name that is not an outport of the block.
        return passed.get(outportName);
    }

    /**
     * inport string for latex report
     * @param inportName name of inport
     * @return latex string
     * @throws Exception could not generate string
     */
    String toCtrlInportString(String inportName) throws Exception {
        ControllerDataType type = inportTypes.get(inportName);
        Number value;
        // This is the inverse of the conversion in getOutport: the decimal inport is turned into
        // its controller integer value for the DSP row.
        if (type.isInteger()) {
            short bitWidth = type.getBitWidth();
            value = QFormat.getQValue(Double.valueOf(inports.get(inportName).getReal(0,0)), bitWidth - 1, bitWidth, type.isSigned());
        } else {
            value = inports.get(inportName).getReal(0,0);
        }

        return Utils.getReportString(value);
    }

    /**
     * inport string for latex report
     * @param inportName name of inport
     * @return latex string
     */
    String toInportString(String inportName) {
        return Utils.getReportString(getInport(inportName));
    }

    /**
     * outport string for latex report
     * @param outportName name of outport
     * @return latex report
     * @throws Exception could not generate string
     */
    String toOutportString(String outportName) throws Exception {
        return Utils.getReportString(getOutport(outportName));
    }

    /**
     * param string for latex report
     * @param maskParamName name of param
     * @return latex string
     */
    String toMaskParameterString(String maskParamName) {
        return Utils.getReportString(getMaskParameter(maskParamName));
    }

    /**
     * expected outport string for latex report
     * @param ctrlOutport name of expected outport
     * @return latex string
     * @throws Exception could not generate string
     */
    String toExpectedCtrlOutportString(String ctrlOutport) throws Exception {
        ControllerDataType type = outportTypes.get(ctrlOutport);
        Number value;
        if (type.isInteger()) {
            short bitWidth = type.getBitWidth();
            value = QFormat.getQValue(Double.valueOf(expOutports.get(ctrlOutport).getReal(0,0)), bitWidth - 1, bitWidth, type.isSigned());
        } else {
            value = expOutports.get(ctrlOutport).getReal(0,0);
        }
        return Utils.getReportString(value);
    }

    /**
     * generates latex report string for given outport
     * @param ctrlOutport name of outport
     * @return latex string
     */
    String toCtrlOutportString(String ctrlOutport) {
        Number value;
        if (outportTypes.get(ctrlOutport).isInteger()) {
            // The raw controller value is printed without conversion. Compare getOutport, which
            // converts it to decimal.
            value = Double.valueOf(ctrlOutports.get(ctrlOutport).getReal(0,0)).longValue();
        } else {
            value = ctrlOutports.get(ctrlOutport).getReal(0,0);
        }
        return Utils.getReportString(value);
    }

    /**
     * tolerance string (decimal and LSB) for latex report
     * @param outport name of outport
     * @return latex string
     * @throws Exception could not generate string
     */
    String toCtrlToleranceString(String outport) throws Exception {
        ControllerDataType type = outportTypes.get(outport);
        short bitWidth = type.getBitWidth();
        // The same tolerance is shown both as a decimal and in LSB of the outport type.
        Number valueQFormat = QFormat.getQValue(Double.valueOf(tolerances.get(outport)), bitWidth - 1, bitWidth, type.isSigned());
        Number valueDouble = tolerances.get(outport);

        // %.4e prints 0.001 as 1.0000e-03, using the default locale's decimal separator.
        return String.format("$\\pm$%.4e", valueDouble) + " ($\\pm$" + Utils.getReportString(valueQFormat) + " LSB)";
    }

    /**
     * generates latex report string for given expected outport
     * @param expOutport name of expected outport
     * @return latex string
     */
    String toExpectedOutportString(String expOutport) {
        return Utils.getReportString(expOutports.get(expOutport));
    }
}
