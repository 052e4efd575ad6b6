/*
 * Remote view of a communicator's model that returns the wrapped Model.
 */
package at.lcm.x2c.communicator;

import at.lcm.x2c.core.structure.Model;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface X2cModelRMI_interface extends Remote  {
 	public Model getModel() throws RemoteException;
}
