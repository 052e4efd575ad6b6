/*
 * Holds one test configuration for a block conversion: the mask parameter inputs, the expected and
 * actual controller parameter values, and a pass flag per controller parameter. The constructor
 * fixes the key sets by filling every map with null placeholders, and each setter then accepts
 * only a map with exactly that key set. ConversionTest fills the inputs through setTestConfig,
 * writes results, pass flags and the two package flags during its test run, and reads everything
 * back to build its report.
 */
package at.lcm.x2c.blocktest;

import at.lcm.bu21.general.dtypes.TData;
import at.lcm.bu21.general.dtypes.TNumeric;
import at.lcm.bu21.general.dtypes.TString;
import at.lcm.x2c.core.structure.ControlBlock;
import at.lcm.x2c.core.structure.ControllerParameter;
import at.lcm.x2c.utils.ControllerDataType;

import java.util.HashMap;
import java.util.Set;

/**
 * Data container for block conversion tests
 */
class ConversionConfig {

  private HashMap<String, TData> maskParams;
  private HashMap<String, TNumeric> expCtrlParams;
  private HashMap<String, TNumeric> ctrlParams;
  private HashMap<String, Boolean> passed;
  private HashMap<String, ControllerDataType> ctrlParamTypes;

  /**
   * Set by ConversionTest after this configuration's results are stored; it stays false when the
   * run aborted first, and the report then prints ERROR.
   */
  boolean isTestFinished;
  boolean isFailure;


  ConversionConfig(ControlBlock block) throws Exception {
    this(block, block.getUsedImplName());
  }

  ConversionConfig(ControlBlock block, String impName) throws Exception {

    // Changes the block's selected implementation, which decides which controller parameters are
    // listed below.
    block.setUsedImplementation(impName);

    this.maskParams = new HashMap<String, TData>();
    this.expCtrlParams = new HashMap<String, TNumeric>();
    this.ctrlParams = new HashMap<String, TNumeric>();
    this.passed = new HashMap<String, Boolean>();
    this.ctrlParamTypes = new HashMap<String, ControllerDataType>();

    // Create maps with dummy values

    // Mask parameters
    String[] maskParamNames = block.getMask().getMaskParameterNames();
    for (String maskParamName : maskParamNames) {
      maskParams.put(maskParamName, null);
    }

    // Controller parameters

    // Only get controllerparameters used by selected implementation
    String[] ctrlParamNames = block.getUsedControllerParameterNames();
    for (String ctrlParamName : ctrlParamNames) {
      ControllerParameter ctrlParam = block.getUsedControllerParameter(ctrlParamName);
      // Only saveable or flash-array parameters are tracked, the same filter ConversionTest
      // applies, so its result maps match these key sets.
      if (ctrlParam.isSaveable() || ctrlParam.isFlashArray()) {
        expCtrlParams.put(ctrlParamName, null);
        ctrlParams.put(ctrlParamName, null);
        // Every tracked parameter counts as failed until setPassed overwrites it.
        passed.put(ctrlParamName, Boolean.valueOf(false));
        ctrlParamTypes.put(ctrlParamName,
            block.getUsedControllerParameter(ctrlParamName).getDataType());
      }
    }
  }


  /**
   * Mask values are checked and copied before the controller map is checked, so a bad controller
   * map throws only after the mask values were already replaced.
   */
  void setTestConfig(HashMap<String, TData> maskParams, HashMap<String, TNumeric> expCtrlParams) {
    // test for valid parameter set
    Set<String> maskNames = maskParams.keySet();
    if (maskNames.equals(this.maskParams.keySet())) {
      for (String maskName : maskNames) {
        this.maskParams.put(maskName, maskParams.get(maskName));
      }
    } else {
      throw new IllegalArgumentException("Invalid mask parameter configuration");
    }
    Set<String> ctrlNames = expCtrlParams.keySet();
    if (ctrlNames.equals(this.expCtrlParams.keySet())) {
      for (String ctrlName : ctrlNames) {
        this.expCtrlParams.put(ctrlName, expCtrlParams.get(ctrlName));
      }
    } else {
      throw new IllegalArgumentException("Invalid controller parameter configuration");
    }
  }

  void setResults(HashMap<String, TNumeric> ctrlParams) {
    // test for valid parameter set
    Set<String> ctrlNames = ctrlParams.keySet();
    if (ctrlNames.equals(this.ctrlParams.keySet())) {
      for (String ctrlName : ctrlNames) {
        this.ctrlParams.put(ctrlName, ctrlParams.get(ctrlName));
      }
    } else {
      throw new IllegalArgumentException("Invalid controller parameter result");
    }
  }

  TData getMaskParameter(String maskParamName) {
    return maskParams.get(maskParamName);
  }

  TNumeric getExpectedCtrlParameter(String ctrlParamName) {
    return expCtrlParams.get(ctrlParamName);
  }

  /**
   * The name must be a tracked controller parameter, because the stored Boolean is unboxed.
   */
  boolean hasPassed(String ctrlParamName) {
    return passed.get(ctrlParamName);
  }

  String toCtrlParamString(String ctrlParamName) {
    return Utils.getReportString(ctrlParams.get(ctrlParamName));
  }

  String toExpectedCtrlParamString(String ctrlParamName) {
    return Utils.getReportString(expCtrlParams.get(ctrlParamName));
  }

  void setPassed(HashMap<String, Boolean> ctrlParamPassed) {
    Set<String> ctrlParamNames = ctrlParamPassed.keySet();
    // A map with a different key set is ignored without an error, leaving the earlier flags in
    // place.
    if (ctrlParamNames.equals(ctrlParams.keySet())) {
      for (String ctrlParamName : ctrlParamNames) {
        this.passed.put(ctrlParamName, ctrlParamPassed.get(ctrlParamName));
      }
    }
  }

  String toMaskParamString(String maskParamName) {
    String strReport;
    // A mask value that was never set is null and matches neither type, so it reaches the
    // exception.
    TData data = maskParams.get(maskParamName);
    // Numeric
    if (data instanceof TNumeric) {
      strReport = Utils.getReportString((TNumeric) data);
      // String
    } else if (data instanceof TString) {
      strReport = Utils.getReportString((TString) data);
    } else {
      throw new RuntimeException("Invalid mask parameter data type");
    }
    return strReport;
  }

}
