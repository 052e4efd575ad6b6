/*
 * Exported connection listener whose droppingConnection does nothing, so clients override only
 * that callback. Its constructor exports the object on an anonymous port so the communicator can
 * call back.
 */
package at.lcm.x2c.communicator;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

/**
 * empty implementation of X2cRMIConnectionListener
 */

public class X2cRMIConnectionAdapter extends UnicastRemoteObject implements
		X2cRMIConnectionListener{

	private static final long serialVersionUID = 1L;

	protected X2cRMIConnectionAdapter() throws RemoteException {
		super();
	}

	@Override
	public void droppingConnection(X2cRMIConnectionEvent event)
			throws RemoteException {
		
	}

}
