/*
 * Declares the remote scope operations: configure channels, trigger and sample-time prescaler,
 * start and stop sampling on the target, poll for completion, then fetch the sampled data as
 * vectors. A map file can also be attached and read back.
 */
package at.lcm.x2c.communicator;

import at.lcm.x2c.scope.ChannelConfig;
import at.lcm.x2c.scope.TriggerConfig;

import java.io.File;
import java.rmi.Remote;
import java.rmi.RemoteException;

public interface IScopeRemote extends Remote {
    
    public void startSampling() throws RemoteException, Exception;

	/**
	 * Overload of startSampling that takes a flag to disable automatic updating;
	 * updateSamplingData below refreshes the channel data on request.
	 */
	public void startSampling(boolean disableAutoUpdate) throws RemoteException, Exception;

	/**
	 * Stops sampling on the target.
	 */
	public void stopSampling() throws RemoteException, Exception;

	public boolean isSamplingFinished() throws RemoteException, Exception;

	public void addChannelConfig(ChannelConfig channelConfig) throws RemoteException, Exception;

	public void setTriggerConfig(TriggerConfig triggerConfig) throws RemoteException, Exception;

	public void setSampleTimePrescaler(int sampleTimePrescaler) throws RemoteException, Exception;

	public int getSampleTimePrescaler() throws RemoteException;

	public void removeChannelConfig(short id) throws RemoteException, Exception;
	
	/**
	 * Updates the channel data from the sampled values.
	 */
	public void updateSamplingData() throws RemoteException, Exception;
	
	public boolean isOfflineDataAvailable() throws RemoteException;

	public double[][] getVectors() throws RemoteException, Exception;
	
	public void setMapFile(File f) throws RemoteException;
    
    public File getMapFile() throws RemoteException; 
}
