package at.lcm.x2c.communicator;

/**
 * Event for one changed mask parameter, addressed by component, block and parameter name. The new
 * value is carried as a string. All fields are set only in the constructor and have no setters.
 */
public class X2cRMIModelBlockMaskParameterUpdateEvent extends X2cRMIModelEvent{

	private static final long serialVersionUID = 1L;

	private String componentName;
	private String blockName;
	private String maskParameterName;
	private String maskParameterValue;
	
	
	/**
	 * All four strings are stored as given; none is checked for null.
	 */
	public X2cRMIModelBlockMaskParameterUpdateEvent(Object source, String componentName, String blockName,
			String maskParameterName, String maskParameterValue) {
		super(source);
		this.componentName = componentName;
		this.blockName = blockName;
		this.maskParameterName = maskParameterName;
		this.maskParameterValue = maskParameterValue;
		
	}

	/**
	 * get the name of the component in which the block to be changed is found
	 * @return
	 */
	public String getComponentName() {
		return componentName;
	}

	
	/**
	 * get the block name of the block to be changed
	 * @return
	 */
	public String getBlockName() {
		return blockName;
	}


	/**
	 * get the mask parameter name to be changed
	 * @return
	 */
	public String getMaskParameterName() {
		return maskParameterName;
	}

	
	/**
	 * get the changed mask parameter value
	 * @return
	 */
	public String getMaskParameterValue() {
		return maskParameterValue;
	}


	@Override
	public String toString() {
		return "X2cRMIModelBlockMaskParameterUpdateEvent [componentName=" + componentName + ", blockName=" + blockName
				+ ", maskParameterName=" + maskParameterName + ", maskParameterValue=" + maskParameterValue + "]";
	}	
	
}
