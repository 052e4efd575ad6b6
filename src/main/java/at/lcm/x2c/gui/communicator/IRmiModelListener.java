package at.lcm.x2c.gui.communicator;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.EventListener;

/**
 * Listener of an RMI client for model events of the Communicator.
 */
public interface IRmiModelListener extends EventListener, Remote {

	void setNewModel(RmiModelEvent event) throws RemoteException;

	void updatedBlockMaskParameter(RmiMaskParameterUpdateEvent event) throws RemoteException;
}
