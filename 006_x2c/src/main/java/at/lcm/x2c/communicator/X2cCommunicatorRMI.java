package at.lcm.x2c.communicator;

import at.lcm.x2c.core.librarymanager.X2cLibraryManager;
import at.lcm.x2c.core.structure.Block;
import at.lcm.x2c.core.structure.Mask;
import at.lcm.x2c.core.structure.MaskParameter;
import at.lcm.x2c.core.structure.Model;
import at.lcm.x2c.gui.communicator.Communicator;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class X2cCommunicatorRMI extends UnicastRemoteObject implements
		X2cCommunicatorRMI_interface {

	private static final long serialVersionUID = 1L;
	private static final Logger logger = LogManager.getLogger(X2cCommunicatorRMI.class);

	X2cCommunicatorManagerRMI x2cCommunicatorManagerRMI;
	
	private Communicator communicator;
	
	private X2cModelRMI x2cModelRMI = null;
	
	private final List<X2cRMIConnectionListener> x2cRMIConnectionListeners;

	private final List<X2cRMIModelListener> x2cRMIModelListeners;

	private boolean iAmAlive = true;

	private String connectionName;
	
	private X2cLibraryManager x2cLibraryManager;

	/**
	 * Constructs the Communicator RMI instance. 
	 * 
	 * @param x2cCommunicatorManagerRMI the Communicator manager
	 * 
	 * @throws RemoteException if an RMI error occurs
	 */
	public X2cCommunicatorRMI(X2cCommunicatorManagerRMI x2cCommunicatorManagerRMI) throws RemoteException {
	    this(x2cCommunicatorManagerRMI, null);
	}

    /**
     * Constructs the Communicator RMI instance. 
     * 
     * @param x2cCommunicatorManagerRMI the Communicator manager
     * @param connectionName a custom connection name
     * 
     * @throws RemoteException if an RMI error occurs
     */
	public X2cCommunicatorRMI(X2cCommunicatorManagerRMI x2cCommunicatorManagerRMI, String connectionName) throws RemoteException {
		this.x2cRMIConnectionListeners = new ArrayList<X2cRMIConnectionListener>();
		this.x2cRMIModelListeners = new CopyOnWriteArrayList<X2cRMIModelListener>();
		this.x2cLibraryManager = X2cLibraryManager.getInstance();
		this.x2cCommunicatorManagerRMI = x2cCommunicatorManagerRMI;
		createCommunicator();
		setConnectionName(connectionName);
	}

	/**
	 * Creating a new GUI Communicator instance. A new Window is created.
	 * 
	 */
	private void createCommunicator()
	{
		logger.entry();
		this.communicator = new Communicator();
		this.communicator.addWindowListener(new WindowAdapter()
		{
			@Override
			public void windowClosed(WindowEvent e)
			{
				X2cCommunicatorRMI.this.shutdown();
			}
		});
		this.communicator.setVisible(true);
		logger.exit();
	}

	/**
	 * returns the model of the communicator
	 */
	@Override
	public X2cModelRMI_interface getModel() throws Exception
	{
		logger.entry();
		if (this.x2cModelRMI == null)
		{
			Exception e = new Exception("Model does not exit");
			logger.throwing(e);
			throw e;
		}
		return logger.exit(x2cModelRMI);
	}

	/**
	 * set model to communicator
	 * 
	 * @param newModel
	 *            model
	 * @throws Exception
	 */
	@Override
	public void setModel(Model newModel) throws Exception
	{
		logger.entry(newModel);
		try
		{
			this.communicator.setModel(newModel);
			this.setConnectionName("model:" + newModel.getModelName());
			this.x2cModelRMI = new X2cModelRMI(newModel);
			this.x2cRMIModelListener_setNewModel();
		}
		catch (Exception e)
		{
			logger.catching(e);
			throw e;
		}
		logger.exit();
	}

	/**
	 * Quits the communicator
	 */
	@Deprecated
	@Override
	public void quit() throws RemoteException
	{
		this.shutdown();
	}

	/**
	 * Please use this method to check if the RMI stub is dead (as this server
	 * causes a shutdown after the last client has left, remote checking is no
	 * reliable way).
	 * 
	 * @return true if communicator is alive, false if is shut down
	 */
	@Override
	public boolean isCommunicatorAlive() throws RemoteException {
		return this.iAmAlive;
	}

	@Override
	public void disconnect() throws RemoteException {
		this.iAmAlive = false;
		this.communicator.addLogLine("disconnected from " + connectionName);
		this.setConnectionName(null);
		this.x2cRMIConnectionListener_droppingConnection();
		logger.debug("disconected");
	}

	/**
	 * trigger shutdown: attempt disconnection.
	 */
	public void shutdown() {
		this.iAmAlive = false;
		this.communicator.addLogLine("shutdown: " + connectionName);
		this.setConnectionName(null);
		this.x2cRMIConnectionListener_droppingConnection();
		this.x2cCommunicatorManagerRMI.disconnect(this);
	}

	/**
	 * Getter for communicator
	 * 
	 * @return the GUI communicator
	 */
	public Communicator getCommunicator() {
		return this.communicator;
	}

	@Override
	public void addX2cRMIConnectionListener(
			X2cRMIConnectionListener listener) throws RemoteException {
		this.x2cRMIConnectionListeners.add(listener);
		logger.debug("X2cRMIConnectionListener added: {}", listener);
	}

	@Override
	public void removeX2cRMIConnectionListener(
			X2cRMIConnectionListener listener) throws RemoteException {
		boolean s = this.x2cRMIConnectionListeners.remove(listener);
		if (s)
		{
			logger.debug("X2cRMIConnectionListener removed with success: {}", listener);
		}
		else
		{
			logger.debug("X2cRMIConnectionListener removed without success: {}", listener);
		}
	}

	/**
	 * fires the communicator is dropping the connection event to all listener
	 * (e.g. informs the client, so it can drop the network connection) 
	 */
	private void x2cRMIConnectionListener_droppingConnection() {
		X2cRMIConnectionEvent event = new X2cRMIConnectionEvent(this);
		// iterate over a copy: unreachable listeners are removed in the loop
		for (X2cRMIConnectionListener listener : new ArrayList<>(this.x2cRMIConnectionListeners)) {
			try {
				listener.droppingConnection(event);
			} catch (RemoteException e) {
				logger.debug("client is not connected anymore");
				try {
					this.removeX2cRMIConnectionListener(listener);
				} catch (RemoteException e1) {
				}
			}
		}

	}
	
	public void setConnectionName(String connectionName) {
		if (connectionName == null) {
			connectionName = "model: -- none --";
		}
		if (X2cCommunicatorManagerRMI.getSERVICENAME_extension() != null) {
			connectionName = "[" + X2cCommunicatorManagerRMI.getSERVICENAME_extension() + "]  " + connectionName;
		}
		this.connectionName = connectionName;
		this.communicator.setTitleExtension(this.connectionName);
	}

	@Override
	public void addX2cRMIModelListener(X2cRMIModelListener listener)
			throws RemoteException {
		this.x2cRMIModelListeners.add(listener);
		logger.debug("X2cRMIModelListener added: {}", listener);
	}

	@Override
	public void removeX2cRMIModelListener(X2cRMIModelListener listener)
			throws RemoteException {
		boolean s = this.x2cRMIModelListeners.remove(listener);
		if (s)
		{
			logger.debug("X2cRMIModelListener removed with success: {}", listener);
		}
		else
		{
			logger.debug("X2cRMIModelListener removed without success: {}", listener);
		}
	}

	/**
	 * fires a new model has been set
	 */
	private void x2cRMIModelListener_setNewModel() {
		logger.entry();
		X2cRMIModelEvent event = new X2cRMIModelEvent(this);
		for (X2cRMIModelListener listener : this.x2cRMIModelListeners) {
			try {
				listener.setNewModel(event);
			} catch (RemoteException e) {
				logger.catching(e);
			}
		}
		logger.exit();		
	}

	/**
	 * fires a block mask parameter has been updated 
	 */
	private void x2cRMIModelListener_updatedBlockMaskParameter() {
		logger.entry();
		X2cRMIModelBlockMaskParameterUpdateEvent event = new X2cRMIModelBlockMaskParameterUpdateEvent(this, null, null, null, null);
		for (X2cRMIModelListener listener : this.x2cRMIModelListeners) {
			try {
				listener.updatedBlockMaskParameter(event);
			} catch (RemoteException e) {
				logger.catching(e);
			}
		}
		logger.exit();		
	}

	@Override
	public void notifyChangeBlockMaskParameter(
			X2cRMIModelBlockMaskParameterUpdateEvent event)
			throws RemoteException {
		logger.entry(event);
		try {
			Model model = this.x2cModelRMI.getModel();
			Block block = model.getBlock(event.getBlockName());
			Mask mask = block.getMask();
			MaskParameter param = mask.getMaskParameter(event.getMaskParameterName());
			param.setValue(event.getMaskParameterValue());
			block.convertParameters();
			if (this.communicator.getConnectionState()) {
			    block.downloadBlockData();
				block.getAddress();
			} else {
				logger.debug("Target is not connected. Skipping target update.");
			}
		} catch (Exception e) {
		    logger.catching(e);
			throw logger.throwing(new RemoteException(e.getMessage()));
		}
		logger.exit();		
	}

	@Override
	public void setLibrariesPath(List<File> libPaths) throws Exception
	{
		try
		{
			// Update the library manager.
			this.x2cLibraryManager.addPath(libPaths);
		}
		catch (Exception e)
		{
			logger.catching(e);
			throw e;
		}
	}
	
}
