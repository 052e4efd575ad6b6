package at.lcm.x2c.core.structure;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Remote access to the model the Communicator got over RMI.
 */
public interface IRmiModel extends Remote {

	Model getModel() throws RemoteException;
}
