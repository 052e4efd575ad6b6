package at.lcm.x2c.communicator;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.EventListener;

/**
 * listener for X2c Communicator Connection Events
 *  connection event is triggered, if the Communicator is dropping/shutting down the connection/communicator
 */

public interface X2cRMIConnectionListener extends EventListener , Remote {

	public void droppingConnection(X2cRMIConnectionEvent event) throws RemoteException;
	
}
