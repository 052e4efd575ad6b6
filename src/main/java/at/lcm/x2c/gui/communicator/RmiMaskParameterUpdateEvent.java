/*
 * Wraps a change of one block mask parameter, given by component, block, parameter name and value,
 * as an event. Both constructors only pass their arguments on to the superclass event.
 */
package at.lcm.x2c.gui.communicator;

import at.lcm.x2c.communicator.X2cRMIModelBlockMaskParameterUpdateEvent;

import java.util.List;

/**
 * Change of a block mask parameter, sent between an RMI client and the Communicator.
 */
public class RmiMaskParameterUpdateEvent extends X2cRMIModelBlockMaskParameterUpdateEvent {

	private static final long serialVersionUID = 1L;

	@Deprecated
	public RmiMaskParameterUpdateEvent(Object source, String componentName, String blockName,
			String maskParameterName, String maskParameterValue) {
		super(source, componentName, blockName, maskParameterName, maskParameterValue);
	}

	/**
	 * Unlike the deprecated constructor, this one also takes a list of system names, passed on
	 * between the component name and the block name.
	 */
	public RmiMaskParameterUpdateEvent(Object source, String componentName, List<String> systemNames,
			String blockName, String maskParameterName, String maskParameterValue) {
		super(source, componentName, systemNames, blockName, maskParameterName, maskParameterValue);
	}
}
