package at.lcm.x2c.gui.communicator;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * RMI service that hands out one Communicator per model. Bound in the registry as
 * X2C_COMMUNICATOR or X2C_COMMUNICATOR__&lt;extension&gt;.
 */
public interface IRmiCommunicatorManager extends Remote {

	/**
	 * Gets the Communicator of a model; a Communicator already given out for the same model name is
	 * handed out again.
	 *
	 * @param modelName
	 *            unique model name (diagram title)
	 * @return the remote Communicator
	 * @throws RemoteException
	 *             RMI communication error
	 */
	IRmiCommunicator getX2cCommunicator(String modelName) throws RemoteException;
}
