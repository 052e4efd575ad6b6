/*
 * Holds the scope trigger settings: level, edge, mode and delay, plus the source and enable flag
 * inherited from Config. A new trigger watches address zero as INT16, is disabled and in AUTO
 * mode, and uses a rising edge. setMode ties enable to the mode, and getDspLevelValue scales the
 * level by the source's data type. obj2xml writes the Config element and then four text elements;
 * xml2obj reads them back in whatever order they come.
 */
package at.lcm.x2c.scope;

import at.lcm.x2c.utils.ControllerDataType;

import java.math.BigInteger;

import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

public class TriggerConfig extends Config {

    /**
     * The bounds are inclusive in setDelay: both -0.5 and 0.5 are accepted.
     */
    private final static double MIN_DELAY = 0.5 * (-1.0);
    private final static double MAX_DELAY = 0.5;
    private final static String XML_EDGETYPE = "EdgeType";
    private final static String XML_LEVEL = "Level";
    private final static String XML_DELAY = "Delay";
    private final static String XML_MODE = "Mode";
    private double level;
    private EdgeType edge;
    private TriggerMode mode;
    // valid range: [-0.5, +0.5]
    private double delay;

    public static enum TriggerMode {

        AUTO,
        NORMAL;
    }

    /**
     *
     * @brief enum for edge type selection
     */
    public static enum EdgeType {

        /**
         * getDspValueFromObj returns these numbers and getObjFromDspValue maps them back; any
         * other value throws.
         */
        RISING((short) 1),
        FALLING((short) 0);
        private final short dspValue;

        private EdgeType(short dspValue) {
            this.dspValue = dspValue;
        }

        public short getDspValueFromObj() {
            return this.dspValue;
        }

        public EdgeType getObjFromDspValue(short dspValue) throws Exception {
            switch (dspValue) {
                case 0:
                    return FALLING;
                case 1:
                    return RISING;
                default:
                    throw new Exception("Invalid DSP Value");
            }
        }
    }

    //constructor
    public TriggerConfig(Scope scope) {
        super(scope);
        this.level = 0;
        this.edge = EdgeType.RISING;
        this.mode = TriggerMode.AUTO;
        this.delay = 0;

        // The default source gives getDspLevelValue a data type to scale with before a real source
        // is chosen.
        this.source = new AddressSource(this.scope, BigInteger.ZERO, ControllerDataType.INT16);
        this.enable = false;
    }

    // methods
    public Number getDspLevelValue() {
        // The level is read as a fraction of full scale and multiplied by 2^(bitWidth-1). For bit
        // width 16, a level of 0.5 gives 0.5 × 32768 = 16384. The result is a boxed Double.
        return this.level * Math.pow(2, this.source.getDataType().getBitWidth() - 1);
    }

    public double getLevel() {
        return this.level;
    }

    public EdgeType getEdgeType() {
        return this.edge;
    }

    public double getDelay() {
        return this.delay;
    }

    public TriggerMode getMode() {
        return this.mode;
    }

    public void setLevel(double level) {
        this.level = level;
    }

    public void setEdgeType(EdgeType edgeType) {
        this.edge = edgeType;
    }

    public void setMode(TriggerMode mode) {
        // NORMAL enables the trigger and AUTO disables it, so calling setEnable after setMode
        // overrides this rule.
        this.enable = (mode == TriggerMode.NORMAL ? true : false);
        this.mode = mode;
    }

    public void setDelay(double delay) throws Exception {
        // An out-of-range value throws and leaves the previous delay in place.
        if (delay < MIN_DELAY) {
            throw new Exception("Minimum Delay Value = " + String.valueOf(MIN_DELAY));
        } else if (delay > MAX_DELAY) {
            throw new Exception("Maximum Delay Value = " + String.valueOf(MAX_DELAY));
        } else {
            this.delay = delay;
        }
    }

    // xml methods
    // writes trigger config to the XML stream
    @Override
    protected void obj2xml(XMLStreamWriter xmlWriter) throws Exception {
        super.obj2xml(xmlWriter);

        xmlWriter.writeStartElement(XML_EDGETYPE);
        xmlWriter.writeCharacters(this.edge.toString());
        xmlWriter.writeEndElement();

        xmlWriter.writeStartElement(XML_LEVEL);
        // Double.toString produces text that Double.valueOf in xml2obj parses back to the same
        // value.
        xmlWriter.writeCharacters(new Double(this.level).toString());
        xmlWriter.writeEndElement();

        xmlWriter.writeStartElement(XML_DELAY);
        xmlWriter.writeCharacters(new Double(this.delay).toString());
        xmlWriter.writeEndElement();

        xmlWriter.writeStartElement(XML_MODE);
        xmlWriter.writeCharacters(this.mode.toString());
        xmlWriter.writeEndElement();
    }

    // reads trigger config from the XML stream and assigns it to this
    @Override
    protected void xml2obj(XMLStreamReader xmlReader) throws Exception {
        // activated when position is at Inner-Element of TRIGGER_DATA Tag
        while (xmlReader.isStartElement()) {
            String strName = xmlReader.getLocalName();
            if (strName.equals(XML_CONFIG)) {
                // Config.xml2obj consumes the whole Config element, including its source.
                super.xml2obj(xmlReader);
            } else if (strName.equals(XML_EDGETYPE)) {
                // The text must match an enum constant name exactly, as written by the default
                // toString in obj2xml.
                this.edge = EdgeType.valueOf(xmlReader.getElementText());
            } else if (strName.equals(XML_LEVEL)) {
                this.level = Double.valueOf(xmlReader.getElementText());
            } else if (strName.equals(XML_DELAY)) {
                this.delay = Double.valueOf(xmlReader.getElementText());
            } else if (strName.equals(XML_MODE)) {
                // The mode is assigned directly, so enable comes from the Config element and not
                // from setMode's rule.
                this.mode = TriggerMode.valueOf(xmlReader.getElementText());
            }
            // getElementText leaves the reader on the end tag; this step moves to the next
            // sibling.
            xmlReader.next();
        }
    }
}
