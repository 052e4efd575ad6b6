/*
 * Declares the RMI entry point of a communicator session, with the service name in _SERVICENAME,
 * through which clients get protocol, scope and model access, manage listeners, push mask
 * parameter changes and set library paths.
 */
package at.lcm.x2c.communicator;

import at.lcm.x2c.core.structure.Model;

import java.io.File;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.List;

public interface X2cCommunicatorRMI_interface extends Remote {
	public static final String _SERVICENAME = "X2C_COMMUNICATOR";

	public IProtocolRemote getProtocol() throws RemoteException;
		
	public IScopeRemote getScope() throws RemoteException , Exception;

	/**
	 * The implementation marks quit as deprecated and simply runs shutdown.
	 */
	public void quit() throws RemoteException;

	public X2cModelRMI_interface getModel() throws RemoteException, Exception;

	public void setModel(Model newModel) throws RemoteException, Exception;
		
	/**
	 * Serves as a heartbeat that returns false once the session has disconnected or shut down.
	 */
	public boolean isCommunicatorAlive() throws RemoteException;

	public void disconnect() throws RemoteException;

	public void addX2cRMIConnectionListener(X2cRMIConnectionListener listener) throws RemoteException;

	public void removeX2cRMIConnectionListener(X2cRMIConnectionListener listener) throws RemoteException;
	
	public void addX2cRMIModelListener(X2cRMIModelListener listener) throws RemoteException;

	public void removeX2cRMIModelListener(X2cRMIModelListener listener) throws RemoteException;
	
	public void notifyChangeBlockMaskParameter(X2cRMIModelBlockMaskParameterUpdateEvent event) throws RemoteException; 
	
	public void setLibrariesPath(List<File> libPaths) throws RemoteException, Exception;
}
