/*
 * Provides an exported remote IRmiModelListener whose new-model and mask-parameter callbacks both
 * do nothing.
 */
package at.lcm.x2c.communicator;

import at.lcm.x2c.gui.communicator.IRmiModelListener;
import at.lcm.x2c.gui.communicator.RmiMaskParameterUpdateEvent;
import at.lcm.x2c.gui.communicator.RmiModelEvent;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

public class RmiModelAdapter extends UnicastRemoteObject 
		implements IRmiModelListener {

	private static final long serialVersionUID = 1L;

	protected RmiModelAdapter() throws RemoteException {
		// Exporting happens in the UnicastRemoteObject constructor, so creating an adapter can
		// fail with RemoteException.
		super();
	}

	/**
	 * Ignores new-model events unless a subclass overrides this.
	 */
	@Override
	public void setNewModel(RmiModelEvent e) throws RemoteException {
		
	}

	/**
	 * Ignores block mask parameter updates unless a subclass overrides this.
	 */
	@Override
	public void updatedBlockMaskParameter(RmiMaskParameterUpdateEvent e)
			throws RemoteException {
		
	}

}
