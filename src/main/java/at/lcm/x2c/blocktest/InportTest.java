package at.lcm.x2c.blocktest;

import at.lcm.bu21.general.dtypes.TData;
import at.lcm.bu21.general.dtypes.TNumeric;
import at.lcm.x2c.communication.protocol.Protocol;

import java.util.HashMap;
import java.util.Set;

/**
 * Inport test for blocks
 */
public class InportTest extends OutportTest {

  /**
   * Shared mask parameter set. Its key set comes from the block's mask at construction, and its
   * values stay null until setMaskParameters.
   */
  private HashMap<String, TData> maskParams;

  /**
   * Constructor.
   * 
   * @param libName library name
   * @param blockName block
   * @param impName implementation name
   * @param protocol protocol
   * @param doInit initialization flag passed to the outport test
   * @throws Exception Exception
   */
  public InportTest(String libName, String blockName, String impName, Protocol protocol,
      boolean doInit) throws Exception {

    this(libName, blockName, impName, protocol, doInit, "Inport test", "Inport test for "
        + libName  + " block " + blockName + ".");
  }

  /**
   * Constructor.
   * 
   * @param libName library name
   * @param blockName block
   * @param impName implementation name
   * @param protocol protocol
   * @param doInit initialization flag passed to the outport test
   * @param name test name
   * @param description test description
   * @throws Exception Exception
   */
  public InportTest(String libName, String blockName, String impName, Protocol protocol,
      boolean doInit, String name, String description) throws Exception {

    // The super call provides block and configs; the block must exist before its mask names are
    // read below.
    super(libName, blockName, impName, protocol, doInit);

    maskParams = new HashMap<String, TData>();

    // Create map with dummy values for mask parameters
    for (String maskName : block.getMask().getMaskParameterNames()) {
      maskParams.put(maskName, null);
    }

    // Assigned after the super call, so these values win over anything the superclass set.
    this.name = name;
    this.description = description;
  }

  /**
   * Add test configuration
   * 
   * @param inports Inport values
   * @param outports Expected outports when tested block is cascaded with an outport block
   * @throws Exception Exception
   */
  public void addConfig(HashMap<String, TNumeric> inports, HashMap<String, TNumeric> outports)
      throws Exception {

    // Passes the shared map, which holds only null values until setMaskParameters is called.
    addConfig(inports, maskParams, outports);
  }

  /**
   * Mask parameters can be configured and are taken over into each OutportConfig object when called.
   * 
   * @param maskParams Mask parameter set for OutportConfig objects
   */
  public void setMaskParameters(HashMap<String, TData> maskParams) {

    Set<String> maskNames = maskParams.keySet();

    // Requires an exact key-set match, otherwise it throws. Configs added earlier are then updated
    // with the new set too.
    if (maskNames.equals(this.maskParams.keySet())) {
      for (String maskName : maskNames) {
        this.maskParams.put(maskName, maskParams.get(maskName));
      }

      // set parameter set to configs
      for (OutportConfig config : configs) {
        config.setMaskParameters(this.maskParams);
      }

    } else {
      throw new IllegalArgumentException("Invalid mask parameter configuration");
    }
  }
}
