/*
 * Wraps a Scope so its sampling controls can be called over RMI, forwarding each call to the Scope
 * with no added logic. The Scope is either built here from a protocol and model fetched through
 * remote interfaces, or handed in ready-made, as X2cCommunicatorRMI.getScope does.
 */
package at.lcm.x2c.communicator;

import at.lcm.x2c.scope.ChannelConfig;
import at.lcm.x2c.scope.IRmiScope;
import at.lcm.x2c.scope.Scope;
import at.lcm.x2c.scope.TriggerConfig;

import java.io.File;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

public class ScopeRemote extends UnicastRemoteObject implements IRmiScope {
	private static final long serialVersionUID = 1L;

	private Scope scope;

	/**
	 * Fetches the plain Protocol and Model from the remote wrappers and builds a fresh Scope over
	 * them; a failure in either remote call aborts construction.
	 */
	public ScopeRemote(IProtocolRemote protocol, X2cModelRMI_interface model) throws RemoteException, Exception {

		scope = new Scope(protocol.getProtocol(), model.getModel());
	}

	public ScopeRemote(Scope scope) throws RemoteException {
		this.scope = scope;
	}

	@Override
	public void startSampling() throws RemoteException, Exception {
		scope.startSampling();
	}

	/**
	 * Maps to Scope.isFinished, so the remote name differs from the name of the Scope method.
	 */
	@Override
	public boolean isSamplingFinished() throws RemoteException, Exception {
		return scope.isFinished();
	}

	@Override
	public void setSampleTimePrescaler(int sampleTimePrescaler) throws RemoteException, Exception {
		scope.setSampleTimePrescaler(sampleTimePrescaler);
	}

	@Override
	public void addChannelConfig(ChannelConfig channelConfig) throws RemoteException, Exception {
		scope.addChannelConfig(channelConfig);
	}

	@Override
	public void setTriggerConfig(TriggerConfig triggerConfig) throws RemoteException, Exception {
		scope.setTriggerConfig(triggerConfig);
	}

	@Override
	public void removeChannelConfig(short id) throws RemoteException, Exception {
		scope.removeChannelConfig(id);
	}

	@Override
	public int getSampleTimePrescaler() throws RemoteException {
		return scope.getSampleTimePrescaler();
	}

	@Override
	public void startSampling(boolean disableAutoUpdate) throws RemoteException, Exception {
		scope.startSampling(disableAutoUpdate);		
		
	}
	
	@Override
	public void updateSamplingData()  throws RemoteException, Exception {
		scope.updateSamplingData();
	}
	
	@Override
	public boolean isOfflineDataAvailable()  throws RemoteException {
		return scope.isOfflineDataAvailable();
	}
	
	@Override
	public double[][] getVectors()  throws RemoteException, Exception {
		return scope.getVectors();
	}

	@Override
	public void stopSampling() throws RemoteException, Exception {
		scope.stopSampling();
	}

	@Override
	public void setMapFile(File f) throws RemoteException {
		scope.setMapFile(f);
		
	}

	@Override
	public File getMapFile() throws RemoteException {
		return scope.getMapFile();
	}
}
