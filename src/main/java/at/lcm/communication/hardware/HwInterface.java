package at.lcm.communication.hardware;

import java.io.IOException;

import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Byte stream to a target (serial, USB, CAN, TCP/IP).
 */
public abstract class HwInterface {

	protected static final Logger logger = LogManager.getLogger(HwInterface.class);

	public abstract void fopen() throws IOException;

	public abstract void fclose();

	public abstract void fwrite(int data2write) throws IOException;

	public abstract void fwrite(int[] data2write) throws IOException;

	public abstract int fread() throws IOException;

	/**
	 * Reads exactly bytes2read bytes.
	 */
	public abstract int[] fread(int bytes2read) throws IOException;

	public abstract int getRxAvailable() throws Exception;

	public abstract boolean isRxAvailable() throws Exception;

	public abstract void setTimeOut(int timeout) throws Exception;

	public abstract int getTimeOut();

	public abstract void obj2xml(XMLStreamWriter xmlWriter) throws Exception;

	public abstract void xml2obj(XMLStreamReader xmlReader) throws Exception;

	/**
	 * Creates the interface named by the "object" attribute of the current start element (as obj2xml writes it) and
	 * lets it read its settings.
	 */
	public static HwInterface readObject(XMLStreamReader xmlReader) throws Exception {
		if (!xmlReader.isStartElement()) {
			throw new Exception("No hardware interface XML");
		}
		String object = xmlReader.getAttributeValue(null, "object");
		Class<?> hwClass = Class.forName(HwInterface.class.getPackage().getName() + "." + object);
		if (!HwInterface.class.isAssignableFrom(hwClass)) {
			throw new Exception("'" + object + "' is no hardware interface");
		}
		HwInterface hwInterface = (HwInterface) hwClass.getConstructor().newInstance();
		hwInterface.xml2obj(xmlReader);
		return hwInterface;
	}
}
