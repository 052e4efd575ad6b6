package at.lcm.x2c.scope;

import at.lcm.x2c.utils.ControllerDataType;
import at.lcm.x2c.utils.QFormat;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 *
 * Config object for the Scope Trigger.
 */
public class TriggerConfig
        extends Config {

    /**
     * Numeric codes are written with getTargetValue and read back with forTargetValue. An unknown
     * code throws IllegalStateException.
     */
    public static enum TriggerMode {
        AUTO((short) 0x0000),
        NORMAL((short) 0x0001);
        private final short targetValue;

        private TriggerMode(final short targetValue) {
            this.targetValue = targetValue;
        }

        public short getTargetValue() {
            return targetValue;
        }

        public static TriggerMode forTargetValue(final short targetValue) {
            switch (targetValue) {
                case 0:
                    return AUTO;
                case 1:
                    return NORMAL;
                default:
                    throw new IllegalStateException("Invalid Trigger Mode target value");
            }
        }
    }

    /**
     * RISING is 1 and FALLING is 0, the reverse of declaration order, so ordinal() does not equal
     * the target value.
     */
    public static enum EdgeType {
        RISING((short) 0x0001),
        FALLING((short) 0x0000);
        private final short targetValue;

        private EdgeType(final short targetValue) {
            this.targetValue = targetValue;
        }

        public short getTargetValue() {
            return targetValue;
        }

        public static EdgeType forTargetValue(final short targetValue) {
            switch (targetValue) {
                case 0:
                    return FALLING;
                case 1:
                    return RISING;
                default:
                    throw new IllegalStateException("Invalid Trigger EdgeType target value");
            }
        }
    }
    /**
     * setDelay accepts delays from -1 to 1 inclusive (the -100..100 % of the GUI). xml2obj assigns
     * delay without this check.
     */
    private static final double MIN_DELAY = -1.0d;
    private static final double MAX_DELAY = 1.0d;
    private static final String XML_EDGETYPE = "EdgeType";
    private static final String XML_LEVEL = "Level";
    private static final String XML_DELAY = "Delay";
    private static final String XML_MODE = "Mode";
    private static final String XML_NATIVE_LEVEL = "NativeLevel";
    private double level = 0.0d;
    private boolean nativeLevel = false;
    private EdgeType edge = EdgeType.RISING;
    private TriggerMode mode = TriggerMode.AUTO;
    private double delay = 0.0d;

    /**
     * Constructor.
     *
     * @param scope the trigger belongs to
     */
    public TriggerConfig(final Scope scope) {
        super(scope);

        // Set Trigger Source default signal
        this.source = new AddressSource(scope, BigInteger.ZERO, ControllerDataType.INT16);

        // Trigger is disabled by default (Auto Mode)
        this.enable = false;
    }

    /**
     * Scales the level by 2^(bitWidth - 1). For example, level 0.5 on a 16-bit source gives 0.5 *
     * 32768 = 16384.
     */
    protected Number getDspLevelValue() {
        return level * Math.pow(2, source.getDataType().getBitWidth() - 1);
    }

    /**
     * Encodes the level in the source's own format. Integer types use the level itself when it is
     * native, else a Q value with bitWidth - 1 fractional bits, 32-bit non-integers use float
     * bits, and others use double bits. The list always has getByteSize() entries, each from 0 to
     * 255.
     */
    protected List<Short> getDspLevelData() {
        final ControllerDataType type = source.getDataType();
        final int size = type.getByteSize();
        final List<Short> data = new ArrayList<Short>();

        final long value;
        if (type.isInteger() && nativeLevel) {
            value = (long) level;
        } else if (type.isInteger()) {
            final short bitWidth = type.getBitWidth();
            value = QFormat.getQValue(level, bitWidth - 1, bitWidth, type.isSigned());
        } else if (type.getBitWidth() == 32) {
            value = Float.floatToRawIntBits((float) level);
        } else {
            value = Double.doubleToRawLongBits(level);
        }

        // Split value into bytes, least significant byte first
        for (short i = 0; i < size; i++) {
            // Least significant byte first. For example, 0x1234 over two bytes gives [0x34, 0x12].
            // Masking keeps only the low byte of each shift, so a sign-extended negative long
            // still yields correct bytes.
            data.add((short) ((value >> 8 * i) & 0xff));
        }
        return data;
    }

    /**
     * Get Level.
     *
     * @return trigger level
     */
    public double getLevel() {
        return level;
    }

    /**
     * Get Edge Type.
     *
     * @return trigger edge type
     */
    public EdgeType getEdgeType() {
        return edge;
    }

    /**
     * Get Delay.
     *
     * @return trigger delay
     */
    public double getDelay() {
        return delay;
    }

    /**
     * Get Trigger Mode.
     *
     * @return trigger mode
     */
    public TriggerMode getMode() {
        return mode;
    }

    /**
     * Set level.
     *
     * @param level scope trigger level
     */
    public void setLevel(final double level) {
        this.level = level;
    }

    /**
     * Set level.
     *
     * @param level scope trigger level
     * @param isNative true if the level is the raw integer value, false if it is scaled
     */
    public void setLevel(final double level, final boolean isNative) {
        this.level = level;
        this.nativeLevel = isNative;
    }

    /**
     * @return true if the level is the raw integer value of an integer source
     */
    public boolean isNativeLevel() {
        return nativeLevel;
    }

    /**
     * Set edge type.
     *
     * @param edgeType type of edge for the trigger
     */
    public void setEdgeType(final EdgeType edgeType) {
        edge = edgeType;
    }

    /**
     * Set trigger mode.
     *
     * @param mode mode of the trigger
     */
    public void setMode(final TriggerMode mode) {
        // Keeps enable tied to mode: NORMAL enables the trigger and AUTO disables it, matching the
        // constructor default.
        if (mode == TriggerMode.NORMAL) {
            enable = true;
        } else {
            enable = false;
        }
        this.mode = mode;
    }

    /**
     * Set trigger delay.
     *
     * @param delay of the trigger
     * @throws Exception If the delay is out of range
     */
    public void setDelay(final double delay) throws Exception {
        if (delay < MIN_DELAY) {
            throw new Exception("Minimum Delay Value = " + String.valueOf(MIN_DELAY));
        }
        if (delay > MAX_DELAY) {
            throw new Exception("Maximum Delay Value = " + String.valueOf(MAX_DELAY));
        }
        this.delay = delay;
    }

    /**
     * Edge type and mode are stored by enum name and parsed back with valueOf. Renaming a constant
     * breaks saved files.
     */
    @Override
    protected void obj2xml(final XMLStreamWriter xmlWriter)
            throws Exception {

        // Write ScopeConfig Data
        super.obj2xml(xmlWriter);

        // Write Trigger Edge Type Data
        xmlWriter.writeStartElement(XML_EDGETYPE);
        xmlWriter.writeCharacters(edge.toString());
        xmlWriter.writeEndElement();

        // Write Trigger Level Data
        xmlWriter.writeStartElement(XML_LEVEL);
        xmlWriter.writeCharacters(Double.valueOf(level).toString());
        xmlWriter.writeEndElement();

        // Write Trigger Delay Data
        xmlWriter.writeStartElement(XML_DELAY);
        xmlWriter.writeCharacters(Double.valueOf(delay).toString());
        xmlWriter.writeEndElement();

        // Write Trigger Mode Data
        xmlWriter.writeStartElement(XML_MODE);
        xmlWriter.writeCharacters(mode.toString());
        xmlWriter.writeEndElement();

        xmlWriter.writeStartElement(XML_NATIVE_LEVEL);
        xmlWriter.writeCharacters(Boolean.toString(nativeLevel));
        xmlWriter.writeEndElement();
    }

    @Override
    protected void xml2obj(final XMLStreamReader xmlReader)
            throws Exception {

        // Same reading pattern as ChannelConfig. getElementText leaves the reader on the end tag,
        // and next() moves on to the following event.
        while (xmlReader.isStartElement()) {
            final String strName = xmlReader.getLocalName();

            if (strName.equals("Config")) {
                super.xml2obj(xmlReader);
            } else if (strName.equals(XML_EDGETYPE)) {
                // Read Trigger Edge Type Data
                edge = EdgeType.valueOf(xmlReader.getElementText());
            } else if (strName.equals(XML_LEVEL)) {
                // Read Trigger Level Data
                level = Double.valueOf(xmlReader.getElementText());
            } else if (strName.equals(XML_DELAY)) {
                // Read Trigger Delay Data
                delay = Double.valueOf(xmlReader.getElementText());
            } else if (strName.equals(XML_MODE)) {
                // Read Trigger Mode Data
                mode = TriggerMode.valueOf(xmlReader.getElementText());
            } else if (strName.equals(XML_NATIVE_LEVEL)) {
                nativeLevel = Boolean.parseBoolean(xmlReader.getElementText());
            }
            xmlReader.next();
        }
    }
}
