package at.lcm.x2c.gui.communicator;

import at.lcm.x2c.communicator.X2cRMIConnectionEvent;

/**
 * Event sent to RMI clients when the Communicator drops the connection.
 */
public class RmiConnectionEvent extends X2cRMIConnectionEvent {

	private static final long serialVersionUID = 1L;

	public RmiConnectionEvent(Object source) {
		super(source);
	}
}
