/*
 * Exported model listener whose two callbacks do nothing, so clients override only the events they
 * need. Its constructor exports the object on an anonymous port so the communicator can call it
 * remotely.
 */
package at.lcm.x2c.communicator;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

/**
 * empty implementation of X2cRMIModelListener
 */

public class X2cRMIModelAdapter extends UnicastRemoteObject implements X2cRMIModelListener {

	private static final long serialVersionUID = 1L;

	protected X2cRMIModelAdapter() throws RemoteException {
		super();
	}

	@Override
	public void setNewModel(X2cRMIModelEvent event) throws RemoteException {
		
	}

	@Override
	public void updatedBlockMaskParameter(
			X2cRMIModelBlockMaskParameterUpdateEvent event)
			throws RemoteException {
		
	}

}
