/*
 * Remote callback interface by which a listener is told of a new model or of one changed block
 * mask parameter.
 */
package at.lcm.x2c.communicator;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.EventListener;

public interface X2cRMIModelListener extends EventListener, Remote{
  
    /**
     * Each method declares RemoteException, as RMI requires of methods in a Remote interface.
     */
    public void setNewModel(X2cRMIModelEvent event) throws RemoteException;

    public void updatedBlockMaskParameter(X2cRMIModelBlockMaskParameterUpdateEvent event) throws RemoteException;
}
