/*
 * Serves one communicator session over RMI: it opens a Communicator window, hands out protocol and
 * scope wrappers bound to that window's connection, and keeps the current model as an X2cModelRMI.
 * Clients register connection and model listeners; setModel notifies the model listeners, while
 * disconnect and shutdown mark the session dead and notify the connection listeners.
 * notifyChangeBlockMaskParameter changes one block's mask parameter in the held model and pushes
 * the converted data to the target when it is connected. Closing the window runs shutdown, which
 * also unregisters the session from its manager.
 */
package at.lcm.x2c.communicator;

import at.lcm.x2c.core.librarymanager.X2cLibraryManager;
import at.lcm.x2c.core.structure.ControlBlock;
import at.lcm.x2c.core.structure.Mask;
import at.lcm.x2c.core.structure.MaskParameter;
import at.lcm.x2c.core.structure.Model;
import at.lcm.x2c.gui.communicator.Communicator;
import at.lcm.x2c.scope.Scope;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class X2cCommunicatorRMI extends UnicastRemoteObject implements X2cCommunicatorRMI_interface {

	private static final long serialVersionUID = 1L;

	private static final Logger logger = LogManager.getLogger(X2cCommunicatorRMI.class);

	/**
	 * Manager that this session reports to; shutdown calls back into it to remove this instance.
	 */
	X2cCommunicatorManagerRMI x2cCommunicatorManagerRMI;

	
	private Communicator communicator;
	/**
	 * Stays null until setModel succeeds, so getModel and notifyChangeBlockMaskParameter fail with
	 * an exception before then.
	 */
	private X2cModelRMI x2cModelRMI = null;
	private ProtocolRemote protocolRMI;

	/**
	 * Copy-on-write lists let listeners be added or removed from other RMI threads while a
	 * notification loop iterates over its own snapshot.
	 */
	private final List<X2cRMIConnectionListener> x2cRMIConnectionListeners = new CopyOnWriteArrayList<X2cRMIConnectionListener>();
	private final List<X2cRMIModelListener> x2cRMIModelListeners = new CopyOnWriteArrayList<X2cRMIModelListener>();

	/**
	 * Starts true and is only ever set to false, by disconnect or shutdown; clients poll it
	 * through isCommunicatorAlive.
	 */
	private boolean iAmAlive = true;
	private String connectionName;

	private X2cLibraryManager x2cLibraryManager = X2cLibraryManager.getInstance();

	public X2cCommunicatorRMI(X2cCommunicatorManagerRMI x2cCommunicatorManagerRMI) throws RemoteException {
		this(x2cCommunicatorManagerRMI, null);
	}

	public X2cCommunicatorRMI(X2cCommunicatorManagerRMI x2cCommunicatorManagerRMI, String connectionName) throws RemoteException {
		this.x2cCommunicatorManagerRMI = x2cCommunicatorManagerRMI;

		// The window has to exist before setConnectionName runs, because that method writes the
		// title on the Communicator.
		createCommunicator();

		setConnectionName(connectionName);
	}

	/**
	 * Creates and shows the Communicator window; closing it shuts this connection down.
	 */
	private void createCommunicator() {
		logger.entry();

		this.communicator = new Communicator();

		this.communicator.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosed(WindowEvent e) {
				shutdown();
			}
		});
		this.communicator.setVisible(true);

		logger.exit();
	}

	@Override
	public X2cModelRMI_interface getModel() throws Exception {
		logger.entry();
		// Before the first successful setModel there is nothing to return, so the caller receives
		// an exception instead.
		if (x2cModelRMI == null) {
			Exception e = new Exception("Model does not exit");
			logger.throwing(e);
			throw e;
		}
		return logger.exit(x2cModelRMI);
	}

	@Override
	public IProtocolRemote getProtocol() throws RemoteException {
		// Each call wraps the communicator's current protocol in a newly exported ProtocolRemote,
		// and protocolRMI keeps only the latest one.
		protocolRMI = new ProtocolRemote(communicator.getProtocol());
		return protocolRMI; 
	}

	@Override
	public IScopeRemote getScope() throws RemoteException, Exception {
		IScopeRemote scope = new ScopeRemote(new Scope(communicator.getProtocol(), communicator.getModel()));
		return scope;
	}

	
	
	@Override
	public void setModel(Model newModel) throws Exception {
		logger.entry(newModel);
		try {
			// The Communicator gets the model first; if that throws, the exception is rethrown and
			// x2cModelRMI keeps the previous model. The wrapper is assigned before the listeners
			// are notified, so a listener calling getModel from setNewModel already sees the new
			// model.
			communicator.setModel(newModel);
			setConnectionName("model:" + newModel.getName());

			// create a new RMI Model based on the newModel
			x2cModelRMI = new X2cModelRMI(newModel);
			
			// send setNewModel Event to all X2cRMIModelListeners
			x2cRMIModelListener_setNewModel();
									
			
		} catch (Exception e) {
			logger.catching(e);
			throw e;
		}
		logger.exit();
	}

	@Override
	@Deprecated
	public void quit() throws RemoteException {
		shutdown();
	}

	/*
	 * this method serves as a heart beat sign
	 */
	@Override
	public boolean isCommunicatorAlive() throws RemoteException {
		return iAmAlive;
	}

	@Override
	public void disconnect() throws RemoteException {
		// Marks the session dead and tells the listeners, but unlike shutdown it leaves the
		// session registered with the manager.
		iAmAlive = false;
		communicator.addLogLine("disconnected from " + connectionName);
		setConnectionName(null);
		x2cRMIConnectionListener_droppingConnection();
		logger.debug("disconected");
	}

	/**
	 * Runs when the window closes or through quit; the log line still uses the old name because
	 * setConnectionName resets it afterwards.
	 */
	public void shutdown() {
		iAmAlive = false;
		communicator.addLogLine("shutdown: " + connectionName);
		setConnectionName(null);
		x2cRMIConnectionListener_droppingConnection();
		// Runs last, after the listeners have been told, so the manager removes a session that has
		// already announced its end.
		x2cCommunicatorManagerRMI.disconnect(this);
	}

	public Communicator getCommunicator() {
		return communicator;
	}

	@Override
	public void addX2cRMIConnectionListener(X2cRMIConnectionListener listener) throws RemoteException {
		x2cRMIConnectionListeners.add(listener);
		logger.debug("X2cRMIConnectionListener added: {}", listener);
	}

	@Override
	public void removeX2cRMIConnectionListener(X2cRMIConnectionListener listener) throws RemoteException {
		boolean s = x2cRMIConnectionListeners.remove(listener);
		if (s) {
			logger.debug("X2cRMIConnectionListener removed with success: {}", listener);
		} else {
			logger.debug("X2cRMIConnectionListener removed without success: {}", listener);
		}
	}

	private void x2cRMIConnectionListener_droppingConnection() {
		X2cRMIConnectionEvent event = new X2cRMIConnectionEvent(this);
		// A listener that throws RemoteException is taken as a client that is gone and is removed;
		// the copy-on-write list allows that removal inside this loop.
		for (X2cRMIConnectionListener listener : x2cRMIConnectionListeners) {
			try {
				listener.droppingConnection(event);
			} catch (RemoteException re) {
				logger.debug("client is not connected anymore");
					try {
						removeX2cRMIConnectionListener(listener);
					} catch (RemoteException re1) {
						logger.catching(Level.DEBUG, re1);
					}
			
			}
		}
	}

	public void setConnectionName(String connectionName) {
		// Null becomes the no-model label, and a non-null service name extension is put in front,
		// e.g. extension A and name model:Motor give [A]  model:Motor.
		if (connectionName == null)
			connectionName = "model: -- none --";
		if (X2cCommunicatorManagerRMI.getSERVICENAME_extension() != null)
			connectionName = "[" + X2cCommunicatorManagerRMI.getSERVICENAME_extension() + "]  " + connectionName;

		this.connectionName = connectionName;
		communicator.setTitleExtension(this.connectionName);
	}
	
	@Override
	public void addX2cRMIModelListener(X2cRMIModelListener listener) throws RemoteException {
		x2cRMIModelListeners.add(listener);
		logger.debug("X2cRMIModelListener added: {}", listener);
	}

	@Override
	public void removeX2cRMIModelListener(X2cRMIModelListener listener) throws RemoteException {
		boolean s = x2cRMIModelListeners.remove(listener);
		if (s) {
			logger.debug("X2cRMIModelListener removed with success: {}", listener);
		} else {
			logger.debug("X2cRMIModelListener removed without success: {}", listener);
		}
	}

	private void x2cRMIModelListener_setNewModel() {
		logger.entry();
		
		X2cRMIModelEvent event = new X2cRMIModelEvent(this);
		
		// Unlike connection listeners, a model listener that throws RemoteException is only logged
		// and stays registered.
		for (X2cRMIModelListener listener : x2cRMIModelListeners) {
			try {
				listener.setNewModel(event);
			} catch (RemoteException e) {
				logger.catching(e);
			}		
		}
				
		logger.exit();
	}
	
	private void x2cRMIModelListener_updatedBlockMaskParameter() {
		logger.entry();
		
		X2cRMIModelBlockMaskParameterUpdateEvent event = new X2cRMIModelBlockMaskParameterUpdateEvent(this, null, null, null, null, null);
		
		for (X2cRMIModelListener listener : x2cRMIModelListeners) {
			try {
				listener.updatedBlockMaskParameter(event);
			} catch (RemoteException e) {
				logger.catching(e);
			}		
		}
				
		logger.exit();
	}
	
	
	@Override
	public void notifyChangeBlockMaskParameter(X2cRMIModelBlockMaskParameterUpdateEvent event) throws RemoteException {
		logger.entry(event);
		try {
			// The block is found by its system path and name; a missing model, block or parameter
			// ends in an exception that is wrapped below.
			Model model = x2cModelRMI.getModel();
			ControlBlock block = model.getControlBlock(
					event.getSystemNames(), 
					event.getBlockName());
			Mask mask = block.getMask();
			MaskParameter param = mask.getMaskParameter(event.getMaskParameterName());
			// The new string value is set before convertParameters runs, so the conversion works
			// from the updated value.
			param.setValue(event.getMaskParameterValue()); 
			
			block.convertParameters();
		
			// The download happens only while the target is connected; otherwise only the model
			// held here changes.
			if(communicator.isConnected()) {
				block.downloadBlockData(communicator.getProtocol());
				block.getAddress();
			}  else {
				logger.debug("Target is not connected. Skipping target update.");
			}
			
		} catch (Exception e) {
			logger.catching(e);
			// Any failure is rethrown as a RemoteException that carries the original message and
			// cause, matching the interface's throws clause.
			throw logger.throwing(new RemoteException(e.getMessage(), e));
		}
		
		
			
		logger.exit();
	}

	
	
	@Override
	public void setLibrariesPath(List<File> libPaths) throws Exception {
		try {
			// The paths go to the shared library manager singleton; a failure is logged and
			// rethrown unchanged.
			x2cLibraryManager.addPath(libPaths);
		} catch (Exception e) {
			logger.catching(e);
			throw e;
		}
	}
}
