/*
 * Carries the byte stream over one TCP socket. fopen connects to host and port with Nagle batching
 * off and the stored read timeout. fwrite sends the low byte of each int and flushes, and fread
 * blocks per byte until data, timeout or end of stream. The socket is the shared state: writes,
 * reads and the receive count need fopen first and throw "Not connected" after fclose. obj2xml and
 * xml2obj keep only host and port.
 */
package at.lcm.communication.hardware;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;

import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * Byte stream over a TCP/IP socket.
 */
public class TCPIP extends HwInterface {

	private static final String XML_HOST = "Host";
	private static final String XML_PORT = "Port";

	private String host;
	private int port;
	/**
	 * Read timeout in milliseconds, kept so fopen can apply it to each new socket.
	 */
	private int timeout = 2000;
	private Socket socket;

	public TCPIP() {
		this("localhost", 12666);
	}

	public TCPIP(String host, int port) {
		this.host = host;
		this.port = port;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	@Override
	public void fopen() throws IOException {
		socket = new Socket(host, port);
		// Sends each small frame at once instead of waiting to combine it with later writes.
		socket.setTcpNoDelay(true);
		socket.setSoTimeout(timeout);
	}

	@Override
	public void fclose() {
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				logger.error("Error closing socket: {}", e);
			}
			socket = null;
		}
	}

	private InputStream in() throws IOException {
		if (socket == null) {
			throw new IOException("Not connected");
		}
		return socket.getInputStream();
	}

	@Override
	public void fwrite(int data2write) throws IOException {
		fwrite(new int[] { data2write });
	}

	@Override
	public void fwrite(int[] data2write) throws IOException {
		if (socket == null) {
			throw new IOException("Not connected");
		}
		byte[] bytes = new byte[data2write.length];
		for (int i = 0; i < bytes.length; i++) {
			// Only the low 8 bits go out, so 0x1FF and 255 both send byte 0xFF.
			bytes[i] = (byte) data2write[i];
		}
		socket.getOutputStream().write(bytes);
		socket.getOutputStream().flush();
	}

	private int readByte() throws IOException {
		int data;
		try {
			data = in().read();
		} catch (SocketTimeoutException e) {
			// A timeout is reported as an IOException with the message "Timeout", the same type as
			// other read errors.
			throw new IOException("Timeout");
		}
		// -1 means end of stream, so the peer has closed the connection.
		if (data == -1) {
			throw new IOException("Connection closed by " + host + ":" + port);
		}
		return data;
	}

	@Override
	public int fread() throws IOException {
		return readByte();
	}

	@Override
	public int[] fread(int bytes2read) throws IOException {
		int[] data = new int[bytes2read];
		for (int i = 0; i < bytes2read; i++) {
			// Each byte waits up to the full timeout, so reading 4 bytes with 2000 ms can take up
			// to 8000 ms in all.
			data[i] = readByte();
		}
		return data;
	}

	@Override
	public int getRxAvailable() throws Exception {
		// Counts the bytes readable without blocking and does not wait for data.
		return in().available();
	}

	@Override
	public boolean isRxAvailable() throws Exception {
		return getRxAvailable() > 0;
	}

	@Override
	public void setTimeOut(int timeout) throws Exception {
		this.timeout = timeout;
		// Applied at once to an open socket, otherwise only stored for the next fopen.
		if (socket != null) {
			socket.setSoTimeout(timeout);
		}
	}

	@Override
	public int getTimeOut() {
		return timeout;
	}

	@Override
	public void obj2xml(XMLStreamWriter xmlWriter) throws Exception {
		// The element is named after the superclass, HwInterface, and "object" names this class,
		// which is the attribute HwInterface.readObject uses to rebuild it.
		xmlWriter.writeStartElement(this.getClass().getSuperclass().getSimpleName());
		xmlWriter.writeAttribute("object", this.getClass().getSimpleName());
		xmlWriter.writeAttribute(XML_HOST, host);
		xmlWriter.writeAttribute(XML_PORT, Integer.toString(port));
		xmlWriter.writeEndElement();
	}

	@Override
	public void xml2obj(XMLStreamReader xmlReader) throws Exception {
		host = xmlReader.getAttributeValue(null, XML_HOST);
		port = Integer.parseInt(xmlReader.getAttributeValue(null, XML_PORT));
		// Moves past the start element so the caller goes on from the next event.
		xmlReader.next();
	}

	@Override
	public String toString() {
		return "TCP/IP " + host + ":" + port;
	}
}
