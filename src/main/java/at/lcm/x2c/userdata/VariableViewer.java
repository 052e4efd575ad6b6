/*
 * Reads one controller variable from target RAM through a Protocol and stores it as text in a
 * NumericValue. Name and type come from the public constructor, the setters or readConfigData.
 * readConfigData expects a VARIABLE line, then a TYPE line, then hands the remaining lines to the
 * value's own reader. setAddress must be called with a non-zero address before readData, which
 * picks the read width from the type and reinterprets the raw bits by signedness or as IEEE
 * floating point.
 */
package at.lcm.x2c.userdata;

import at.lcm.x2c.communication.protocol.Protocol;
import at.lcm.x2c.utils.ControllerDataType;

import java.io.BufferedReader;
import java.io.IOException;
import java.math.BigInteger;

public class VariableViewer extends Viewer implements Readable {
    static final String TAG_VARIABLE = "VARIABLE";
    private static final String TAG_DATATYPE = "TYPE";

    private String name;
    private ControllerDataType type;
    /**
     * Zero marks an address that was never set; readData refuses to read from it.
     */
    private BigInteger address;

    /**
     * The type stays null until readConfigData or setType sets it, and readData needs it.
     */
    VariableViewer() throws Exception {
        this.name = "";
        this.type = null;
        this.address = BigInteger.ZERO;
        this.value = new NumericValue();
    }

    public VariableViewer(String name, ControllerDataType type) throws Exception {
        this.name = name;
        this.type = type;
        this.address = BigInteger.ZERO;
        this.value = new NumericValue();
    }

    @Override
    public String readData(Protocol protocol) throws Exception {
        if (this.address.equals(BigInteger.ZERO))
            throw new IOException("Variable '" + name + "': Address not initialized");

        // Widths other than 8, 16, 32 and 64 reach the default branch and throw.
        switch (type.getBitWidth()) {
            case 8: {
                short rcvData = protocol.getRAMBlock8Bit(this.address.longValue());
                short data;
                // The byte cast applies two's complement: a received 200 becomes -56 for a signed
                // type and stays 200 for an unsigned one.
                if (type.isSigned())
                    data = (byte) rcvData;
                else
                    data = rcvData;
                this.value.setTargetValue(String.valueOf(data));
                break;
            }
            case 16: {
                int rcvData = protocol.getRAMBlock16Bit(this.address.longValue());
                int data;
                // The short cast maps, for example, 40000 to -25536 for a signed type.
                if (type.isSigned())
                    data = (short) rcvData;
                else
                    data = rcvData;
                this.value.setTargetValue(String.valueOf(data));
                break;
            }
            case 32: {
                long rcvData = protocol.getRAMBlock32Bit(this.address.longValue());
                // Floats of this width share the 32-bit read path; only the interpretation of the
                // bits differs.
                if (type.isInteger()) {
                    long data;
                    if (type.isSigned())
                        data = (int) rcvData;
                    else
                        data = rcvData;
                    this.value.setTargetValue(String.valueOf(data));
                } else {
                    // float
                    float data = Float.intBitsToFloat((int) rcvData);
                    this.value.setTargetValue(String.valueOf(data));
                }
                break;
            }
            case 64: {
                BigInteger rcvData = protocol.getRAMBlock64Bit(this.address.longValue());
                if (type.isInteger()) {
                    BigInteger data;
                    // longValue keeps the low 64 bits as two's complement, so 2^64-1 becomes -1;
                    // the unsigned branch keeps the BigInteger, so values above Long.MAX_VALUE
                    // stay positive.
                    if (type.isSigned())
                        data = BigInteger.valueOf(rcvData.longValue());
                    else
                        data = rcvData;
                    this.value.setTargetValue(data.toString());
                } else {
                    // float
                    double data = Double.longBitsToDouble(rcvData.longValue());
                    this.value.setTargetValue(String.valueOf(data));
                }
                break;
            }
            default:
                throw new IllegalStateException("Unsupported data type bit width");
        }
        // The result is the value's user view of the target value just stored.
        return this.value.getUserValue();
    }

    public void setAddress(BigInteger address) {
        this.address = address;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setType(ControllerDataType type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public ControllerDataType getType() {
        return type;
    }

    /**
     * The first line must carry VARIABLE and the second TYPE; otherwise an IOException names the
     * key that was found. An unknown type name makes fromName throw IllegalArgumentException.
     */
    void readConfigData(BufferedReader reader) throws Exception {
        // Check for VARIABLE tag
        String curLine = reader.readLine();
        String curKey = ConfigReader.getConfigurationKey(curLine);
        if (curKey.equals(TAG_VARIABLE)) {
            String varName = ConfigReader.getConfigurationValue(curKey, curLine);

            // Check for TYPE tag
            curLine = reader.readLine();
            curKey = ConfigReader.getConfigurationKey(curLine);
            if (curKey.equals(TAG_DATATYPE)) {
                ControllerDataType varType = ControllerDataType.fromName(ConfigReader.getConfigurationValue(curKey, curLine));

                // Name and type are assigned only after both tags have been checked, so a failed
                // parse leaves the earlier ones in place.
                this.name = varName;
                this.type = varType;

                this.value.readConfigData(reader);
            } else
                throw new IOException(TAG_DATATYPE + " element expected, " + curKey + " element found");
        } else
            throw new IOException(TAG_VARIABLE + " element expected, " + curKey + " element found");
    }
}
