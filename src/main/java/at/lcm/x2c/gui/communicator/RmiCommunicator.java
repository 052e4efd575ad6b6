/*
 * Wraps one Communicator window as an exported RMI object that the manager hands to clients.
 * setModel installs a model on the Swing thread, attaches a listener to every mask parameter so
 * local edits are pushed to the registered model listeners, and then announces the new model.
 * notifyChangeBlockMaskParameter applies a client's edit in the other direction, and the
 * remoteChange flag keeps that edit from being echoed back. disconnect() and closing the window
 * both mark the object as not alive and warn the connection listeners, but only closing the window
 * removes it from the manager.
 */
package at.lcm.x2c.gui.communicator;

import at.lcm.x2c.communication.protocol.IRmiProtocol;
import at.lcm.x2c.communication.protocol.RmiProtocol;
import at.lcm.x2c.communicator.ScopeRemote;
import at.lcm.x2c.communicator.X2cModelRMI;
import at.lcm.x2c.core.librarymanager.X2cLibraryManager;
import at.lcm.x2c.core.structure.ControlBlock;
import at.lcm.x2c.core.structure.IRmiModel;
import at.lcm.x2c.core.structure.MaskParameter;
import at.lcm.x2c.core.structure.Model;
import at.lcm.x2c.scope.IRmiScope;
import at.lcm.x2c.scope.Scope;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.Serializable;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.SwingUtilities;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * One Communicator window controlled by an RMI client (IRmiCommunicator implementation).
 */
class RmiCommunicator extends UnicastRemoteObject implements IRmiCommunicator {

	private static final long serialVersionUID = 1L;

	private static final Logger logger = LogManager.getLogger(RmiCommunicator.class);

	private final transient RmiCommunicatorManager manager;

	private final transient Communicator communicator;

	/**
	 * Null until setModel, and getModel throws until then.
	 */
	private X2cModelRMI remoteModel = null;

	private final List<IRmiConnectionListener> connectionListeners = new CopyOnWriteArrayList<>();

	private final List<IRmiModelListener> modelListeners = new CopyOnWriteArrayList<>();

	/**
	 * The heartbeat value returned by isCommunicatorAlive. It becomes false after disconnect or
	 * shutdown and true again when the manager hands this object out through connect.
	 */
	private volatile boolean iAmAlive = true;

	private String connectionName;

	/** true while a client's change is applied, so it is not sent back to the clients */
	private volatile boolean remoteChange = false;

	RmiCommunicator(RmiCommunicatorManager manager) throws RemoteException {
		this.manager = manager;
		this.communicator = new Communicator();
		// Closing the window runs shutdown, which removes this communicator from the manager and
		// may end the process if it was the last one.
		this.communicator.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosed(WindowEvent e) {
				shutdown();
			}
		});
		this.communicator.setVisible(true);
		// A null name puts the no-model placeholder in the window title.
		setConnectionName(null);
	}

	/**
	 * Handed out to a client by the manager: alive again.
	 */
	void connect(String connectionName) {
		iAmAlive = true;
		setConnectionName(connectionName);
		communicator.addLogLine("connected via RMI");
	}

	Communicator getCommunicator() {
		return communicator;
	}

	@Override
	public IRmiProtocol getProtocol() throws RemoteException {
		// Each call returns a new RmiProtocol wrapping the Communicator's current protocol.
		return new RmiProtocol(communicator.getProtocol());
	}

	@Override
	public IRmiScope getScope() throws RemoteException, Exception {
		return new ScopeRemote(new Scope(communicator.getProtocol(), communicator.getModel()));
	}

	@Override
	@Deprecated
	public void quit() throws RemoteException {
		shutdown();
	}

	@Override
	public IRmiModel getModel() throws RemoteException, Exception {
		if (remoteModel == null) {
			throw logger.throwing(new Exception("Model does not exist"));
		}
		return remoteModel;
	}

	@Override
	public void setModel(Model newModel) throws RemoteException, Exception {
		logger.entry(newModel);
		// invokeAndWait sets the model on the event thread and blocks until that is done, so the
		// listeners attached below belong to the model the window already shows.
		SwingUtilities.invokeAndWait(() -> communicator.setModel(newModel));
		setConnectionName("model:" + newModel.getName());
		for (ControlBlock block : newModel.getControlBlocks()) {
			// Computed once per block and shared by all of its parameter listeners. Together with
			// the mask name it identifies the block in events sent to clients.
			List<String> systemNames = block.getSystem().asSystemNames(true);
			for (String name : block.getMask().getMaskParameterNames()) {
				block.getMask().getMaskParameter(name)
						.addMaskParameterListener(new ParameterListener(this, systemNames, block.getMaskName()));
			}
		}
		// remoteModel is replaced only after the listeners are attached, so getModel returns the
		// previous model, or throws, until this point.
		remoteModel = new X2cModelRMI(newModel);

		RmiModelEvent event = new RmiModelEvent(this);
		// A failing model listener is logged but stays registered, unlike connection listeners,
		// which fireDroppingConnection removes.
		for (IRmiModelListener listener : new ArrayList<>(modelListeners)) {
			try {
				listener.setNewModel(event);
			} catch (RemoteException e) {
				logger.catching(e);
			}
		}
		logger.exit();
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
		iAmAlive = false;
		communicator.addLogLine("disconnected from " + connectionName);
		setConnectionName(null);
		fireDroppingConnection();
		logger.debug("disconnected");
	}

	void shutdown() {
		iAmAlive = false;
		communicator.addLogLine("shutdown: " + connectionName);
		setConnectionName(null);
		fireDroppingConnection();
		// Unlike disconnect(), this also removes the communicator from the manager, which exits
		// the VM when none are left.
		manager.disconnect(this);
	}

	private void setConnectionName(String name) {
		if (name == null) {
			name = "model: -- none --";
		}
		// With the extension "A" and no model the title becomes "[A]  model: -- none --".
		if (RmiCommunicatorManager.getSERVICENAME_extension() != null) {
			name = "[" + RmiCommunicatorManager.getSERVICENAME_extension() + "]  " + name;
		}
		connectionName = name;
		communicator.setTitleExtension(connectionName);
	}

	@Override
	public void addX2cRMIConnectionListener(IRmiConnectionListener listener) throws RemoteException {
		connectionListeners.add(listener);
	}

	@Override
	public void removeX2cRMIConnectionListener(IRmiConnectionListener listener) throws RemoteException {
		connectionListeners.remove(listener);
	}

	private void fireDroppingConnection() {
		RmiConnectionEvent event = new RmiConnectionEvent(this);
		// iterate a copy: a client that is gone is removed from the list
		for (IRmiConnectionListener listener : new ArrayList<>(connectionListeners)) {
			try {
				listener.droppingConnection(event);
			} catch (RemoteException re) {
				logger.debug("client is not connected anymore");
				connectionListeners.remove(listener);
			}
		}
	}

	@Override
	public void addX2cRMIModelListener(IRmiModelListener listener) throws RemoteException {
		modelListeners.add(listener);
	}

	@Override
	public void removeX2cRMIModelListener(IRmiModelListener listener) throws RemoteException {
		modelListeners.remove(listener);
	}

	/**
	 * A mask parameter of the Communicator's model changed: tell the clients.
	 */
	private void fireUpdatedBlockMaskParameter(List<String> systemNames, String blockName, MaskParameter param) {
		// While a client's edit is being applied, the listeners fired by setValue stop here, so
		// the change is not sent back to the clients.
		if (remoteChange) {
			return;
		}
		RmiMaskParameterUpdateEvent event = new RmiMaskParameterUpdateEvent(this, null, systemNames, blockName,
				param.getName(), param.getValue());
		for (IRmiModelListener listener : new ArrayList<>(modelListeners)) {
			try {
				listener.updatedBlockMaskParameter(event);
			} catch (RemoteException e) {
				logger.catching(e);
			}
		}
	}

	@Override
	public synchronized void notifyChangeBlockMaskParameter(RmiMaskParameterUpdateEvent event)
			throws RemoteException {
		logger.entry(event);
		remoteChange = true;
		try {
			// The block is located by the event's system names and block name. Any failure, such
			// as a missing block, a rejected value, conversion or download, becomes a
			// RemoteException with the same message.
			ControlBlock block = remoteModel.getModel().getControlBlock(event.getSystemNames(), event.getBlockName());
			block.getMask().getMaskParameter(event.getMaskParameterName()).setValue(event.getMaskParameterValue());
			block.convertParameters();
			if (communicator.isConnected()) {
				block.downloadBlockData(communicator.getProtocol());
			} else {
				logger.debug("Target is not connected. Skipping target update.");
			}
		} catch (Exception e) {
			logger.catching(e);
			throw logger.throwing(new RemoteException(e.getMessage()));
		} finally {
			// The finally block resets the flag even on failure, so later local edits are
			// broadcast again.
			remoteChange = false;
		}
		logger.exit();
	}

	@Override
	@Deprecated
	public void setLibrariesPath(List<File> libraries) throws RemoteException, Exception {
		X2cLibraryManager.getInstance().addPath(libraries);
	}

	@Override
	public void setWorkDirectory(File directory) throws RemoteException, Exception {
		communicator.setModelPath(directory);
	}

	/**
	 * Listener on a mask parameter of the model. The model goes to clients by value, so the
	 * listener is Serializable; a copy on the client side has no owner and does nothing.
	 */
	private static class ParameterListener implements MaskParameter.MaskParameterListener, Serializable {

		private static final long serialVersionUID = 1L;

		/**
		 * transient, so a copy serialized to a client has a null owner and valueUpdated does
		 * nothing there. systemNames and blockName travel with the copy.
		 */
		private final transient RmiCommunicator owner;

		private final List<String> systemNames;

		private final String blockName;

		ParameterListener(RmiCommunicator owner, List<String> systemNames, String blockName) {
			this.owner = owner;
			this.systemNames = systemNames;
			this.blockName = blockName;
		}

		@Override
		public void valueUpdated(MaskParameter updatedParam) {
			if (owner != null) {
				owner.fireUpdatedBlockMaskParameter(systemNames, blockName, updatedParam);
			}
		}
	}
}
