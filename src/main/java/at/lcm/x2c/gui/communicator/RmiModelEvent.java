package at.lcm.x2c.gui.communicator;

import at.lcm.x2c.communicator.X2cRMIModelEvent;

/**
 * Event sent to RMI clients when the Communicator got a new model.
 */
public class RmiModelEvent extends X2cRMIModelEvent {

	private static final long serialVersionUID = 1L;

	public RmiModelEvent(Object source) {
		super(source);
	}
}
