package at.lcm.x2c.communicator;

import java.util.EventObject;

/**
 * class for X2c Communicator Connection Event
 *  connection event is triggered, if the Communicator is dropping/shutting down the connection/communicator
 */

public class X2cRMIConnectionEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	public X2cRMIConnectionEvent(Object source) {
		super(source);
	}

}
