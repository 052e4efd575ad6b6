/*
 * Publishes a Protocol over Java RMI. Construction exports this object as a remote server, and
 * each IRmiProtocol call except getProtocol is passed unchanged to the wrapped protocol, which
 * holds all connection and device state. Arguments and results cross the RMI boundary by
 * serialization, and exceptions thrown by the protocol propagate to the remote caller. Per the
 * interface contract, clients open the link with fopen before data calls and release it with
 * fclose.
 */
package at.lcm.x2c.communication.protocol;

import at.lcm.x2c.communication.dsp.ProcessorInfo;

import java.io.IOException;
import java.math.BigInteger;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

/**
 * RMI access to a protocol via RMI Client/Service structure.
 */
public final class RmiProtocol extends UnicastRemoteObject implements IRmiProtocol {

    private static final long serialVersionUID = 1L;
    /**
     * Set once in the constructor and never null-checked; a null argument surfaces only as a
     * NullPointerException on the first remote call.
     */
    private final Protocol protocol;

    /**
     * Constructor
     * @param protocol The protocol all calls are delegated to
     * @throws RemoteException
     */
    public RmiProtocol(Protocol protocol) throws RemoteException {
        // The UnicastRemoteObject no-argument constructor exports this object on an anonymous
        // port, so it can accept remote calls as soon as construction returns; an export failure
        // raises the declared RemoteException.
        super();
        this.protocol = protocol;
    }

    @Override
    public short[] loadParameter(int blockIdx)
            throws RemoteException, Exception {
        // The returned array is serialized back to the RMI client, so client-side changes to it
        // never reach the server's data.
        return protocol.loadParameter(blockIdx);
    }

    @Override
    public void saveParameter(int blockIdx, short[] newParameterData)
            throws RemoteException, Exception {
        // The serialized copy of newParameterData is what reaches the protocol, not the client's
        // own array.
        protocol.saveParameter(blockIdx, newParameterData);
    }

    @Override
    public short[] getRAMBlock8Bit(long addr, int size)
            throws RemoteException, Exception {
        // The interface requires size of at least 1; this method passes size through without
        // checking it.
        return protocol.getRAMBlock8Bit(addr, size);
    }

    @Override
    public int[] getRAMBlock16Bit(long addr, int size)
            throws RemoteException, Exception {
        return protocol.getRAMBlock16Bit(addr, size);
    }

    @Override
    public long[] getRAMBlock32Bit(long addr, int size)
            throws RemoteException, Exception {
        return protocol.getRAMBlock32Bit(addr, size);
    }
    
     /**
      * Single-value and array overloads of each put and get map one-to-one onto the same-named
      * protocol overloads.
      */
     @Override
    public void putRAMBlock8Bit(long addr, short newData)
            throws RemoteException, Exception {
        protocol.putRAMBlock8Bit(addr, newData);
    }

    @Override
    public void putRAMBlock8Bit(long addr, short[] newData)
            throws RemoteException, Exception {
        protocol.putRAMBlock8Bit(addr, newData);
    }

    @Override
    public void putRAMBlock16Bit(long addr, int newData)
            throws RemoteException, Exception {
        protocol.putRAMBlock16Bit(addr, newData);
    }

    @Override
    public void putRAMBlock16Bit(long addr, int[] newData)
            throws RemoteException, Exception {
        protocol.putRAMBlock16Bit(addr, newData);
    }

    @Override
    public void putRAMBlock32Bit(long addr, long newData)
            throws RemoteException, Exception {
        protocol.putRAMBlock32Bit(addr, newData);
    }

    @Override
    public void putRAMBlock32Bit(long addr, long[] newData)
            throws RemoteException, Exception {
        protocol.putRAMBlock32Bit(addr, newData);
    }

    @Override
    public short[] loadInportBlockData(int blockIdx)
            throws RemoteException, Exception {
        return protocol.loadInportBlockData(blockIdx);
    }

    @Override
    public short[] loadOutportBlockData(int blockIdx)
            throws RemoteException, Exception {
        return protocol.loadOutportBlockData(blockIdx);
    }

    @Override
    public short[] loadMaskParameter(int blockIdx)
            throws RemoteException, Exception {
        return protocol.loadMaskParameter(blockIdx);
    }

    @Override
    public void saveMaskParameter(int blockIdx, short[] maskParameter)
            throws RemoteException, Exception {
        protocol.saveMaskParameter(blockIdx, maskParameter);
    }

    @Override
    public void putDspState(DspState newDspState)
            throws RemoteException, Exception {
        // A DspState argument travels to the server by serialization before the protocol writes it
        // to the device.
        protocol.putDspState(newDspState);
    }

    @Override
    public DspState getDspState() throws RemoteException, Exception {
        return protocol.getDspState();
    }

    @Override
    public int getVersion() throws RemoteException {
        // Returns the wrapped protocol's version; this wrapper reports no version of its own.
        return protocol.getVersion();
    }

	@Override
	public BigInteger[] getRAMBlock64Bit(long addr, int size) throws RemoteException, Exception {
		return protocol.getRAMBlock64Bit(addr, size);
	}

	@Override
	public void putRAMBlock64Bit(long addr, BigInteger newData) throws RemoteException, Exception {
		protocol.putRAMBlock64Bit(addr, newData);
	}

	@Override
	public void putRAMBlock64Bit(long addr, BigInteger[] newData) throws RemoteException, Exception {
		protocol.putRAMBlock64Bit(addr, newData);
	}

	@Override
	public void reboot() throws RemoteException, Exception {
		protocol.reboot();
	}

    @Override
    public Protocol getProtocol() throws RemoteException {
        // The only method that does not delegate: remote callers always get
        // UnsupportedOperationException instead of the underlying Protocol object.
        throw new UnsupportedOperationException("Feature not available in this edition");
    }

	@Override
	public long getRAMBlockPtr(long addr) throws RemoteException, Exception {
		return protocol.getRAMBlockPtr(addr);
	}
	

	@Override
    public long[] getRAMBlockPtr(long addr, int size) throws RemoteException, Exception {
		return protocol.getRAMBlockPtr(addr, size);
	}

	@Override
	public ProcessorInfo getProcessorInfoData() throws RemoteException {
		// Declares only RemoteException, so this compiles only because the protocol's
		// getProcessorInfoData throws no other checked exception.
		return protocol.getProcessorInfoData();
	}

	@Override
	public void putRAMBlockPtr(long address, long data) throws RemoteException, Exception {
		protocol.putRAMBlockPtr(address, data);
	}

	@Override
	public void putRAMBlockPtr(long address, long[] data) throws RemoteException, Exception {
		protocol.putRAMBlockPtr(address, data);
	}
	
	@Override
	public short getRAMBlock8Bit(long addr) throws RemoteException, Exception {
		return protocol.getRAMBlock8Bit(addr);
	}

	@Override public int getRAMBlock16Bit(long addr)
			throws RemoteException, Exception {
		return protocol.getRAMBlock16Bit(addr);
	}

	@Override public long getRAMBlock32Bit(long addr)
			throws RemoteException, Exception {
		return protocol.getRAMBlock32Bit(addr);
	}

	@Override
	public BigInteger getRAMBlock64Bit(long addr) throws RemoteException, Exception {
		return protocol.getRAMBlock64Bit(addr);
	}

	@Override
	public void fopen() throws RemoteException, Exception {
		// Opens the connection on the wrapped protocol; the RMI export of this object does not
		// depend on it.
		protocol.fopen();
	}

	@Override
	public void fclose() throws RemoteException, IOException {
		// Closes only the protocol's connection; this object remains exported and reachable by
		// clients after the call.
		protocol.fclose();
		
	}
}
