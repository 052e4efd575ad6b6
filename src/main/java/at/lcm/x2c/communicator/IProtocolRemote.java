/*
 * Declares the remote operations a client can call on a target connection over Java RMI: reading
 * and writing parameter buffers, raw RAM blocks at 8, 16, 32 and 64 bit width, inport and outport
 * block data and mask parameters, plus setting and reading the DSP state and rebooting. Every
 * method declares RemoteException as the Remote contract requires, and most also declare Exception
 * so failures on the target side reach the caller unchanged.
 */
package at.lcm.x2c.communicator;

import at.lcm.x2c.communication.protocol.DspState;
import at.lcm.x2c.communication.protocol.Protocol;

import java.math.BigInteger;
import java.rmi.Remote;
import java.rmi.RemoteException;

public interface IProtocolRemote extends Remote {
	public short[] loadParameter(int bufferID) throws RemoteException, Exception;

	public void saveParameter(int bufferID, short[] data) throws RemoteException, Exception;

	/**
	 * Each read width uses a Java element type one step wider than the word, so the full unsigned
	 * range fits, e.g. 0..255 in a short and 0..65535 in an int, while 64-bit words need
	 * BigInteger.
	 */
	public short[] getRAMBlock8Bit(long address, int length) throws RemoteException, Exception;

	public int[] getRAMBlock16Bit(long address, int length) throws RemoteException, Exception;

	public long[] getRAMBlock32Bit(long address, int length) throws RemoteException, Exception;
	
	public BigInteger[] getRAMBlock64Bit(long address, int length) throws RemoteException, Exception;

	/**
	 * Writes come as a single-value and an array overload for each width, using the same element
	 * types as the matching reads.
	 */
	public void putRAMBlock8Bit(long address, short data) throws RemoteException, Exception;

	public void putRAMBlock8Bit(long address, short[] data) throws RemoteException, Exception;

	public void putRAMBlock16Bit(long address, int data) throws RemoteException, Exception;

	public void putRAMBlock16Bit(long address, int[] data) throws RemoteException, Exception;

	public void putRAMBlock32Bit(long address, long data) throws RemoteException, Exception;

	public void putRAMBlock32Bit(long address, long[] data) throws RemoteException, Exception;
	
	public void putRAMBlock64Bit(long address, BigInteger data) throws RemoteException, Exception;
    
    public void putRAMBlock64Bit(long address, BigInteger[] data) throws RemoteException, Exception;

	public short[] loadInportBlockData(int inportBlockID) throws RemoteException, Exception;

	public short[] loadOutportBlockData(int outportBlockID) throws RemoteException, Exception;

	public short[] loadMaskParameter(int address) throws RemoteException, Exception;

	public void saveMaskParameter(int address, short[] data) throws RemoteException, Exception;


	public void putDspState(DspState newDspState) throws RemoteException, Exception;

	public DspState getDspState() throws RemoteException, Exception;

	public void reboot() throws RemoteException, Exception;
	
	public int getVersion() throws RemoteException;
	
	public Protocol getProtocol() throws RemoteException;
}
