package at.lcm.x2c.communication.protocol;

import at.lcm.x2c.communication.dsp.ProcessorInfo;

import java.io.IOException;
import java.math.BigInteger;
import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * This interface defines all the services which are provided
 * via remote method invocation.
 */
public interface IRmiProtocol extends Remote {
	
	
    /**
     * Sets up the communication to the control system.
     *
     * @throws java.rmi.RemoteException
     * @throws Exception
     */
    void fopen() throws RemoteException, Exception;

    /**
     * Disconnects from control system. This call must be performed in order
     * to release resources.
     *
     * @throws java.rmi.RemoteException
     * @throws IOException If an I/O error occurred
     */
    void fclose() throws RemoteException, IOException;

    /**
     * Reads back parameters from the Control System.
     *
     * @param blockIdx Block Index (1...n), sequential block ID
     * @return The parameter information loaded from the control system
     * @throws java.rmi.RemoteException
     * @throws Exception
     *
     * @see loadInportBlockData()
     * @see loadOutportBlockData()
     */
    short[] loadParameter(int blockIdx) throws RemoteException, Exception;

    /**
     * Writes parameters back to Control System.
     *
     * @param blockIdx Block Index (1...n), sequential block ID
     * @param newParameterData The parameter data to be written
     * @throws java.rmi.RemoteException
     * @throws Exception
     */
    void saveParameter(int blockIdx, short[] newParameterData)
            throws RemoteException, Exception;

    /**
     * Gets a data array of unsigned 8-bit numbers back from the control system.
     *
     * @param addr The target address in the control system
     * @param size The requested number of values. This is >= 1.
     * @return The data read back from the control system
     * @throws java.rmi.RemoteException
     * @throws Exception
     */
    short[] getRAMBlock8Bit(long addr, int size) throws RemoteException, Exception;
    
    /**
     * Reads a single unsigned 16-bit value. It is returned in an int because a Java short stops at
     * 32767, so 0xFFFF arrives as 65535. The same widening runs through the whole interface: 8-bit
     * values in short, 32-bit in long and 64-bit in BigInteger. Each method of a Remote interface
     * must declare RemoteException, so callers see transport failures apart from the device errors
     * carried by Exception. Array arguments and results are serialized across the call, so changes
     * on one side are never seen on the other.
     */
    int getRAMBlock16Bit(long addr) throws RemoteException, Exception;
    /**
     * Gets a data array of unsigned 16-bit numbers back from the control system.
     *
     * @param addr The target address in the control system
     * @param size The requested number of values. This is >= 1.
     * @return The data read back from the control system
     * @throws java.rmi.RemoteException
     * @throws Exception
     */
    int[] getRAMBlock16Bit(long addr, int size) throws RemoteException, Exception;
    /**
     * Gets a data array of unsigned 32-bit numbers back from the control system.
     *
     * @param addr The target address in the control system
     * @param size The requested number of values. This is >= 1.
     * @return The data read back from the control system
     * @throws java.rmi.RemoteException
     * @throws Exception
     */
    long[] getRAMBlock32Bit(long addr, int size) throws RemoteException, Exception;
    /**
     * Gets a data array of unsigned 64-bit numbers back from the control system.
     *
     * @param addr The target address in the control system
     * @param size The requested number of values. This is >= 1.
     * @return The data read back from the control system
     * @throws java.rmi.RemoteException
     * @throws Exception
     */
     BigInteger[] getRAMBlock64Bit(long addr, int size) throws RemoteException, Exception;
    /**
     * Gets a data array of unsigned numbers back from the control system. For 32 bit
     * systems, this is 32 bit; for 64 bit systems this is 64 bit.
     *
     * @param addr The target address in the control system
     * @param size The requested number of values. This is >= 1.
     * @return The data read back from the control system
     * @throws java.rmi.RemoteException
     * @throws Exception
     */
    long[] getRAMBlockPtr(long addr, int size) throws RemoteException, Exception;
    /**
     * Gets a single unsigned 8-bit number back from the control system.
     *
     * @param addr The target address in the control system
     * @return The value read back from the control system
     * @throws Exception
     * @throws java.rmi.RemoteException
     */
    short getRAMBlock8Bit (long addr) throws RemoteException, Exception;
    
    /**
     * Reads a single unsigned 32-bit value. It is returned as a long so values from 2^31 up stay
     * positive, for example 0x80000000 as 2147483648.
     */
    long getRAMBlock32Bit (long addr) throws RemoteException, Exception;
    
    /**
     * Reads a single value of the target's word width, which is 32 or 64 bit depending on the
     * system, carried in a long.
     */
    long getRAMBlockPtr (long addr) throws RemoteException, Exception;
    
    /**
     * Reads a single unsigned 64-bit value. It comes back as a BigInteger because a long cannot
     * hold values above 2^63-1; 0xFFFFFFFFFFFFFFFF arrives as 18446744073709551615.
     */
    BigInteger getRAMBlock64Bit (long addr) throws RemoteException, Exception;
    
    /**
     * Writes a single unsigned 8-bit number to the control system.
     *
     * @param addr The target address in the control system
     * @param newData The data that is written
     * @throws Exception
     * @throws java.rmi.RemoteException
     */
    void putRAMBlock8Bit(long addr, short newData)
            throws RemoteException, Exception;
    /**
     * Writes an array of unsigned 8-bit numbers to the control system.
     *
     * @param addr The target address in the control system
     * @param newData The data that is written
     * @throws Exception
     * @throws java.rmi.RemoteException
     */
    void putRAMBlock8Bit(long addr, short[] newData)
            throws RemoteException, Exception;
    /**
     * Writes a single unsigned 16-bit number to the control system.
     *
     * @param addr The target address in the control system
     * @param newData The data that is written
     * @throws Exception
     * @throws java.rmi.RemoteException
     */
    void putRAMBlock16Bit(long addr, int newData)
            throws RemoteException, Exception;
    /**
     * Writes an array of unsigned 16-bit numbers to the control system.
     *
     * @param addr The target address in the control system
     * @param newData The data that is written
     * @throws Exception
     * @throws java.rmi.RemoteException
     */
    void putRAMBlock16Bit(long addr, int[] newData)
            throws RemoteException, Exception;
    /**
     * Writes a single unsigned 32-bit number to the control system.
     *
     * @param addr The target address in the control system
     * @param newData The data that is written
     * @throws Exception
     * @throws java.rmi.RemoteException
     */
    void putRAMBlock32Bit(long addr, long newData)
            throws RemoteException, Exception;
    /**
     * Writes an array of unsigned 32-bit numbers to the control system.
     *
     * @param addr The target address in the control system
     * @param newData The data that is written
     * @throws Exception
     * @throws java.rmi.RemoteException
     */
    void putRAMBlock32Bit(long addr, long[] newData)
            throws RemoteException, Exception;
    /**
     * Writes a single unsigned 64-bit number to the control system.
     *
     * @param addr The target address in the control system
     * @param newData The data that is written
     * @throws Exception
     * @throws java.rmi.RemoteException
     */
     void putRAMBlock64Bit(long addr, BigInteger newData) throws RemoteException, Exception;
    /**
     * Writes an array of unsigned 64-bit numbers to the control system.
     *
     * @param addr The target address in the control system
     * @param newData The data that is written
     * @throws Exception
     * @throws java.rmi.RemoteException
     */
     void putRAMBlock64Bit(long addr, BigInteger[] newData) throws RemoteException, Exception;
    /**
     * Writes a c-style word to the control system.
     *
     * @param addr The target address in the control system
     * @param newData The data that is written
     * @throws Exception
     * @throws java.rmi.RemoteException
     */
     void putRAMBlockPtr(long addr, long newData) throws RemoteException, Exception;
    /**
     * Writes an array of c-style words to the control system.
     *
     * @param addr The target address in the control system
     * @param newData The data that is written
     * @throws Exception
     * @throws java.rmi.RemoteException
     */
     void putRAMBlockPtr(long addr, long[] newData) throws RemoteException, Exception;

    /**
     * Gets an Inport Block parameter block back from the control system.
     *
     * @param blockIdx 1-based block index, as given by the sequential sorted
     * xml-based block ID
     * @return The block parameter, which is C-structure based
     * @throws java.rmi.RemoteException
     * @throws Exception
     *
     * @see loadParameter()
     * @see loadOutportBlockData()
     */
    short[] loadInportBlockData(int blockIdx) throws RemoteException, Exception;

    /**
     * Gets an Outport Block parameter block back from the control system.
     *
     * @param blockIdx 1-based block index, as given by the sequential sorted
     * xml-based block ID
     * @return The block parameter, which is C-structure based
     * @throws java.rmi.RemoteException
     * @throws Exception
     *
     * @see loadParameter()
     * @see loadInportBlockData()
     */
    short[] loadOutportBlockData(int blockIdx) throws RemoteException, Exception;

    /**
     * Loads mask parameters from control system.
     *
     * @param blockIdx 1-based block index, as given by the xml-based block ID
     * @return The internal mask parameters read from control system
     * @throws java.rmi.RemoteException
     * @throws Exception
     *
     * @see loadParameter()
     */
    short[] loadMaskParameter(int blockIdx) throws RemoteException, Exception;

    /**
     * Writes mask parameters back to control system.
     *
     * @param blockIdx 1-based block index, as given by the xml-based block ID
     * @param maskParameter The internal mask parameter information to be sent
     * back to the control system.
     * @throws java.rmi.RemoteException
     * @throws Exception
     */
    void saveMaskParameter(int blockIdx, short[] maskParameter)
            throws RemoteException, Exception;


    /**
     * Writes the DspState to a connected control system.
     *
     * @param newDspState The new DSP state
     * @throws java.rmi.RemoteException
     * @throws Exception
     *
     * @see getDspState()
     */
    void putDspState(DspState newDspState) throws RemoteException, Exception;

    /**
     * Reads the DspState from a connected control system.
     *
     * @return The current DSP state
     * @throws java.rmi.RemoteException
     * @throws Exception
     *
     * @see putDspState()
     */
    DspState getDspState() throws RemoteException, Exception;

   
    /**
     * Version of Server
     * @return The server version
     * @throws RemoteException 
     */
    int getVersion() throws RemoteException;
    
    /**
     * Declares Exception as well as RemoteException. An exception thrown on the server is
     * marshalled and rethrown in the RMI client, so the client must handle both.
     */
    void reboot() throws RemoteException, Exception;
    
    /**
     * Protocol used for communication.
     * @return The protocol
     * @throws RemoteException
     */
    Protocol getProtocol() throws RemoteException;
    
    /**
     * Declares only RemoteException, so implementations cannot pass on checked device errors here.
     * The ProcessorInfo result crosses RMI by value, which requires it to be serializable unless
     * it is itself remote.
     */
    ProcessorInfo getProcessorInfoData() throws RemoteException;
}
