/*
 * Carries one mask parameter change for a single block, identified by component, system path and
 * block name, together with the parameter's new value as a string.
 * X2cCommunicatorRMI.notifyChangeBlockMaskParameter reads it to find and update that block.
 */
package at.lcm.x2c.communicator;

import java.util.List;

public class X2cRMIModelBlockMaskParameterUpdateEvent extends X2cRMIModelEvent {

	private static final long serialVersionUID = 1L;
	
	private String componentName;	
	private String blockName;
	private String maskParameterName;
	private String maskParameterValue;
	private List<String> systemNames;

	/**
	 * Leaves systemNames null, so the block lookup in notifyChangeBlockMaskParameter receives no
	 * system path.
	 */
	@Deprecated
	public X2cRMIModelBlockMaskParameterUpdateEvent(Object source,
			String componentName, 
			String blockName, 
			String maskParameterName,
			String maskParameterValue
			) {
		super(source);	
		this.componentName = componentName;	
		this.blockName = blockName;
		this.maskParameterName = maskParameterName;
		this.maskParameterValue = maskParameterValue;		
	}

	/**
	 * The list is stored as given, without copying, so changes the caller later makes to it within
	 * the same JVM show through.
	 */
	public X2cRMIModelBlockMaskParameterUpdateEvent(Object source, 
			String componentName,
			List<String> systemNames,
			String blockName,
			String maskParameterName, 
			String maskParameterValue) {
		super(source);
		this.componentName = componentName;	
		this.blockName = blockName;
		this.maskParameterName = maskParameterName;
		this.maskParameterValue = maskParameterValue;	
		this.systemNames = systemNames;
	}

	public String getComponentName() {
		return componentName;
	}

	public String getBlockName() {
		return blockName;
	}

	public String getMaskParameterName() {
		return maskParameterName;
	}

	public String getMaskParameterValue() {
		return maskParameterValue;
	}

	public List<String> getSystemNames() {
		return systemNames;
	}
	
	/**
	 * systemNames is left out of the string form.
	 */
	@Override
	public String toString() {
		return "X2cRMIModelBlockMaskParameterUpdateEvent [componentName=" + componentName + ", blockName=" + blockName
				+ ", maskParameterName=" + maskParameterName + ", maskParameterValue=" + maskParameterValue + "]";
	}
}
