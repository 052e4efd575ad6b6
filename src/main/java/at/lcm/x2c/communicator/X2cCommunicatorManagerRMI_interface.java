package at.lcm.x2c.communicator;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface X2cCommunicatorManagerRMI_interface extends Remote 
 {
	
	/**
	 * Connection name. The name X2C_COMMUNICATOR may contain an extension, e.g. X2C_COMMUNICATOR__VM2
	 * to allow for more than one X2C application running on one host.
	 */
	public static final String _SERVICENAME = "X2C_COMMUNICATOR";
	

	/**
	 * this method is called to get or open a Communicator connection. 
	 * 
	 * @param modelName a unique model name
	 * 
	 * @return the communicator for the model; an existing one is reused
	 * 
	 */
	public X2cCommunicatorRMI_interface getX2cCommunicator(String modelName) throws RemoteException;
	
}
