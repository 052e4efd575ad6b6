package at.lcm.communication.hardware;

import gnu.io.CommPort;
import gnu.io.CommPortIdentifier;
import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;

import java.io.IOException;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;

import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.apache.logging.log4j.Level;

public class Serial extends HwInterface {

  private static final String XML_BAUDRATE = "Baudrate";
  private static final String XML_DATABITS = "Databits";
  private static final String XML_PARITY = "Parity";
  private static final String XML_STOPBITS = "Stopbits";
  private static final String XML_PORT = "Port";
  private static final String XML_FLOWCONTROL = "FlowControl";

  private CommPort connection;

  // Interface configuration vars
  private int baudrate;
  private Databits databits;
  private Parity parity;
  private Stopbits stopbits;
  private String portName;
  private FlowControl flowcontrol;

  @Deprecated
  public static final int FLOWCONTROL_NONE = SerialPort.FLOWCONTROL_NONE;
  @Deprecated
  public static final int FLOWCONTROL_XONXOFF = SerialPort.FLOWCONTROL_XONXOFF_OUT
      | SerialPort.FLOWCONTROL_XONXOFF_IN;
  @Deprecated
  public static final int FLOWCONTROL_CTSRTS = SerialPort.FLOWCONTROL_RTSCTS_OUT
      | SerialPort.FLOWCONTROL_RTSCTS_IN;
  @Deprecated
  public static final int PARITY_NONE = SerialPort.PARITY_NONE;
  @Deprecated
  public static final int PARITY_ODD = SerialPort.PARITY_ODD;
  @Deprecated
  public static final int PARITY_EVEN = SerialPort.PARITY_EVEN;
  @Deprecated
  public static final int PARITY_SPACE = SerialPort.PARITY_SPACE;
  @Deprecated
  public static final int PARITY_MARK = SerialPort.PARITY_MARK;


  /**
   * Enum to describe the FlowControl parameter
   * <p>
   *   Driver values can be taken from {@link SerialPort}
   * </p>
   **/
  public enum FlowControl {

    NONE(SerialPort.FLOWCONTROL_NONE),
    /**
     * Flow control is enabled in both directions by combining the IN and OUT bits.
     */
    RTSCTS(SerialPort.FLOWCONTROL_RTSCTS_OUT | SerialPort.FLOWCONTROL_RTSCTS_IN),
    XONXOFF(SerialPort.FLOWCONTROL_XONXOFF_OUT | SerialPort.FLOWCONTROL_XONXOFF_IN);

    private final int drvValue;

    private FlowControl(final int drvValue) {
      this.drvValue = drvValue;
    }

    /**
     * Only an exact driver value matches a constant. For example, only one of the two RTS/CTS bits
     * matches nothing, and the method returns null.
     */
    public static FlowControl fromDriverValue(final int drvValue) {
      for (FlowControl flowControl : FlowControl.values()) {
        if (flowControl.drvValue == drvValue) {
          return flowControl;
        }
      }
      return null;
    }

    public int getDriverValue() {
      return drvValue;
    }
  }

  /**
   * Enum to describe the parity parameter
   * <p>
   *   Driver values can be taken from {@link SerialPort}
   * </p>
   */
  public enum Parity {
    NONE(SerialPort.PARITY_NONE),
    ODD(SerialPort.PARITY_ODD),
    EVEN(SerialPort.PARITY_EVEN),
    SPACE(SerialPort.PARITY_SPACE),
    MARK(SerialPort.PARITY_MARK);

    private final int drvValue;

    private Parity(final int drvValue) {
      this.drvValue = drvValue;
    }

    public static Parity fromDriverValue(final int drvValue) {
      for (Parity parity : Parity.values()) {
        if (parity.drvValue == drvValue) {
          return parity;
        }
      }
      return null;
    }

    public int getDriverValue() {
      return drvValue;
    }
  }

  /**
   * Enum to describe the stopbits parameter
   * <p>
   *   Driver values can be taken from {@link SerialPort}
   * </p>
   *
   */
  public enum Stopbits {
    STOPBITS_1(SerialPort.STOPBITS_1),
    STOPBITS_1_5(SerialPort.STOPBITS_1_5),
    STOPBITS_2(SerialPort.STOPBITS_2);

    private final int drvValue;

    private Stopbits(final int drvValue) {
      this.drvValue = drvValue;
    }

    public static Stopbits fromDriverValue(final int drvValue) {
      for (Stopbits stopbits : Stopbits.values()) {
        if (stopbits.drvValue == drvValue) {
          return stopbits;
        }
      }
      return null;
    }

    public int getDriverValue() {
      return drvValue;
    }
  }

  /**
   * Enum to describe the databits parameter
   * <p>
   *   Driver values can be taken from {@link SerialPort}
   * </p>
   */
  public enum Databits {
    BITS_5(SerialPort.DATABITS_5),
    BITS_6(SerialPort.DATABITS_6),
    BITS_7(SerialPort.DATABITS_7),
    BITS_8(SerialPort.DATABITS_8);

    private int drvValue;

    private Databits(final int drvValue) {
      this.drvValue = drvValue;
    }

    public static Databits fromDriverValue(final int drvValue) {
      for (Databits databits : Databits.values()) {
        if (databits.drvValue == drvValue) {
          return databits;
        }
      }
      return null;
    }

    public int getDriverValue() {
      return drvValue;
    }
  }

  /**
   * Creates an instance with the default configuration (115200 8N1, no port).
   *
   */
  public Serial() throws Exception {
		// The port name stays empty until it is set, for example by xml2obj. fopen needs a port
		// name that the driver knows.
		this(115200, Databits.BITS_8, Parity.NONE, Stopbits.STOPBITS_1, "",
        FlowControl.NONE);
	}

	/**
	 * Configuration of the Serial interface without flowcontrol.
	 *
	 * @param baudrate
	 *            possible values are documented in {@link SerialPort}
	 * @param databits
	 *            possible values are documented in {@link SerialPort}
	 * @param parity
	 *            possible values are documented in {@link SerialPort}
	 * @param stopbits
	 *            possible values are documented in {@link SerialPort}
	 * @param port
	 *            the interface is built on a COM interface, so the port parameter is
	 *            for example 3 if you are using the COM3
	 * @throws Exception
	 *             throws an exception when something went wrong
	 */
  @Deprecated
	public Serial(final int baudrate, final int databits, final int parity,
      final int stopbits, final int port) throws Exception {
		// The int port becomes a "COMn" name, and flow control defaults to NONE.
		this(baudrate, databits, Parity.fromDriverValue(parity), stopbits,
        getWindowsPortName(port), FlowControl.NONE);
	}

	/**
	 * Configuration of the Serial interface without flowcontrol.
	 *
	 * @param baudrate
	 *            possible values are documented in {@link SerialPort}
	 * @param databits
	 *            possible values are documented in {@link SerialPort}
	 * @param parity
	 *            possible values are documented in {@link SerialPort}
	 * @param stopbits
	 *            possible values are documented in {@link SerialPort}
	 * @param portIdentifier
	 *            on Windows it would be if you are using the COM3 port: 'COM3'
	 * @throws Exception
	 *             throws an exception when something went wrong
	 */
  @Deprecated
	public Serial(final int baudrate, final int databits, final int parity,
      final int stopbits, final String portIdentifier) throws Exception {
		this(baudrate, databits, Parity.fromDriverValue(parity),
          stopbits, portIdentifier, FlowControl.NONE);
	}

	/**
	 * Configuration of the Serial interface.
	 *
	 * @param baudrate
	 *            possible values are documented in {@link SerialPort}
	 * @param databits
	 *            possible values are documented in {@link SerialPort}
	 * @param parity
	 *            possible values are documented in {@link SerialPort}
	 * @param stopbits
	 *            possible values are documented in {@link SerialPort}
	 * @param port
	 *            the interface is built on a COM interface, so the port parameter is
	 *            for example 3 if you are using the COM3
	 * @param flowcontrol
	 *            the flow control, possible values are documented
	 *            {@link SerialPort}
	 * @throws Exception
	 *             throws an exception when something went wrong
	 */
  @Deprecated
	public Serial(final int baudrate, final int databits, final int parity,
      final int stopbits, final int port, final int flowcontrol)
        throws Exception {
		// An int flow control value that matches no combination becomes null.
		this(baudrate, databits, Parity.fromDriverValue(parity),
          stopbits, getWindowsPortName(port),
        FlowControl.fromDriverValue(flowcontrol));
	}

	/**
	 * Configuration of the Serial interface.
	 *
	 * @param baudrate
	 *            possible values are documented in {@link SerialPort}
	 * @param databits
	 *            possible values are documented in {@link SerialPort}
	 * @param parity
	 *            possible values are documented in {@link SerialPort}
	 * @param stopbits
	 *            possible values are documented in {@link SerialPort}
	 * @param portIdentifier
	 *            on Windows it would be if you are using the COM3 port: 'COM3'
	 * @param flowcontrol
	 *            the flow control, possible values are documented
	 *            {@link SerialPort}
	 * @throws Exception
	 *             throws an exception when something went wrong
	 */
  @Deprecated
	public Serial(final int baudrate, final int databits, final int parity,
      final int stopbits, final String portIdentifier, final int flowcontrol)
        throws Exception {
		this(baudrate, databits, Parity.fromDriverValue(parity),
          stopbits, portIdentifier,
        FlowControl.fromDriverValue(flowcontrol));
	}

  /**
   * Setup the interface without hardware flow control.
   *
   * @param baudrate
   * @param databits
   * @param parity
   * @param stopbits
   * @param portName
   *
   * @throws Exception
   */
  @Deprecated
  public Serial(final int baudrate, final int databits, final Parity parity,
      final int stopbits, final String portName) throws Exception {
    this(baudrate, Databits.fromDriverValue(databits), parity,
        Stopbits.fromDriverValue(stopbits), portName, FlowControl.NONE);
  }

  /**
   * Setup the interface without hardware flow control.
   * @param baudrate
   * @param databits
   * @param parity
   * @param stopbits
   * @param portName
   * @throws IOException
   */
  public Serial(final int baudrate, final Databits databits, final Parity parity,
      final Stopbits stopbits, final String portName) throws IOException {
    this(baudrate, databits, parity, stopbits, portName, FlowControl.NONE);
  }

  /**
   * Setup the interface with hardware flow control parameter.
   *
   * @param baudrate
   * @param databits
   * @param parity
   * @param stopbits
   * @param portName
   * @param flowcontrol
   * @throws Exception
   */
  @Deprecated
  public Serial(final int baudrate, final int databits, final Parity parity,
      final int stopbits, final String portName,
      final FlowControl flowcontrol) throws Exception {
    this(baudrate, Databits.fromDriverValue(databits), parity,
        Stopbits.fromDriverValue(stopbits), portName, flowcontrol);
  }

  /**
   * Setup the interface with hardware flow control parameter.
   *
   * @param baudrate
   * @param databits
   * @param parity
   * @param stopbits
   * @param portName
   * @param flowcontrol
   * @throws IOException
   */
  public Serial(final int baudrate, final Databits databits, final Parity parity,
      final Stopbits stopbits, final String portName,
      final FlowControl flowcontrol) throws IOException {
    this.baudrate = baudrate;
    this.databits = databits;
    this.parity = parity;
    this.stopbits = stopbits;
    this.portName = portName;
    this.flowcontrol = flowcontrol;

    checkRequirements();
  }

  /**
   * Check if all requirements to run this module are OK.
   *
   * @throws IOException
   */
  protected void checkRequirements() throws IOException {
    logger.entry();
    // Listing the ports is used as a probe of the serial driver. Any Throwable, including errors
    // from a failed native library link, is turned into an IOException.
    try {
      getPortNames();
    } catch (Throwable t) {
      throw logger.throwing(
          new IOException("Serial driver initialization error"));
    }
    logger.exit();
  }


  @Override
	public String toString() {
		String EOL = System.getProperty("line.separator");
		StringBuilder str = new StringBuilder();
		str.append("Serial configuration parameters:" + EOL);
		str.append("--------------------------------" + EOL);
		str.append("Baudrate: " + this.baudrate + EOL);
		str.append("Databits: " + this.databits + EOL);
		str.append("Parity:   " + this.parity + EOL);
		str.append("Stopbits: " + this.stopbits + EOL);
		str.append("Port:     " + this.portName + EOL);
		return str.toString();
	}

  @Override
  public void obj2xml(final XMLStreamWriter xmlWriter) throws Exception {
    // The outer element is named after the superclass and carries the concrete class name in the
    // "object" attribute. The child element names and the driver-value encoding must stay in step
    // with xml2obj.
    xmlWriter
        .writeStartElement(this.getClass().getSuperclass().getSimpleName());
    xmlWriter.writeAttribute("object", this.getClass().getSimpleName());
    xmlWriter.writeStartElement(XML_BAUDRATE);
    xmlWriter.writeCharacters(Integer.toString(baudrate));
    xmlWriter.writeEndElement();
    xmlWriter.writeStartElement(XML_DATABITS);
    xmlWriter.writeCharacters(Integer.toString(databits.getDriverValue()));
    xmlWriter.writeEndElement();
    xmlWriter.writeStartElement(XML_PARITY);
    xmlWriter.writeCharacters(Integer.toString(parity.getDriverValue()));
    xmlWriter.writeEndElement();
    xmlWriter.writeStartElement(XML_STOPBITS);
    xmlWriter.writeCharacters(Integer.toString(stopbits.getDriverValue()));
    xmlWriter.writeEndElement();
    xmlWriter.writeStartElement(XML_PORT);
    xmlWriter.writeCharacters(portName);
    xmlWriter.writeEndElement();
    xmlWriter.writeStartElement(XML_FLOWCONTROL);
    xmlWriter.writeCharacters(Integer.toString(flowcontrol.getDriverValue()));
    xmlWriter.writeEndElement();
    xmlWriter.writeEndElement();
  }

  @Override
  public void xml2obj(final XMLStreamReader xmlReader) throws Exception {
    xmlReader.next();
    // The loop runs only while the current event is a start tag. Each pass reads one child
    // element: next() moves onto its text, and the two calls at the end step over the closing tag
    // to the following event. An unknown element name still consumes those two events.
    while (xmlReader.getEventType() == XMLStreamReader.START_ELEMENT) {
      // matches() treats the tag constant as a regular expression. The constants have no special
      // characters, so this works as an exact name comparison.
      if (xmlReader.getLocalName().toString().matches(XML_BAUDRATE)) {
        xmlReader.next();
        baudrate = Integer.valueOf(xmlReader.getText());
      } else if (xmlReader.getLocalName().toString().matches(XML_DATABITS)) {
        xmlReader.next();
        // fromDriverValue yields null for a number that no constant carries. obj2xml and fopen
        // later call getDriverValue on these fields, so they need non-null values.
        databits = Databits.fromDriverValue(
            Integer.valueOf(xmlReader.getText()));
      } else if (xmlReader.getLocalName().toString().matches(XML_PARITY)) {
        xmlReader.next();
        parity = Parity.fromDriverValue(
            Integer.valueOf(xmlReader.getText()));
      } else if (xmlReader.getLocalName().toString().matches(XML_STOPBITS)) {
        xmlReader.next();
        stopbits = Stopbits.fromDriverValue(
            Integer.valueOf(xmlReader.getText()));
      } else if (xmlReader.getLocalName().toString().matches(XML_PORT)) {
        xmlReader.next();
        // An empty port (no port chosen yet) has no text: keep "" and step to the next element.
        if (xmlReader.getEventType() == XMLStreamReader.END_ELEMENT) {
          this.portName = "";
          xmlReader.next();
          continue;
        }
        String portName = xmlReader.getText();

        // A purely numeric port is read as a COM number, e.g. "3" becomes "COM3". Any other text,
        // such as "/dev/ttyS0", is kept as it is.
        try {
          int portNumber = Integer.valueOf(portName);
          this.portName = getWindowsPortName(portNumber);
        } catch (NumberFormatException e) {
          this.portName = portName;
        }
      } else if (xmlReader.getLocalName().toString().matches(XML_FLOWCONTROL)) {
        xmlReader.next();
        flowcontrol = FlowControl.fromDriverValue(
            Integer.valueOf(xmlReader.getText()));
      }
      xmlReader.next();
      xmlReader.next();
    }
    // to ensure that the last closing tag is already read; otherwise this is the
    // signal for the base class that a new object start to read and the method
    // canReadObject fails because the the xmlreader get the open tag of the
    // object currently which isn't validatable agains the runtime class
    xmlReader.next();
  }

  @Override
	public void fopen() throws IOException {
		logger.entry();
		CommPort openedPort = null;
		try {
			// The steps run in order: look up the port, open it (waiting up to 2000 ms if another
			// owner holds it), apply line parameters and flow control, set a 2000 ms receive
			// timeout, and then raise DTR. Every failure reaches the caller as an IOException.
			CommPortIdentifier portIdentifier = CommPortIdentifier
					.getPortIdentifier(portName);
			logger.debug("Opening connection");
			connection = portIdentifier.open(this.getClass().getName(), 2000);
			openedPort = connection;
			SerialPort serialPort = (SerialPort) connection;
			serialPort.setSerialPortParams(baudrate, databits.getDriverValue(),
					stopbits.getDriverValue(), parity.getDriverValue());
			serialPort.setFlowControlMode(flowcontrol.getDriverValue());
			// With this timeout, read() returns -1 after 2 s without data. fread reports that as a
			// timeout.
			connection.enableReceiveTimeout(2000);
			setDTR(true);
		} catch (NoSuchPortException nspEx) {
			throw logger.throwing(new IOException("Port '" + portName
					+ "' does not exist on this system", nspEx.getCause()));
		} catch (PortInUseException piuEx) {
			throw logger.throwing(new IOException("Port '" + portName
					+ "' is in use", piuEx.getCause()));
		} catch (Exception ex) {
			if (openedPort != null) {
				openedPort.close();
				connection = null;
			}
			throw logger
					.throwing(new IOException("Other error", ex.getCause()));
		}
		logger.exit();
	}

  @Override
  public int getRxAvailable() throws IOException {
    // Only valid after fopen has set the connection. Before that, connection is null.
    return this.connection.getInputStream().available();
  }

  @Override
  public boolean isRxAvailable() throws IOException {
    return getRxAvailable() > 0;

  }

  @Override
	public void fclose() {
		logger.entry();
		if (connection != null) {
			// DTR is dropped before the streams are closed. A failure while closing the streams is
			// only logged, and the port is still closed.
			setDTR(false);
			try {
				logger.debug("Closing input stream");
				connection.getInputStream().close();
				logger.debug("Closing output stream");
				connection.getOutputStream().close();
			} catch (IOException ioex) {
				logger.error("Error closing streams: {}", ioex);
			}
			connection.close();
		}
		logger.exit();
	}

  @Override
	public void fwrite(int data2write) throws IOException {
		logger.entry(data2write);
		// OutputStream.write sends only the low 8 bits of the value.
		connection.getOutputStream().write(data2write);
		logger.exit();
	}

  @Override
	public void fwrite(final int[] data2write) throws IOException {
		logger.entry(new Object[] { data2write });
		// Conversion
		byte[] bytes = new byte[data2write.length];
		logger.debug("Converting integer to byte");
		// The cast keeps only the low 8 bits, e.g. 0x1FF is sent as 0xFF and 256 as 0.
		for (int i = 0; i < data2write.length; i++)
			bytes[i] = (byte) data2write[i];
		connection.getOutputStream().write(bytes);
		logger.exit();
	}

  @Override
	public int fread() throws IOException {
		logger.entry();
		// A return of -1 means the receive timeout expired. The timeout is thrown as an
		// IOException and logged at INFO level.
		int rcvData = connection.getInputStream().read();
		if (rcvData != -1) {
			return logger.exit(rcvData);
		} else {
			throw logger.throwing(Level.INFO, new IOException("Timeout"));
		}
	}

  @Override
	public int[] fread(final int bytes2read) throws IOException {
		logger.entry(new Object[] { bytes2read });
		int[] rcvData;
		// A count of 0 means "whatever arrives". The call waits with timeout for the first byte,
		// then keeps reading while bytes are already buffered, so the result holds at least one
		// value.
		if (bytes2read == 0) {
			List<Integer> rcvRawData = new LinkedList<Integer>();
			// read the first byte (with timeout)
			logger.debug("Reading first byte");
			rcvRawData.add(connection.getInputStream().read());
			if (rcvRawData.get(0) == -1)
				throw logger
						.throwing(new IOException("TimeOut"));
			// read until no byte is available
			logger.debug("Reading until no bytes are available");
			while (connection.getInputStream().available() != 0) {
				rcvRawData.add(connection.getInputStream().read());
			}
			rcvData = new int[rcvRawData.size()];
			for (int i = 0; i < rcvData.length; i++) {
				rcvData[i] = rcvRawData.get(i);
			}
		} else {
			// Each of the n bytes may wait for the full receive timeout. A negative count throws
			// NegativeArraySizeException when the array is created.
			rcvData = new int[bytes2read]; // Reserve space
			for (int i = 0; i < bytes2read; i++) {
				rcvData[i] = connection.getInputStream().read();
				if (rcvData[i] == -1)
					throw logger
							.throwing(new IOException("TimeOut"));
			}
		}
		return logger.exit(rcvData);
	}

    /**
   * Returns all numbers of the available (not necessarily free) COM ports.
   *
   * @return array which contains all numbers of the available COM ports
   */
  @Deprecated
	public static String[] getPortNumbers() {
		logger.entry();
		String[] strPortNames = null; // String to contain COM Port numbers
		List<String> listPortNames = new LinkedList<String>();

		Enumeration<?> portIdentifiers = CommPortIdentifier.getPortIdentifiers();
		CommPortIdentifier pid = null;

		logger.debug("Collecting port numbers");
		while (portIdentifiers.hasMoreElements()) {
			pid = (CommPortIdentifier) portIdentifiers.nextElement();
			if (pid.getPortType() == CommPortIdentifier.PORT_SERIAL) {
				// getName() of a CommPortIdentifier returns e.g. COM1 and we
				// only want the number
				logger.debug("Add port identifier {}", pid.getName());
				// This assumes names of the form "COMn" and drops the first three characters, e.g.
				// "COM12" gives "12".
				listPortNames.add(pid.getName().substring(3));
			}
		}
		strPortNames = new String[listPortNames.size()];
		return logger.exit(listPortNames.toArray(strPortNames));
	}

	public static String[] getPortNames() {
		logger.debug("Collecting port numbers");
		Enumeration<?> portIdentifiers = CommPortIdentifier.getPortIdentifiers();
		List<String> portNameList = new LinkedList<String>();
		while (portIdentifiers.hasMoreElements()){
			CommPortIdentifier identifier = (CommPortIdentifier) portIdentifiers.nextElement();
			if (identifier.getPortType() == CommPortIdentifier.PORT_SERIAL)
			{
				logger.debug("Add port identifier {}", identifier.getName());
				// Only serial ports are listed, and they are listed under their full driver names.
				// A port may be listed even if another owner holds it.
				portNameList.add(identifier.getName());
			}
		}
		String[] portNames = new String[portNameList.size()];
		portNameList.toArray(portNames);
		return portNames;
	}

    /**
   * Generates the windows port name e.g. COM3 if a 3 is given and returns it.
   */
  private static String getWindowsPortName(final int portNumber) {
		// Builds a Windows style name, e.g. 3 gives "COM3".
		String portName = "COM" + Integer.toString(portNumber); // Only 'Windows'!
		return portName;
	}

  @Override
	public void setTimeOut(final int timeout) throws Exception {
		// Requires an open connection. The value is in milliseconds and replaces the 2000 ms set
		// by fopen.
		connection.enableReceiveTimeout(timeout);
	}

  @Override
	public int getTimeOut() {
		return connection.getReceiveTimeout();
	}

  public int getBaudRate() {
		return baudrate;
	}

  @Deprecated
  public int getDataBits() {
    // Returns the driver value of the Databits enum, not the enum itself.
    return getDatabits().getDriverValue();
  }

  public Databits getDatabits() {
    return databits;
  }

  public Parity getParity() {
		return parity;
	}

  @Deprecated
  public int getStopBits() {
    // Returns the driver value of the Stopbits enum, not the enum itself.
    return getStopbits().getDriverValue();
  }

  public Stopbits getStopbits() {
    return stopbits;
  }

  public FlowControl getFlowControl() {
    return flowcontrol;
  }

  public String getPortName() {
    return portName;
  }

  @Deprecated
  public int getPort() {
    int portNumber;
    // "COM7" gives 7, and a name without the "COM" prefix gives -1. A "COM" name with a
    // non-numeric rest throws NumberFormatException.
    if (portName.startsWith("COM")) {
      portNumber = Integer.valueOf(portName.replace("COM", ""));
    } else {
      portNumber = -1;
    }
    return portNumber;
  }

  /**
   * Sets the /DTR (Data terminal ready) signal pin to the requested state
   *
   * @param enable Set or reset the signal
   */
  private void setDTR(final boolean enable) {
    // The connection is always opened as a SerialPort in fopen, so this cast holds after fopen.
    SerialPort port = (SerialPort) connection;
    port.setDTR(enable);
  }

  /**
   * Show the DSR (Data set ready) state
   * @return true if the DSR signal is set; otherwise, false.
   */
  public boolean isDSR() {
    // Reads the DSR line from the open port, so fopen must have run first.
    SerialPort port = (SerialPort) connection;
    boolean isDSR = port.isDSR();
    return isDSR;
  }
}
