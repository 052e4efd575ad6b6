/*
 * Provides an exported remote IRmiConnectionListener whose droppingConnection callback does
 * nothing.
 */
package at.lcm.x2c.communicator;

import at.lcm.x2c.gui.communicator.IRmiConnectionListener;
import at.lcm.x2c.gui.communicator.RmiConnectionEvent;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

/**
 * Implementation of IRmiConnectionListener
 * 
 */
public class RmiConnectionAdapter extends UnicastRemoteObject 
		implements IRmiConnectionListener {
	
	private static final long serialVersionUID = 1L;

	protected RmiConnectionAdapter() throws RemoteException {
		// UnicastRemoteObject's constructor exports this object on an anonymous port, which is why
		// construction can throw RemoteException.
		super();
	}

	/**
	 * Empty, so dropped-connection events are ignored unless a subclass overrides this.
	 */
	@Override
	public void droppingConnection(RmiConnectionEvent e) throws RemoteException {
		
	}

}
