package at.lcm.x2c.communicator;

import at.lcm.x2c.core.structure.Model;

import java.io.File;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.List;

/**
 * interface for communicator commands via RMI
 *  
 * attention: every method declares RemoteException, and argument and return
 * types have to be serializable or remote.
 */

public interface X2cCommunicatorRMI_interface extends Remote 
 {
	
	/**
	 * Connection name
	 */
	public static final String _SERVICENAME = "X2C_COMMUNICATOR";
	
	/**
	 * this method is called to quit the communicator. 
	 * attention: do not use; call disconnect() instead
	 */
	public void quit() throws RemoteException;
	

	/**
	 * this method is called to get model instance. 
	 * 
	 * @return the model interface 
	 * 
	 */
	public X2cModelRMI_interface getModel() throws RemoteException, Exception;

	/**
	 * this method is called to set model instance to communicator. 
	 * 
	 * @param model the model 
	 * 
	 */
	public void setModel(Model model) throws RemoteException, Exception;


	/**
	 * Please use this method to check if the RMI stub is dead (as this server 
	 * causes a shutdown after the last client left, remote checking is no reliable way).
	 * 
	 * @return true if communicator is alive, false if is shut down
	 */
	public boolean isCommunicatorAlive() throws RemoteException;
	
	/**
	 * Attempt to disconnect to the Communicator.
	 */
	public void disconnect() throws RemoteException;
	
	/**
	 * add a X2cRMIConnectionListener for receiving the connection dropping event 
	 */
	public void addX2cRMIConnectionListener(X2cRMIConnectionListener listener) throws RemoteException;
	
	/**
	 * removes a X2cRMIConnectionListener from the communicator interface
	 */
	public void removeX2cRMIConnectionListener(X2cRMIConnectionListener listener) throws RemoteException;
	
	/**
	 * add a X2cRMIModelListener for receiving the model has been changed message
	 */
	public void addX2cRMIModelListener(X2cRMIModelListener listener) throws RemoteException;
	/**
	 * removes a X2cRMIModelListener from the communicator interface
	 */
	public void removeX2cRMIModelListener(X2cRMIModelListener listener) throws RemoteException;
	
	/**
	 * notification from the client that a block mask parameter has been updated
	 * 
	 * @param event the update event with block name, mask parameter name and value
	 * @throws RemoteException
	 */
	public void notifyChangeBlockMaskParameter(X2cRMIModelBlockMaskParameterUpdateEvent event) throws RemoteException;
	
	/**
	 * notification from the client with the library paths
	 * 
	 * @param libPaths the library paths
	 * @throws Exception in case of error during the update. 
	 * @throws RemoteException
	 */
	public void setLibrariesPath(List<File> libPaths) throws RemoteException, Exception;
	
}
