package at.lcm.x2c.gui.communicator;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.EventListener;

/**
 * Listener of an RMI client; called when the Communicator drops the connection.
 */
public interface IRmiConnectionListener extends EventListener, Remote {

	void droppingConnection(RmiConnectionEvent event) throws RemoteException;
}
