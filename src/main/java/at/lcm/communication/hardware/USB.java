/*
 * Wraps a Serial link to the converter's virtual COM port at 115200 baud, 8 data bits, no parity
 * and one stop bit, and passes every read and write straight to it. The constructor picks the
 * port, fopen builds and opens the link, and fclose drops it. Reads and writes need fopen first,
 * because the link is null before it and after fclose.
 */
package at.lcm.communication.hardware;

import java.io.IOException;

import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * USB link to a target with an FTDI USB-serial converter, reached through the FTDI virtual COM port driver.
 */
public class USB extends HwInterface {

	private static final String XML_DEVICE = "Device";
	private static final int BAUDRATE = 115200;

	private String device;
	private Serial link;
	private int timeout = 2000;

	/**
	 * Selects the first FTDI device the driver lists.
	 */
	public USB() throws Exception {
		// Takes the first port name containing "USB", in the order Serial.getPortNames lists them.
		for (String portName : Serial.getPortNames()) {
			if (portName.contains("USB")) {
				device = portName;
				break;
			}
		}
		if (device == null) {
			throw new IOException("No USB-FTDI device found");
		}
	}

	@Override
	public void fopen() throws IOException {
		// A new Serial is built on each fopen, so a device name read by xml2obj applies from the
		// next open.
		link = new Serial(BAUDRATE, Serial.Databits.BITS_8, Serial.Parity.NONE, Serial.Stopbits.STOPBITS_1, device);
		link.fopen();
		// The timeout is set after opening, and its checked Exception is wrapped to fit the
		// IOException signature.
		try {
			link.setTimeOut(timeout);
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	@Override
	public void fclose() {
		if (link != null) {
			link.fclose();
			link = null;
		}
	}

	@Override
	public void fwrite(int data2write) throws IOException {
		link.fwrite(data2write);
	}

	@Override
	public void fwrite(int[] data2write) throws IOException {
		link.fwrite(data2write);
	}

	@Override
	public int fread() throws IOException {
		return link.fread();
	}

	@Override
	public int[] fread(int bytes2read) throws IOException {
		return link.fread(bytes2read);
	}

	@Override
	public int getRxAvailable() throws Exception {
		return link.getRxAvailable();
	}

	@Override
	public boolean isRxAvailable() throws Exception {
		return link.isRxAvailable();
	}

	@Override
	public void setTimeOut(int timeout) throws Exception {
		this.timeout = timeout;
		// Stored for the next fopen, and passed on at once only while a link is open.
		if (link != null) {
			link.setTimeOut(timeout);
		}
	}

	@Override
	public int getTimeOut() {
		return timeout;
	}

	@Override
	public void obj2xml(XMLStreamWriter xmlWriter) throws Exception {
		xmlWriter.writeStartElement(this.getClass().getSuperclass().getSimpleName());
		xmlWriter.writeAttribute("object", this.getClass().getSimpleName());
		// Only the device name is saved, not the timeout.
		xmlWriter.writeAttribute(XML_DEVICE, device);
		xmlWriter.writeEndElement();
	}

	@Override
	public void xml2obj(XMLStreamReader xmlReader) throws Exception {
		// Replaces the port the constructor chose; the link is only rebuilt at the next fopen.
		device = xmlReader.getAttributeValue(null, XML_DEVICE);
		xmlReader.next();
	}
}
