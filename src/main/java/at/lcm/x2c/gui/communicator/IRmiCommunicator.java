package at.lcm.x2c.gui.communicator;

import at.lcm.x2c.communication.protocol.IRmiProtocol;
import at.lcm.x2c.core.structure.IRmiModel;
import at.lcm.x2c.core.structure.Model;
import at.lcm.x2c.scope.IRmiScope;

import java.io.File;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.List;

/**
 * X2C Communicator RMI interface.
 *
 * This interface provides all functionalities to control the Communicator via
 * RMI.
 *
 */
public interface IRmiCommunicator extends Remote {

    /**
     * As an interface field this is implicitly public static final, so server and clients share
     * one constant. Every method declares RemoteException, as Remote interfaces require. Arguments
     * and results that are not remote objects cross the connection as serialized copies, so
     * changes a client makes to a returned non-remote object do not reach the Communicator.
     */
    String _SERVICENAME = "X2C_COMMUNICATOR";

    /**
     * Gets the protocol object.
     *
     * @return the RMI protocol object
     * @throws RemoteException
     *             RMI communication error
     */
    IRmiProtocol getProtocol() throws RemoteException;

    /**
     * Gets the scope object.
     *
     * @return the RMI scope object
     * @throws Exception
     *             RMI communication error
     * @throws RemoteException
     *             RMI communication error
     */
    IRmiScope getScope() throws RemoteException, Exception;

    /**
     * Closes communicator instance.
     *
     * This method is obsolete. If you want to disconnect the X2C
     * Communicator, please call {@link IRmiCommunicator#disconnect()}.
     *
     * @throws RemoteException
     *             RMI communication error
     */
    @Deprecated
    void quit() throws RemoteException;

    /**
     * Gets the currently loaded model.
     *
     * @return the remote model object
     * @throws Exception
     *             RMI communication error
     * @throws RemoteException
     *             RMI communication error
     */
    IRmiModel getModel() throws RemoteException, Exception;

    /**
     * Sets the passed in model as current model.
     *
     * @param model
     *            model to be set
     * @throws Exception
     *             RMI communication error
     * @throws RemoteException
     *             RMI communication error
     */
    void setModel(Model model) throws RemoteException, Exception;

    /**
     * Checks if the communicator is still alive.
     *
     * @return <b>true</b> if the communicator instance is still alive;
     *         <b>false</b> otherwise
     * @throws RemoteException
     *             RMI communication error
     */
    boolean isCommunicatorAlive() throws RemoteException;

    /**
     * Tells the Communicator to disconnect from the current target.
     *
     * @throws RemoteException
     *             RMI communication error
     */
    void disconnect() throws RemoteException;

    /**
     * Add a listener to be notified every time a connect or disconnect to the
     * target takes a place
     * 
     * @param listener
     *            listener to be added
     * @throws RemoteException
     *             RMI communication error
     */
    void addX2cRMIConnectionListener(IRmiConnectionListener listener) throws RemoteException;

    /**
     * Remove a previously registered listener
     * 
     * @param listener
     *            listener to be removed
     * @throws RemoteException
     *             RMI communication error
     */
    void removeX2cRMIConnectionListener(IRmiConnectionListener listener) throws RemoteException;

    /**
     * Add a listener to be notified every time the model is changed, i.e.
     * another subsystem has been opened
     * 
     * @param listener
     *            listener to be added
     * @throws RemoteException
     *             RMI communication error
     */
    void addX2cRMIModelListener(IRmiModelListener listener) throws RemoteException;

    /**
     * Remove a previously registered model listener
     * 
     * @param listener
     *            listener to be removed
     * @throws RemoteException
     *             RMI communication error
     */
    void removeX2cRMIModelListener(IRmiModelListener listener) throws RemoteException;

    /**
     * Call this method to notify the Communicator that a block mask parameter
     * has been changed.
     *
     * @param event
     *            key data about the parameter and the block to be changed
     * @throws RemoteException
     *             RMI communication error
     */
    void notifyChangeBlockMaskParameter(RmiMaskParameterUpdateEvent event) throws RemoteException;

    /**
     * Sets the library paths that X2C should be using after a restart.
     *
     * @param libraries
     *            collection of library pathes to be saved
     * @throws Exception
     *             RMI communication error
     * @throws RemoteException
     *             RMI communication error
     *
     * @see #setWorkDirectory(File)
     */
    @Deprecated
    void setLibrariesPath(List<File> libraries) throws RemoteException, Exception;

    /**
     * Sets the work directory that X2C should be using after a restart.
     *
     * @param directory
     *            path to be saved as work directory
     * @throws Exception
     *             RMI communication error
     * @throws RemoteException
     *             RMI communication error
     *
     * @see #setLibrariesPath(List)
     */
    void setWorkDirectory(File directory) throws RemoteException, Exception;
}
