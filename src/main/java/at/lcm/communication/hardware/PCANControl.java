package at.lcm.communication.hardware;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import peak.can.basic.IRcvEventProcessor;
import peak.can.basic.RcvEventDispatcher;
import peak.can.basic.TPCANBaudrate;
import peak.can.basic.TPCANHandle;
import peak.can.basic.TPCANMode;
import peak.can.basic.TPCANMsg;
import peak.can.basic.TPCANStatus;

/**
 * PCAN class with an integrated receive buffer, which is
 * filled by receive events of the PCAN library.
 *
 */
public class PCANControl extends PCAN implements IRcvEventProcessor
{
    /**
     * Received messages grouped by CAN id, each list oldest first. All access goes through
     * synchronized methods on this object.
     */
    private Map<Integer, LinkedList<CanMessage>> msgBuffer = new HashMap<>();

    /**
     * Creates a new PCAN class with extended functionality.
     * See <code>PCAN</code> class for details.
     * @throws java.lang.Exception See API documentation for details
     */
    public PCANControl()
            throws Exception
    {
        // The default baudrate here is 250K, unlike the 125K default of PCAN().
        super( TPCANHandle.PCAN_USBBUS1, TPCANBaudrate.PCAN_BAUD_250K, TPCANMode.PCAN_MODE_STANDARD );
    }

    /**
     * Creates a new PCAN class with extended functionality from an existing PCAN class.
     * See <code>PCAN</code> class for details of the parent PCAN class.
     * @param pcan existing PCAN object
     * @throws java.lang.Exception See API documentation for details
     */
    public PCANControl( PCAN pcan )
            throws Exception
    {
        // Only channel, baudrate and mode are copied. The tx and rx ids return to the PCAN
        // defaults, and a separate PCANBasic instance is created.
        super( pcan.getChannelHandle(), pcan.getBaudrate(), pcan.getMode() );
    }

    /**
     * Processes Receive event from CAN.
     *
     * @param channel Channel which registered an Receive Event
     */
    @Override
    public void processRcvEvent( TPCANHandle channel )
    {
        read( channel );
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
        super.fopen();
        // The listener is set on the dispatcher class, not per channel. The channel must already
        // be initialised by super.fopen before the receive event is enabled.
        RcvEventDispatcher.setListener( this );
        getHandle().SetRcvEvent( getChannelHandle() );
    }

    /**
     * Closes the connection to the CAN interface.
     * @see <code>HwInterface.fclose</code>
     */
    @Override
    public void fclose()
    {
        // The receive event is disabled before the channel is uninitialised.
        getHandle().ResetRcvEvent( getChannelHandle() );
        super.fclose();
    }

    private synchronized void read( TPCANHandle channel ) {

        TPCANMsg msg = new TPCANMsg();
        // Drains every queued frame for one event. These frames no longer reach fread or
        // getNextMessage, which read the same channel queue.
        TPCANStatus status = getHandle().Read( channel, msg, null );
        while ( status == TPCANStatus.PCAN_ERROR_OK ) {
            int id = msg.getID();
            // A list is created on first sight of an id, so getMessageCount returns 0 only for ids
            // never received or emptied.
            if ( !msgBuffer.containsKey( id )) {
                msgBuffer.put( id, new LinkedList<CanMessage>() );
            }
            CanMessage canmsg = new CanMessage( id, msg.getData() );
            // message type 2 = extended frame
            canmsg.setExtendedId( msg.getType() == 2 );
            msgBuffer.get( id ).add( canmsg );
            status = getHandle().Read( channel, msg, null );
        }
    }

    /**
     * Returns the number of messages that are currently stored for the specified ID.
     * @param id CAN ID
     * @return Number of buffered messages, 0 if none has been received for the ID
     * @throws java.lang.Exception declared for compatibility, not thrown
     */
    public synchronized int getMessageCount( int id )
            throws Exception
    {
        int len = 0;
        if ( msgBuffer.containsKey( id )) {
            len = msgBuffer.get( id ).size();
        }
        return len;
    }

    /**
     * Returns the message that was last added to the buffer.
     * @param id CAN ID of the message
     * @return CAN message or null if no message exists
     */
    public synchronized CanMessage getLastMessage( int id )
    {
        CanMessage msg = null;
        if ( msgBuffer.containsKey( id ) ) {
            LinkedList<CanMessage> msgList = msgBuffer.get( id );
            if ( !msgList.isEmpty() ) {
                // Removes the newest entry, so repeated calls return messages newest to oldest.
                msg = msgList.removeLast();
            }
        }
        return msg;
    }

    /**
     * Returns the first message that was added to the buffer.
     * @param id CAN ID of the message
     * @return CAN message or null if no message exists
     */
    public synchronized CanMessage getFirstMessage( int id )
    {
        CanMessage msg = null;
        if ( msgBuffer.containsKey( id ) ) {
            LinkedList<CanMessage> msgList = msgBuffer.get( id );
            if ( !msgList.isEmpty() ) {
                // Removes the oldest entry, so repeated calls return messages in arrival order.
                msg = msgList.removeFirst();
            }
        }
        return msg;
    }

    /**
     * Clears the buffer for the specified ID.
     * @param id CAN ID
     */
    public synchronized void clearBuffer( int id )
    {
        if ( msgBuffer.containsKey( id ) ) {
            // The id stays in the map with an empty list.
            msgBuffer.get( id ).clear();
        }
    }

}
