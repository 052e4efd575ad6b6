package at.lcm.communication.hardware;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import peak.can.basic.PCANBasic;
import peak.can.basic.TPCANBaudrate;
import peak.can.basic.TPCANHandle;
import peak.can.basic.TPCANMode;
import peak.can.basic.TPCANMsg;
import peak.can.basic.TPCANParameter;
import peak.can.basic.TPCANParameterValue;
import peak.can.basic.TPCANStatus;
import peak.can.basic.TPCANType;

/**
 * Class for connecting the PCAN USB Stick.
 * Direct hardware access to the CAN-Bus by a PEAK
 * PCAN-USB device.
 *
 */
public class PCAN extends HwInterface
{
    /**
     * Not referenced by the methods here; fwrite splits data with the literal 8, the largest
     * classic CAN payload.
     */
    private static final byte MAXSIZE = 8;
    private PCANBasic pcan;
    private TPCANHandle channel;
    private TPCANBaudrate baudrate;
    private TPCANMode mode;
    private int txId;
    private int rxId;
    /**
     * Read timeout in milliseconds. readBytes turns it into 100 ms polling steps.
     */
    private int timeout;
    private EmergencyShutdown shutdownThread;
    /**
     * Bytes already received but not yet handed out by readBytes, oldest first. Surplus bytes from
     * a frame wait here for the next call.
     */
    private List<Byte> buffer;
    /**
     * One timed message per CAN id. setTimedMessage with an existing id replaces the entry.
     */
    private Map<Integer, TimedMessage> timedMsg = new HashMap<Integer, TimedMessage>();

    /**
     * Creates a new CAN-Bus class with USB channel 1, speed (baudrate) 125 KBit/s and standard mode.
     * @throws java.lang.Exception  For additional information look at the CAN-API documentation.
     */
    public PCAN()
            throws Exception
    {
        this(TPCANHandle.PCAN_USBBUS1);
    }

    /**
     * Creates a new CAN-Bus class with custom USB channel.
     * @param channel  USB channel / device, e.g. PCAN_USBBUS1 (See documentation of library)
     * @throws java.lang.Exception  For additional information look at the PCAN API documentation.
     */
    public PCAN(TPCANHandle channel)
            throws Exception
    {
        this(channel, TPCANBaudrate.PCAN_BAUD_125K, TPCANMode.PCAN_MODE_STANDARD);
    }

    /**
     * Creates a new CAN-Bus class.
     * @param channel  USB channel / device, e.g. PCAN_USBBUS1 (See documentation of library)
     * @param baudrate  Baudrate of CAN-Bus
     * @param mode  Standard or extended CAN-ID mode 
     * @throws java.lang.Exception  For additional information look at the PCAN API documentation.
     */
    public PCAN(TPCANHandle channel, TPCANBaudrate baudrate, TPCANMode mode)
            throws Exception
    {
        // Argument order is rxId then txId, so the defaults are rx 0x7F1 and tx 0x7F0.
        this(channel, baudrate, mode, 0x7F1, 0x7F0);
    }

    /**
     * Creates a new CAN-Bus class with additional parameters. 
     * @param channel  USB channel / device, e.g. PCAN_USBBUS1 (See documentation of library)
     * @param baudrate  Baudrate of CAN-Bus
     * @param mode  Standard or extended CAN-ID mode 
     * @param rxId identifier of receiving device
     * @param txId identifier of target device
     * @throws java.lang.Exception  For additional information look at the PCAN API documentation.
     */
    public PCAN(TPCANHandle channel, TPCANBaudrate baudrate, TPCANMode mode, int rxId, int txId)
            throws Exception
    {
        pcan = new PCANBasic();
        this.channel = channel;
        this.baudrate = baudrate;
        this.mode = mode;
        this.rxId = rxId;
        this.txId = txId;
        timeout = 3000;
        // Created once per object and registered only while the channel is open. Runtime refuses
        // to register the same hook thread twice.
        shutdownThread = new EmergencyShutdown();
        buffer = new ArrayList<Byte>();
        // Runs last, after all fields are set. A failure loading the native library or
        // initialising the API aborts construction.
        checkRequirements();
    }

    /**
     * Writes complex data objects into XML structure.
     * @param xmlWriter Instance of the XML stream-writer.
     * @throws java.lang.Exception on XML write errors
     * @see <code>HwInterface.obj2xml</code>
     */
    @Override
    public void obj2xml( XMLStreamWriter xmlWriter )
            throws Exception
    {
        // The element is named after the direct superclass, so a PCANControl is written as a PCAN
        // element. The "object" attribute records the concrete class.
        xmlWriter.writeStartElement( this.getClass().getSuperclass().getSimpleName() );
        xmlWriter.writeAttribute( "object", this.getClass().getSimpleName() );
        xmlWriter.writeAttribute( "Speed", baudrate.toString() );
        xmlWriter.writeAttribute( "Mode", mode.toString() );
        xmlWriter.writeAttribute( "TxID", Integer.toHexString( this.txId ) );
        xmlWriter.writeAttribute( "RxID", Integer.toHexString( this.rxId ) );
        xmlWriter.writeEndElement();
    }

    /**
     * Restores the complex data objects from XML structure.
     * @param xmlReader Initalised XML stream-reader.
     * @throws java.lang.Exception on XML read errors or invalid attribute values
     * @see <code>HwInterface.xml2obj</code>
     */
    @Override
    public void xml2obj( XMLStreamReader xmlReader )
            throws Exception
    {
        if ( xmlReader.isStartElement() ) {
            // Enum.valueOf rejects missing or unknown names with an exception, so each attribute
            // must hold the exact constant name written by obj2xml.
            baudrate = TPCANBaudrate.valueOf( xmlReader.getAttributeValue( null, "Speed" ) );
            mode = TPCANMode.valueOf( xmlReader.getAttributeValue( null, "Mode" ) );
            // IDs are stored as hex without a prefix (0x7F0 is written as "7f0"), so radix 16 is
            // needed to read them back.
            this.txId = Integer.valueOf( xmlReader.getAttributeValue( null, "TxID" ), 16 );
            this.rxId = Integer.valueOf( xmlReader.getAttributeValue( null, "RxID" ), 16 );
            // Moves the reader past the start element that was consumed here.
            xmlReader.next();
        }
    }

    /**
     * Opens the connection to the CAN interface.
     * @see <code>HwInterface.fopen</code>
     * @throws <code>IOException</code>
     */
    @Override
    public void fopen()
            throws IOException
    {
        // The hook is registered before Initialize so that the channel is uninitialised if the JVM
        // exits while it is open.
        Runtime.getRuntime().addShutdownHook( shutdownThread );
        TPCANStatus status = pcan.Initialize( channel, baudrate,  TPCANType.PCAN_TYPE_NONE, 0, (short) 0 );
        if ( status != TPCANStatus.PCAN_ERROR_OK ) {
            Runtime.getRuntime().removeShutdownHook( shutdownThread );
            throw new IOException( "Error initializing PCAN channel: " + status );
        }
        // Only frames with exactly rxId pass. A changed rxId takes effect only on the next fopen.
        pcan.FilterMessages(channel, rxId, rxId, mode);
        pcan.Reset(channel);
    }

    /**
     * Closes the connection to the CAN interface.
     * @see <code>HwInterface.fclose</code>
     */
    @Override
    public void fclose() {

        // stop only sets a flag. Each sender thread ends after its current sleep, so at most one
        // more frame may be written per running message.
        for (TimedMessage curMsg : timedMsg.values()) {
            curMsg.stop();
        }
        pcan.Uninitialize(channel);
        // Removed so the emergency hook does not uninitialise again at JVM exit after a normal
        // close.
        Runtime.getRuntime().removeShutdownHook(shutdownThread);
    }

    /**
     * Writes data to the CAN-Bus.
     * @param data2write Data to send over CAN
     * @see <code>HwInterface.fwrite</code>
     * @throws <code>IOException</code>
     */
    @Override
    public void fwrite( int data2write )
            throws IOException
    {
        int[] tmp = { data2write };
        fwrite( tmp );
    }

    /**
     * Adds a timed message to the internal buffer.
     * @param id CAN identifier
     * @param data message data
     * @param delay delay between message sendings
     * @param isExtended true if an extended ID is used
     */
    public void setTimedMessage(int id, short[] data, long delay, boolean isExtended) {
        // Any previous entry for this id is stopped and replaced here.
        TimedMessage old = timedMsg.put(id, new TimedMessage(this, id, data, delay, isExtended));
        if (old != null) {
            old.stop();
        }
    }

    /**
     * Starts sending of a timed message
     * @param id CAN identifier, example: 0x1515
     * @throws java.lang.Exception Throws exception if the CAN ID hasn't been set before
     */
    public void startTimedMessage(int id) throws Exception {
        if (!timedMsg.containsKey(id)) {
            throw new Exception("Message with ID 0x" + Integer.toHexString(id) + " doesn't exist");
        }
        // Every start launches a new sender thread. Starting twice without stop leaves two threads
        // sending the same frame.
        timedMsg.get(id).start();
    }

    /**
     * Stops sending of a timed message
     * @param id CAN identifier, example: 0x1515
     * @throws java.lang.Exception Throws exception if the CAN ID hasn't been set before
     */
    public void stopTimedMessage(int id) throws Exception {
        if (!timedMsg.containsKey(id)) {
            throw new Exception("Message with ID 0x" + Integer.toHexString(id) + " doesn't exist");
        }
        timedMsg.get(id).stop();
    }

    /**
     * Writes data to the CAN-Bus. All data will be automatically separated into
     * 8 bytes packets.
     * @param id CAN ID
     * @param msgType message mode (the configured mode is used for sending)
     * @param writeData Data to send over the CAN-Bus
     */
    public void fwrite(int id, TPCANMode msgType, int[] writeData)
            throws IOException
    {
        // The data is split into frames of at most 8 bytes. For example, 20 values go out as
        // frames of 8, 8 and 4, and an empty array sends nothing.
        int dataLen = writeData.length;
        int sent = 0;
        int diff;
        while ((diff = dataLen - sent) > 0)
        {
            if (diff > 8)
                diff = 8;
            byte[] tmpData = new byte[diff];
            for (byte i = 0; i < diff; i++)
            {
                // Only the low 8 bits of each value are kept, so 0x1FF is sent as 0xFF.
                tmpData[i] = Integer.valueOf(writeData[sent + i]).byteValue();
            }
            // msgType is not used here. The frame type comes from the configured mode.
            TPCANMsg writeMsg = new TPCANMsg(id, mode.getValue(), (byte) tmpData.length, tmpData);
            pcan.Write(channel,writeMsg);
            sent += diff;
        }
    }

    /**
     * Writes data to the CAN-Bus. All data will be automatically separated into
     * 8 bytes packets.
     * @param id CAN ID
     * @param writeData Data to send over the CAN-Bus
     * @throws java.lang.Exception on write errors
     */
    public void fwrite(int id, int[] writeData)
            throws Exception
    {
        fwrite( id, mode, writeData );
    }

    /**
     * Writes data to the TX-ID on the CAN-Bus. All data will be automatically separated into
     * 8 bytes packets.
     * @param data2write Data to send over the CAN-Bus
     * @see <code>HwInterface.fwrite</code>
     * @throws <code>IOException</code>
     */
    @Override
    public void fwrite( int[] data2write )
            throws IOException
    {
        fwrite( txId, mode, data2write );
    }

    /**
     * Reads the requested number of bytes. Bytes of a received message that
     * exceed the requested amount are kept in an internal buffer for the next call.
     * @param amount Number of requested bytes
     * @return the requested bytes
     */
    private byte[] readBytes( int amount )
            throws IOException
    {
        logger.entry( amount );
        // Zero or negative amounts are rejected, so fread(0) throws IllegalArgumentException.
        if ( amount < 1 ) {
            throw logger.throwing( new IllegalArgumentException( "Number of bytes must be greater than 0" ));
        }
        byte[] tmpBuf;
        // The request is served entirely from earlier surplus bytes, without touching the bus.
        if ( amount <= buffer.size() ) {
            tmpBuf = new byte[amount];
            for ( int i = 0; i < amount; i++ ) {
                tmpBuf[i] = buffer.get(0);
                buffer.remove(0);
            }
            return logger.exit( tmpBuf );
        } 
        //-- Read data from CAN-Bus
        int cntTimeout = timeout / 100;
        TPCANMsg rcvMessage = new TPCANMsg();
        int remaining = amount - buffer.size();
        logger.debug( "Remaining bytes: {}", remaining );
        boolean transferComplete = false;
        while ( !transferComplete ) {
            TPCANStatus status = pcan.Read(channel, rcvMessage, null );
            if (status == TPCANStatus.PCAN_ERROR_OK) {
                // Once data arrives, only three further empty 100 ms polls are tolerated between
                // frames, whatever the configured timeout.
                cntTimeout = 3;
                byte curMsgLen = rcvMessage.getLength();
                // This frame completes the request. The result is the buffered bytes followed by
                // the first `remaining` bytes of the frame.
                if ( remaining <= curMsgLen ) {
                    tmpBuf = new byte[buffer.size() + remaining];
                    for ( int i = 0; i < buffer.size(); i++ ) {
                        tmpBuf[i] = buffer.get( i );
                    }
                    for ( int i = 0; i < remaining; i++ ) {
                        tmpBuf[buffer.size() + i] = rcvMessage.getData()[i];
                    }
                    buffer.clear();
                    // This equals `remaining`. For example, with 3 bytes still needed and an
                    // 8-byte frame, bytes 3 to 7 are kept for the next call.
                    int start = curMsgLen - (curMsgLen - remaining);
                    for ( int i = start; i < curMsgLen; i++ ) {
                        buffer.add( rcvMessage.getData()[i] );
                    }
                    remaining = 0;
                    transferComplete = true;
                    return tmpBuf;
                }
                // The frame does not complete the request, so all its bytes are buffered and
                // another frame is read.
                remaining -= curMsgLen;
                for ( int i = 0; i < curMsgLen; i++ ) {
                    buffer.add( rcvMessage.getData()[i] );
                }
            } else {
                if ( cntTimeout-- == 0 ) {
                    transferComplete = true;
                    throw logger.throwing( new IOException( "Timeout" ));
                }
                try {
                    Thread.sleep( 100 );
                } catch ( InterruptedException ie ) {
                    // Restores the interrupt flag. Polling continues and still ends only by data
                    // or timeout.
                    Thread.currentThread().interrupt();
                    logger.error( "Interrupted during delay: {}", ie );
                }
            }
        }
        return logger.exit( null );
    }

    /**
     * Reads one byte from CAN.
     * @return single byte which is contained within the buffer
     * @throws <code>IOException</code>
     */
    @Override
    public int fread()
            throws IOException
    {
        return fread(1)[0];
    }

    /**
     * Wrapper-method for reading the requested number of bytes.
     * See <code>readBytes</code> internal routine for details.
     * @param bytes2read Number of requested bytes
     * @return Array which contains the requested data as unsigned values.
     * @throws <code>IOException</code>
     */
    @Override
    public int[] fread( int bytes2read )
            throws IOException
    {
        byte[] tmpBuffer = readBytes( bytes2read );
        int[] intBuffer = new int[tmpBuffer.length];
        for ( int i = 0; i < intBuffer.length; i++ ) {
            // Masks a signed byte to 0..255. For example, (byte) 0xF0 is -16 and becomes 240.
            intBuffer[i] = ((int) tmpBuffer[i]) & 0xFF;
        }
        return intBuffer;
    }

    /**
     * Sets the Timeout for the communication.
     * @param timeout Timeout in ms
     */
    @Override
    public void setTimeOut( int timeout )
    {
        this.timeout = timeout;
    }

    /**
     * Gets the Timeout for the communication in ms.
     * @return Timeout in ms.
     */
    @Override
    public int getTimeOut()
    {
        return timeout;
    }

    /**
     * Check if all requirements to communicate are fulfilled.
     * This will load the PCANBasic native library
     * and initialise the API.
     */
    protected void checkRequirements()
            throws Exception {
        // Must succeed before any PCANBasic call. The library name is resolved through
        // java.library.path.
        System.loadLibrary("PCANBasic");
        if ( !pcan.initializeAPI() ) {
            throw new Exception( "Error initializing PCAN-USB API" );
        }
    }

    //-- Standard functionality --//

    /**
     * Not implemented.
     */
    @Override
    public int getRxAvailable()
            throws Exception
    {
        throw new Exception( "Not supported" );
    }

    /**
     * Not implemented.
     */
    @Override
    public boolean isRxAvailable()
            throws Exception
    {
        throw new Exception( "Not supported" );
    }

    /**
     * Runs only as a JVM shutdown hook while the channel is open.
     */
    class EmergencyShutdown extends Thread {

        public void run() {
            System.out.println( "Emergency uninitialize" );
            pcan.Uninitialize( channel );
            // After this any further use of the PCANBasic handle on this object throws
            // NullPointerException.
            pcan = null;
        }
    }

    public TPCANBaudrate getBaudrate() {
        return baudrate;
    }

    public TPCANHandle getChannelHandle() {
        return channel;
    }

    public PCANBasic getHandle() {
        return pcan;
    }

    public TPCANMode getMode() {
        return mode;
    }

    public int getTxId() {
        return txId;
    }

    public void setTxId( int txId ) {
        this.txId = txId;
    }

    public void setRxId( int rxId ) {
        this.rxId = rxId;
        // The filter is first opened fully, then narrowed to the single given id.
        clearFilter();
        addFilter( rxId );
    }

    public int getRxId() {
        return rxId;
    }

    /**
     * Prints out the current settings of the CAN interface (PCAN-USB).
     * @return Status of the PCAN-USB interface as string
     */
    public String toString()
    {
        final String EOL = System.getProperty("line.separator"); //Line delimiter
        StringBuilder str = new StringBuilder();
        str.append( "PCAN configuration parameters" ).append( EOL );
        str.append( "-----------------------------").append( EOL );
        str.append( "Baudrate: " ).append( baudrate.toString().replace( "PCAN_BAUD_", "" )).append( EOL );
        String modeName = mode.toString().replace( "PCAN_MODE_", "" );
        // Keeps the first letter and lowercases the rest, so "PCAN_MODE_STANDARD" prints as
        // "Standard".
        str.append( "Mode:     " ).append( modeName.charAt(0) ).append( modeName.substring(1).toLowerCase() ).append( EOL );
        str.append( "Tx-ID:    0x" ).append( Integer.toHexString( txId )).append( EOL );
        str.append( "Rx-ID:    0x" ).append( Integer.toHexString( rxId )).append( EOL );
        return str.toString();
    }

    /**
     * Adds a new can filter that only Messages with the submitted id are accepted.
     * @param id CAN identifier
     */
    public void addFilter( int id )
    {
        addFilter( id, id );
    }

    /**
     * Adds a new can filter that only Messages with the submitted id within the given range are accepted.
     * @param lowId lowest accepted CAN identifier
     * @param highId highest accepted identifier
     */
    public void addFilter( int lowId, int highId )
    {
        // The mode decides whether the range is taken as standard or extended identifiers.
        pcan.FilterMessages( channel, lowId, highId, mode );
    }

    /**
     * Clears all set filters.
     */
    public void clearFilter()
    {
        // PCAN_FILTER_OPEN lets every identifier through until a new filter is added.
        pcan.SetValue( channel, TPCANParameter.PCAN_MESSAGE_FILTER, TPCANParameterValue.PCAN_FILTER_OPEN, 1 );
    }

    /**
     * Gets the next received message from the CAN-bus queue.
     * @return the next message in the queue, or null if no message could be read
     */
    public CanMessage getNextMessage()
    {
        TPCANMsg pcanMsg = new TPCANMsg();
        CanMessage msg = null;
        // Single non-blocking read. Null covers both an empty queue and any other error status.
        TPCANStatus status = pcan.Read( channel, pcanMsg, null );
        if ( status == TPCANStatus.PCAN_ERROR_OK ) {
            msg = new CanMessage( pcanMsg.getID(), pcanMsg.getData() );
        }
        return msg;
    }

    class TimedMessage {
        private long delay;
        private CanMessage msg;
        private PCAN pcan;
        private volatile boolean abort = false;

        TimedMessage(PCAN owner, int id, short[] data, long delay, boolean isExtended) {
            pcan = owner;
            this.delay = delay;
            byte[] tmp = new byte[data.length];
            for (int i = 0; i < tmp.length; i++) tmp[i] = (byte) data[i];
            msg = new CanMessage(id, data);
            msg.setExtendedId(isExtended);
        }
        TimedMessage(PCAN owner, int id, short[] data, long delay) {
            this(owner, id, data, delay, false);
        }
        void start() {
            abort = false;
            // The frame is written before abort is first checked, so every start sends at least
            // once.
            new Thread() {
                public void run() {
                    do {
                        pcan.pcan.Write(pcan.channel, getPCANMsg());
                        try {
                            Thread.sleep(delay);
                        } catch (InterruptedException iex) {
                            // An interrupt during the sleep ends the loop like stop.
                            abort = true;
                        }
                    } while (!abort);
                    // Cleared on exit so a later start after stop sends again.
                    abort = false;
                }
            }.start();
        }
        void stop() {
            abort = true;
        }
        /**
         * Builds a fresh frame on every send from the stored message's id, type flag and data.
         */
        private TPCANMsg getPCANMsg() {
            // message type: 0 = standard frame, 2 = extended frame
            byte type = 0;
            if (msg.isExtendedId()) {
                type = 2;
            }
            byte[] data = msg.getSignedData();
            TPCANMsg msg = new TPCANMsg(this.msg.getId(), type, (byte) data.length, data);
            return msg;
        }
    }

}
