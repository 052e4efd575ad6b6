// Stand-in for the PEAK PCAN-Basic Java API (peak.can.basic, not served): CAN frames travel over a loopback TCP
// connection to the stand-in target board (at.lcm.x2c.target.TargetBoard, option -canPort).
// A frame on the wire: id (4 bytes, low first), type, length, 8 data bytes. The bus is reached at the host and port
// of the system properties peak.can.basic.host (default localhost) and peak.can.basic.port (default 12667).
package peak.can.basic;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Connects each initialised channel to a TCP bus and keeps a receive queue per channel; a daemon
 * thread reads frames into that queue, drops ids outside the filter and, while the receive event
 * is set, notifies the dispatcher, and Read polls the queue.
 */
public class PCANBasic {

	private final Map<TPCANHandle, Channel> channels = new ConcurrentHashMap<>();

	/** One initialised channel: its bus connection, receive queue and acceptance filter. */
	private static class Channel {
		Socket socket;
		final ConcurrentLinkedQueue<TPCANMsg> queue = new ConcurrentLinkedQueue<>();
		volatile int lowId = 0;
		volatile int highId = 0x1FFFFFFF;
		volatile boolean rcvEvent;
	}

	public boolean initializeAPI() {
		return true;
	}

	/**
	 * Baud rate, type, ioPort and interrupt are ignored in this stub, whereas PCAN-Basic
	 * configures the channel with the baud rate.
	 */
	public TPCANStatus Initialize(TPCANHandle handle, TPCANBaudrate baudrate, TPCANType type, int ioPort,
			short interrupt) {
		if (channels.containsKey(handle)) {
			return TPCANStatus.PCAN_ERROR_INITIALIZE;
		}
		Channel channel = new Channel();
		try {
			channel.socket = new Socket(System.getProperty("peak.can.basic.host", "localhost"),
					Integer.getInteger("peak.can.basic.port", 12667));
			channel.socket.setTcpNoDelay(true);
		} catch (IOException e) {
			return TPCANStatus.PCAN_ERROR_ILLHW;
		}
		channels.put(handle, channel);
		Thread receiver = new Thread(() -> receive(handle, channel), "PCAN receive " + handle);
		receiver.setDaemon(true);
		receiver.start();
		return TPCANStatus.PCAN_ERROR_OK;
	}

	private void receive(TPCANHandle handle, Channel channel) {
		try {
			DataInputStream in = new DataInputStream(channel.socket.getInputStream());
			byte[] frame = new byte[14];
			while (true) {
				in.readFully(frame);
				int id = (frame[0] & 0xFF) | (frame[1] & 0xFF) << 8 | (frame[2] & 0xFF) << 16 | (frame[3] & 0xFF) << 24;
				if (id < channel.lowId || id > channel.highId) {
					continue;
				}
				byte[] data = new byte[frame[5]];
				System.arraycopy(frame, 6, data, 0, data.length);
				TPCANMsg msg = new TPCANMsg();
				msg.set(id, frame[4], frame[5], data);
				channel.queue.add(msg);
				if (channel.rcvEvent) {
					RcvEventDispatcher.dispatch(handle);
				}
			}
		} catch (IOException e) {
			// bus connection closed
		}
	}

	public TPCANStatus Uninitialize(TPCANHandle handle) {
		Channel channel = channels.remove(handle);
		if (channel == null) {
			return TPCANStatus.PCAN_ERROR_INITIALIZE;
		}
		try {
			channel.socket.close();
		} catch (IOException e) {
			return TPCANStatus.PCAN_ERROR_ILLHW;
		}
		return TPCANStatus.PCAN_ERROR_OK;
	}

	public TPCANStatus FilterMessages(TPCANHandle handle, int fromId, int toId, TPCANMode mode) {
		Channel channel = channels.get(handle);
		if (channel == null) {
			return TPCANStatus.PCAN_ERROR_INITIALIZE;
		}
		channel.lowId = fromId;
		channel.highId = toId;
		return TPCANStatus.PCAN_ERROR_OK;
	}

	public TPCANStatus SetValue(TPCANHandle handle, TPCANParameter parameter, TPCANParameterValue value,
			int bufferLength) {
		Channel channel = channels.get(handle);
		if (channel == null) {
			return TPCANStatus.PCAN_ERROR_INITIALIZE;
		}
		if (parameter == TPCANParameter.PCAN_MESSAGE_FILTER && value == TPCANParameterValue.PCAN_FILTER_OPEN) {
			channel.lowId = 0;
			channel.highId = 0x1FFFFFFF;
		}
		return TPCANStatus.PCAN_ERROR_OK;
	}

	public TPCANStatus Reset(TPCANHandle handle) {
		Channel channel = channels.get(handle);
		if (channel == null) {
			return TPCANStatus.PCAN_ERROR_INITIALIZE;
		}
		channel.queue.clear();
		return TPCANStatus.PCAN_ERROR_OK;
	}

	public TPCANStatus Write(TPCANHandle handle, TPCANMsg msg) {
		Channel channel = channels.get(handle);
		if (channel == null) {
			return TPCANStatus.PCAN_ERROR_INITIALIZE;
		}
		byte[] frame = new byte[14];
		for (int i = 0; i < 4; i++) {
			frame[i] = (byte) (msg.getID() >> (8 * i));
		}
		frame[4] = msg.getType();
		frame[5] = msg.getLength();
		System.arraycopy(msg.getData(), 0, frame, 6, msg.getLength());
		try {
			OutputStream out = channel.socket.getOutputStream();
			synchronized (out) {
				out.write(frame);
				out.flush();
			}
		} catch (IOException e) {
			return TPCANStatus.PCAN_ERROR_ILLHW;
		}
		return TPCANStatus.PCAN_ERROR_OK;
	}

	/**
	 * The timestamp argument is left untouched in this stub, unlike PCAN-Basic, which fills it
	 * with the reception time.
	 */
	public TPCANStatus Read(TPCANHandle handle, TPCANMsg msg, TPCANTimestamp timestamp) {
		Channel channel = channels.get(handle);
		if (channel == null) {
			return TPCANStatus.PCAN_ERROR_INITIALIZE;
		}
		TPCANMsg received = channel.queue.poll();
		if (received == null) {
			return TPCANStatus.PCAN_ERROR_QRCVEMPTY;
		}
		msg.set(received.getID(), received.getType(), received.getLength(), received.getData());
		return TPCANStatus.PCAN_ERROR_OK;
	}

	public TPCANStatus SetRcvEvent(TPCANHandle handle) {
		return setRcvEvent(handle, true);
	}

	public TPCANStatus ResetRcvEvent(TPCANHandle handle) {
		return setRcvEvent(handle, false);
	}

	private TPCANStatus setRcvEvent(TPCANHandle handle, boolean enable) {
		Channel channel = channels.get(handle);
		if (channel == null) {
			return TPCANStatus.PCAN_ERROR_INITIALIZE;
		}
		channel.rcvEvent = enable;
		return TPCANStatus.PCAN_ERROR_OK;
	}
}
