package at.lcm.x2c.userdata;

import at.lcm.x2c.communication.protocol.Protocol;
import at.lcm.x2c.utils.ControllerDataType;

import java.io.BufferedReader;
import java.io.IOException;
import java.math.BigInteger;

/** Single viewer which can be used to read variables from main memory to target.
 */
public class VariableViewer extends Viewer implements Readable {
	static final String TAG_VARIABLE = "VARIABLE";
	private static final String TAG_DATATYPE = "TYPE";

	private String name; // name of variable
	private ControllerDataType type; // data type of variable
	private BigInteger address; // address of variable

	/** Initialize the variable viewer with null pointers.
	 * @throws Exception Allocation of value object in variable viewer failed
	 */
	VariableViewer() throws Exception {
		// A zero address marks the viewer as unbound; readData refuses to read until setAddress is
		// called.
		name = "";
		type = null;
		address = BigInteger.ZERO;
		value = new NumericValue();
	}

	/** Create a new variable viewer.
	 * @param name Name of the variable
	 * @param type Controller data type of the variable
	 * @throws Exception Allocation of value object failed
	 */
	public VariableViewer(String name, ControllerDataType type) throws Exception {
		this.name = name;
		this.type = type;
		address = BigInteger.ZERO;
		value = new NumericValue();
	}

	/**
	 * Read variable from target.
	 * @param protocol Communication object
	 * @return Variable value
	 * @throws IOException Address of the variable is not initialized
	 */
	@Override
	public String readData(Protocol protocol) throws Exception {
		/*
		 * Get Address Pointer of variable
		 */
		if (address.equals(BigInteger.ZERO)) {
			// Zero is treated as unset, so a variable at address 0 cannot be read.
			throw new IOException("Variable '" + name + "': Address not initialized");
		}
		
		/*
		 * Read Data
		 */
		switch (type.getBitWidth()) {
			case 8: {
				short rcvData = protocol.getRAMBlock8Bit(address.longValue());
				short data;
				if (type.isSigned()) {
					// Casting to byte sign-extends: a raw 0xFF gives -1 when signed and 255
					// otherwise.
					data = (byte) rcvData;
				} else {
					data = rcvData;
				}
				
				value.setTargetValue(String.valueOf(data));
				break;
			} 
			case 16: {
				int rcvData = protocol.getRAMBlock16Bit(address.longValue());
				int data;
				if (type.isSigned()) {
					// A raw 0xFFFF gives -1 when signed and 65535 otherwise.
					data = (short) rcvData;
				} else {
					data = rcvData;
				}
				
				value.setTargetValue(String.valueOf(data));
				break;
			} 
			case 32: {
				long rcvData = protocol.getRAMBlock32Bit(address.longValue());
				// Integer types use the int cast, so 0xFFFFFFFF gives -1 when signed. Other 32-bit
				// types are read as IEEE 754 single-precision bits.
				if (type.isInteger()) {
					long data;
					if (type.isSigned()) {
						data = (int) rcvData;						
					} else {
						data = rcvData;
					}
					value.setTargetValue(String.valueOf(data));
				} else {
					float data = Float.intBitsToFloat((int) rcvData);				
					value.setTargetValue(String.valueOf(data));
				}
				break;
			}
			case 64: {
				BigInteger rcvData = protocol.getRAMBlock64Bit(address.longValue());
				if (type.isInteger()) {
					BigInteger data;
					if (type.isSigned()) {
						// longValue keeps the low 64 bits, so 2^64 - 1 becomes -1 for signed
						// types. Non-integer 64-bit types are read as double bits.
						data = BigInteger.valueOf(rcvData.longValue());
					} else {
						data = rcvData;
					}
					value.setTargetValue(data.toString());
				} else {
					double data = Double.longBitsToDouble(rcvData.longValue());
					value.setTargetValue(String.valueOf(data));
				}
				break;
			}
			default: {
				// Other widths throw before isSync is set.
				throw new IllegalStateException("Unsupported data type bit width");
			}
		}
		// Set only after a successful read.
		isSync = true;
		return value.getUserValue();
	}

	/** Sets address of the variable.
	 * @param address Variable address
	 */
	public void setAddress(BigInteger address) {
		this.address = address;
	}

	/** Sets the name of the variable.
	 * @param name Variable name
	 */
	public void setName(String name) {
		this.name = name;
	}

	/** Sets the data type of the variable.
	 * @param type Controller data type
	 */
	public void setType(ControllerDataType type) {
		this.type = type;
	}

	/** Returns variable name.
	 * @return Name of variable
	 */
	public String getName() {
		return name;
	}

	/** Returns the variable's data type.
	 * @return Controller data type
	 */
	public ControllerDataType getType() {
		return type;
	}

	/** Reads and sets configuration + data from the provided string buffer.
	 *  Does not take address into account.
	 * @param reader Handle to the opened configuration file
	 * @throws IOException File access error
	 */
	void readConfigData(BufferedReader reader) throws Exception {
		String curLine; // current line in index file
		String curKey; // current identifier in the line
		String name; // name of the viewer/variable
		ControllerDataType type; // data type of the viewer/variable

		// VARIABLE Node
		curLine = reader.readLine();
		curKey = ConfigReader.getConfigurationKey(curLine);

		if (!curKey.equals(TAG_VARIABLE)) {
			// first line of userdata file contains variable name
			throw new IOException(TAG_VARIABLE + " element expected, "
					+ curKey + " element found");
		}
		// get variable name
		name = ConfigReader.getConfigurationValue(curKey, curLine);

		// TYPE Node
		// read next configuration element
		curLine = reader.readLine();
		curKey = ConfigReader.getConfigurationKey(curLine);

		if (!curKey.equals(TAG_DATATYPE)) {
			// second line of userdata file contains variable data type
			throw new IOException(TAG_DATATYPE + " element expected, "
					+ curKey + " element found");
		}

		// Name and type stay in locals until both lines parse, so malformed input leaves the
		// viewer's fields unchanged. The address is not part of this configuration.
		type = ControllerDataType
				.fromName(ConfigReader.getConfigurationValue(curKey, curLine));

		// Set values
		this.name = name;
		this.type = type;
		// read value configuration
		value.readConfigData(reader);
	}
};
