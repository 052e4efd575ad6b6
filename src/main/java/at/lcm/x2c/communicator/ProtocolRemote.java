/*
 * Exposes a local Protocol through RMI by forwarding every IProtocolRemote call one to one to the
 * wrapped instance, which holds all target state. Results and exceptions from the Protocol pass
 * through untouched, so a failure on the target connection reaches the remote caller as the
 * original exception. X2cCommunicatorRMI builds one of these around the Communicator's current
 * protocol each time a client asks for it.
 */
package at.lcm.x2c.communicator;

import at.lcm.x2c.communication.protocol.DspState;
import at.lcm.x2c.communication.protocol.Protocol;

import java.math.BigInteger;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

/**
 * Extending UnicastRemoteObject exports each instance for remote calls as soon as the implicit
 * super constructor runs, which is why the constructor declares RemoteException.
 */
public class ProtocolRemote extends UnicastRemoteObject implements IProtocolRemote {
	private static final long serialVersionUID = 1L;

	/**
	 * The single target connection that all calls go to; it is set in the constructor and not
	 * reassigned anywhere in this class.
	 */
	private Protocol protocol;

	/**
	 * Package-private, so only classes in this package, such as X2cCommunicatorRMI, can create
	 * instances.
	 */
	ProtocolRemote(Protocol protocol) throws RemoteException {
		this.protocol = protocol;
	}
	
	@Override
	public short[] loadParameter(int bufferID) throws Exception {
		return protocol.loadParameter(bufferID);
	}

	@Override
	public void saveParameter(int bufferID, short[] data) throws RemoteException, Exception {
		protocol.saveParameter(bufferID, data);
	}

	@Override
	public short[] getRAMBlock8Bit(long address, int length) throws RemoteException, Exception {
		return protocol.getRAMBlock8Bit(address, length);
	}

	@Override
	public int[] getRAMBlock16Bit(long address, int length) throws RemoteException, Exception {
		return protocol.getRAMBlock16Bit(address, length);
	}

	@Override
	public long[] getRAMBlock32Bit(long address, int length) throws RemoteException, Exception {
		return protocol.getRAMBlock32Bit(address, length);
	}

	@Override
	public void putRAMBlock8Bit(long address, short data) throws RemoteException, Exception {
		protocol.putRAMBlock8Bit(address, data);
	}

	@Override
	public void putRAMBlock8Bit(long address, short[] data) throws RemoteException, Exception {
		protocol.putRAMBlock8Bit(address, data);
	}

	@Override
	public void putRAMBlock16Bit(long address, int data) throws RemoteException, Exception {
		protocol.putRAMBlock16Bit(address, data);
	}

	@Override
	public void putRAMBlock16Bit(long address, int[] data) throws RemoteException, Exception {
		protocol.putRAMBlock16Bit(address, data);
	}

	@Override
	public void putRAMBlock32Bit(long address, long data) throws RemoteException, Exception {
		protocol.putRAMBlock32Bit(address, data);
	}

	@Override
	public void putRAMBlock32Bit(long address, long[] data) throws RemoteException, Exception {
		protocol.putRAMBlock32Bit(address, data);
	}

	@Override
	public short[] loadInportBlockData(int inportBlockID) throws RemoteException, Exception {
		return protocol.loadInportBlockData(inportBlockID);
	}

	@Override
	public short[] loadOutportBlockData(int outportBlockID) throws RemoteException, Exception {
		return protocol.loadOutportBlockData(outportBlockID);
	}

	@Override
	public short[] loadMaskParameter(int address) throws RemoteException, Exception {
		return protocol.loadMaskParameter(address);
	}

	@Override
	public void saveMaskParameter(int address, short[] data) throws RemoteException, Exception {
		 protocol.saveMaskParameter(address, data);
	}

	@Override
	public void putDspState(DspState newDspState) throws RemoteException, Exception {
		protocol.putDspState(newDspState);
	}

	@Override
	public DspState getDspState() throws RemoteException, Exception {
		return protocol.getDspState();
	}

	@Override
	public int getVersion() throws RemoteException {
		return protocol.getVersion();
	}

	@Override
	public BigInteger[] getRAMBlock64Bit(long address, int length) throws RemoteException, Exception {
		return protocol.getRAMBlock64Bit(address, length);
	}

	@Override
	public void putRAMBlock64Bit(long address, BigInteger data) throws RemoteException, Exception {
		protocol.putRAMBlock64Bit(address, data);		
	}

	@Override
	public void putRAMBlock64Bit(long address, BigInteger[] data) throws RemoteException, Exception {
		protocol.putRAMBlock64Bit(address, data);			
	}

	/**
	 * Forwards the reboot request; this wrapper keeps no state of its own that would need
	 * resetting afterwards.
	 */
	@Override
	public void reboot() throws RemoteException, Exception {
		protocol.reboot();
	}

	/**
	 * Returns the wrapped Protocol itself; the first ScopeRemote constructor uses it to build a
	 * Scope on the same connection.
	 */
	@Override
	public Protocol getProtocol() throws RemoteException {
		return protocol;
	}

}
