/*
 * Exports a Model as a remote object. A communicator creates one on each setModel call and returns
 * it from its getModel.
 */
package at.lcm.x2c.communicator;

import at.lcm.x2c.core.structure.IRmiModel;
import at.lcm.x2c.core.structure.Model;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

public class X2cModelRMI extends UnicastRemoteObject implements
		X2cModelRMI_interface, IRmiModel {

	private static final long serialVersionUID = 1L;

	private Model model;
	
	public X2cModelRMI(Model newModel) throws RemoteException {
		this.model = newModel;
	}

	@Override
	public Model getModel() {
		return model;
	}

}
