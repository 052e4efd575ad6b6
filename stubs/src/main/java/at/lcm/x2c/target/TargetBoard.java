// Stand-in for the target board (a controller with the LNet bootloader/monitor and a generated application), which
// cannot be had here. Start: java -cp <classpath> at.lcm.x2c.target.TargetBoard [-port 12666] [-canPort 12667]
// [-node 1] [-lnet 5|6|both] [-map target.map] [-modelId n] [-scopeId n] [-serial /dev/pts/N]
package at.lcm.x2c.target;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Listens on loopback TCP for LNet V5/V6 frames (start byte 0x55/0x56, node, 8/16-bit length, service id, data, byte
 * sum), on a second loopback port for CAN frames of the PCAN stand-in (requests on CAN id 0x7F0, replies on 0x7F1),
 * and optionally on a serial line (a pseudo terminal). Writes a map file of its symbols in the ST (Keil) format.
 */
public class TargetBoard implements AutoCloseable {

	private static final int CAN_RX_ID = 0x7F0;
	private static final int CAN_TX_ID = 0x7F1;
	private static final long PERIOD_NANOS = 1000000L;

	private int port = 12666;
	private int canPort = 12667;
	private int node = 1;
	private boolean v5 = true;
	private boolean v6 = true;
	private File mapFile = new File("target.map");
	private String serial;
	private final Target target;
	private ServerSocket server;
	private ServerSocket canServer;
	private ScheduledExecutorService task;
	private InputStream serialIn;
	private OutputStream serialOut;

	public TargetBoard(String... args) {
		Long modelId = null;
		int scopeId = -1;
		for (int i = 0; i + 1 < args.length; i += 2) {
			String value = args[i + 1];
			switch (args[i]) {
			case "-port":
				port = Integer.parseInt(value);
				break;
			case "-canPort":
				canPort = Integer.parseInt(value);
				break;
			case "-node":
				node = Integer.parseInt(value);
				break;
			case "-lnet":
				v5 = !value.equals("6");
				v6 = !value.equals("5");
				break;
			case "-map":
				mapFile = new File(value);
				break;
			case "-modelId":
				modelId = Long.decode(value);
				break;
			case "-scopeId":
				scopeId = Integer.parseInt(value);
				break;
			case "-serial":
				serial = value;
				break;
			default:
				throw new IllegalArgumentException("Unknown option " + args[i]);
			}
		}
		if (args.length % 2 != 0) {
			throw new IllegalArgumentException("Option " + args[args.length - 1] + " needs a value");
		}
		target = new Target(scopeId, modelId);
	}

	public static void main(String[] args) throws Exception {
		TargetBoard board = new TargetBoard(args);
		board.start();
		System.out.println("Target board: LNet on localhost:" + board.getPort() + ", CAN on localhost:"
				+ board.getCanPort() + ", node " + board.node + ", map file " + board.mapFile.getAbsolutePath());
		// the ports are served by daemon threads; the board runs until the process is stopped
		Thread.currentThread().join();
	}

	/**
	 * Writes the map file, opens the ports and starts the application task.
	 */
	public void start() throws IOException {
		writeMapFile();
		InetAddress loopback = InetAddress.getLoopbackAddress();
		server = new ServerSocket(port, 1, loopback);
		canServer = new ServerSocket(canPort, 1, loopback);
		thread("LNet TCP", () -> acceptTcp());
		thread("LNet CAN", () -> acceptCan());
		if (serial != null) {
			serialIn = new FileInputStream(serial);
			serialOut = new FileOutputStream(serial);
			thread("LNet serial", () -> serveQuietly(serialIn, serialOut));
		}
		task = Executors.newSingleThreadScheduledExecutor();
		task.scheduleAtFixedRate(() -> target.tick(PERIOD_NANOS), PERIOD_NANOS, PERIOD_NANOS, TimeUnit.NANOSECONDS);
		target.firmware = new TestFirmware(target);
		task.scheduleAtFixedRate(target.firmware::poll, PERIOD_NANOS, PERIOD_NANOS, TimeUnit.NANOSECONDS);
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public int getCanPort() {
		return canServer.getLocalPort();
	}

	public File getMapFile() {
		return mapFile;
	}

	@Override
	public void close() throws IOException {
		task.shutdownNow();
		server.close();
		canServer.close();
		if (serialIn != null) {
			serialIn.close();
			serialOut.close();
		}
	}

	private static void thread(String name, Runnable runnable) {
		Thread thread = new Thread(runnable, name);
		thread.setDaemon(true);
		thread.start();
	}

	private void acceptTcp() {
		while (!server.isClosed()) {
			try (Socket socket = server.accept()) {
				socket.setTcpNoDelay(true);
				serveQuietly(socket.getInputStream(), socket.getOutputStream());
			} catch (IOException e) {
				// next client
			}
		}
	}

	/**
	 * CAN bus: the bytes of frames with the request id form the LNet stream; replies go out in frames of 8 bytes.
	 */
	private void acceptCan() {
		while (!canServer.isClosed()) {
			try (Socket socket = canServer.accept()) {
				PipedOutputStream toLNet = new PipedOutputStream();
				PipedInputStream lnetIn = new PipedInputStream(toLNet, 0x10000);
				OutputStream bus = socket.getOutputStream();
				thread("LNet CAN frames", () -> serveQuietly(lnetIn, new CanOutputStream(bus)));
				InputStream in = socket.getInputStream();
				byte[] frame = new byte[14];
				while (readFully(in, frame)) {
					int id = (frame[0] & 0xFF) | (frame[1] & 0xFF) << 8 | (frame[2] & 0xFF) << 16 | (frame[3] & 0xFF) << 24;
					if (id == CAN_RX_ID) {
						toLNet.write(frame, 6, frame[5]);
						toLNet.flush();
					}
				}
				toLNet.close();
			} catch (IOException e) {
				// next bus connection
			}
		}
	}

	private static boolean readFully(InputStream in, byte[] buffer) throws IOException {
		for (int pos = 0; pos < buffer.length;) {
			int n = in.read(buffer, pos, buffer.length - pos);
			if (n < 0) {
				return false;
			}
			pos += n;
		}
		return true;
	}

	/** Collects a reply and sends it as CAN frames on flush. */
	private static class CanOutputStream extends OutputStream {
		private final OutputStream bus;
		private final java.io.ByteArrayOutputStream reply = new java.io.ByteArrayOutputStream();

		CanOutputStream(OutputStream bus) {
			this.bus = bus;
		}

		@Override
		public void write(int b) {
			reply.write(b);
		}

		@Override
		public void flush() throws IOException {
			byte[] bytes = reply.toByteArray();
			reply.reset();
			for (int pos = 0; pos < bytes.length; pos += 8) {
				int len = Math.min(8, bytes.length - pos);
				byte[] frame = new byte[14];
				for (int i = 0; i < 4; i++) {
					frame[i] = (byte) (CAN_TX_ID >> (8 * i));
				}
				frame[5] = (byte) len;
				System.arraycopy(bytes, pos, frame, 6, len);
				bus.write(frame);
			}
			bus.flush();
		}
	}

	private void serveQuietly(InputStream in, OutputStream out) {
		try {
			serve(in, out);
		} catch (IOException e) {
			// connection closed
		}
	}

	private static int read(InputStream in) throws IOException {
		int b = in.read();
		if (b < 0) {
			throw new EOFException();
		}
		return b;
	}

	/**
	 * Answers LNet requests until the stream ends. Frames of a disabled version, for another node or with a wrong
	 * checksum get no reply.
	 */
	void serve(InputStream in, OutputStream out) throws IOException {
		while (true) {
			int start = read(in);
			int lengthBytes;
			if (start == 0x55 && v5) {
				lengthBytes = 1;
			} else if (start == 0x56 && v6) {
				lengthBytes = 2;
			} else {
				continue;
			}
			int frameNode = read(in);
			int sum = start + frameNode;
			int len = 0;
			for (int i = 0; i < lengthBytes; i++) {
				int b = read(in);
				sum += b;
				len |= b << (8 * i);
			}
			int[] body = new int[len];
			for (int i = 0; i < len; i++) {
				body[i] = read(in);
				sum += body[i];
			}
			if ((sum & 0xFF) != read(in) || frameNode != node || len < 1) {
				continue;
			}
			short[] data = new short[len - 1];
			for (int i = 0; i < data.length; i++) {
				data[i] = (short) body[i + 1];
			}
			Target.Reply reply = len > Target.MAX_COMM_SIZE ? new Target.Reply(Target.INVALID_REQUEST)
					: target.handle(body[0], data);
			short[] payload = reply.data;
			int status = reply.status;
			if (2 + payload.length >= (1 << (8 * lengthBytes))) {
				payload = new short[0];
				status = Target.INVALID_REQUEST;
			}
			int replyLen = 2 + payload.length;
			byte[] frame = new byte[3 + lengthBytes + replyLen];
			int pos = 0;
			frame[pos++] = (byte) start;
			frame[pos++] = (byte) node;
			for (int i = 0; i < lengthBytes; i++) {
				frame[pos++] = (byte) (replyLen >> (8 * i));
			}
			frame[pos++] = (byte) body[0];
			frame[pos++] = (byte) status;
			for (short value : payload) {
				frame[pos++] = (byte) value;
			}
			int check = 0;
			for (int i = 0; i < pos; i++) {
				check += frame[i] & 0xFF;
			}
			frame[pos] = (byte) check;
			out.write(frame);
			out.flush();
		}
	}

	/**
	 * Map file of the application's symbols as the ARM linker lists them (read by STMicroelectronics).
	 */
	private void writeMapFile() throws IOException {
		Object[][] symbols = { { "TableStruct", Target.TABLE_STRUCT, 16 }, { "CPU_Load", Target.CPU_LOAD, 2 },
				{ "CPU_Scale", Target.CPU_SCALE, 2 }, { "TaskCounter", Target.TASK_COUNTER, 4 },
				{ "TestVar8", 0x20000020L, 1 }, { "TestVar16", 0x20000022L, 2 }, { "TestVar32", 0x20000024L, 4 },
				{ "TestVar64", 0x20000028L, 8 }, { "TestPtr", 0x20000030L, 4 }, { "TestArray", 0x20000040L, 64 },
				{ "ScopeBuffer", TargetScope.BUFFER_ADDRESS, TargetScope.BUFFER_SIZE } };
		try (PrintWriter writer = new PrintWriter(mapFile, "UTF-8")) {
			writer.println("==============================================================================");
			writer.println();
			writer.println("Image Symbol Table");
			writer.println();
			writer.println("    Global Symbols");
			writer.println();
			writer.println("    Symbol Name                              Value     Ov Type        Size  Object(Section)");
			writer.println();
			writer.println("    BuildAttributes$$THM_ISAv4$E$P$D$K$B$S$PE$A:L22UL41UL21$X:L11$S22US41US21$IEEE1$IW"
					+ "$EABIv2 0x00000000   Number         0  anon$$obj.o ABSOLUTE");
			for (Object[][] table : new Object[][][] { symbols, TestFirmware.SYMBOLS }) {
				for (Object[] symbol : table) {
					writer.println(String.format("    %-40s 0x%08x   Data %12d  main.o(.bss)", symbol[0], symbol[1],
							symbol[2]));
				}
			}
			writer.println();
			writer.println("==============================================================================");
		}
	}
}
