/*
 * Base for channel and trigger settings: it holds a name, an enable flag, a source, and a
 * transient scope that Java serialization skips. Address and data type are read from the source,
 * so a source must be set before either getter is used. The setSource overloads build each kind of
 * source with this config's scope. obj2xml writes a Config element with name and enable attributes
 * and the source nested inside it. xml2obj reads that element back, choosing the source class from
 * the Type attribute.
 */
package at.lcm.x2c.scope;

import at.lcm.x2c.utils.ControllerDataType;

import java.math.BigInteger;

import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

public abstract class Config implements java.io.Serializable {

    protected final static String XML_ADDRESS = "Address";
    protected final static String XML_CONFIG = "Config";
    protected final static String XML_NAME = "Name";
    protected final static String XML_ENABLE = "Enable";
    protected String name;
    protected SourceConfigType source;
    protected transient Scope scope;
    protected boolean enable;

    // constructor
    protected Config(Scope scope) {
        this.scope = scope;
        this.name = "";
        this.enable = false;
    }

    /**
     *
     * @brief enum for associating with connected ports
     */
    public static enum ComponentType {

        INPORT,
        OUTPORT;
    }

    /**
     *
     * @brief returns name of channel
     * @return String - name of the channel
     */
    public String getName() {
        return this.name;
    }

    /**
     *
     * @brief returns address of channelconfig
     * @return BigInteger address
     */
    public BigInteger getAddress() {
        // Throws NullPointerException while source is null, for example after the protected
        // ChannelConfig constructor.
        return this.source.getAddress();
    }

    /**
     *
     * @brief returns DataType of controller
     */
    public ControllerDataType getDataType() {
        return this.source.getDataType();
    }

    public SourceConfigType getSource() {
        return this.source;
    }

    public boolean isEnabled() {
        return this.enable;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSource(SourceConfigType source) {
        // Gives the source this config's scope, so a source built without one, such as
        // AddressSource(address, type), can resolve through it.
        source.scope = this.scope;
        this.source = source;
    }

    public void setSource(String block, String port) throws Exception {
        // The BlockPortSource constructor resolves at once, so an unknown block or port throws and
        // the current source stays.
        this.source = new BlockPortSource(this.scope, block, port);
    }

    public void setSource(BigInteger address, ControllerDataType type) {
        this.source = new AddressSource(this.scope, address, type);
    }

    public void setSource(String ioName, IoBlockSource.IoType ioType) throws Exception {
        this.source = new IoBlockSource(this.scope, ioName, ioType);
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    // protected xml methods
    /**
     * Writes attributes to xmlWriter
     *
     * @param xmlWriter
     * @throws Exception
     */
    protected void obj2xml(XMLStreamWriter xmlWriter) throws Exception {
        xmlWriter.writeStartElement(XML_CONFIG);
        xmlWriter.writeAttribute(XML_NAME, this.name);
        xmlWriter.writeAttribute(XML_ENABLE, String.valueOf(this.enable));
        // The source element is nested inside Config, which is why Config.xml2obj looks for it
        // among Config's children.
        this.source.obj2xml(xmlWriter);
        xmlWriter.writeEndElement();
    }

    /**
     * Gets all attributes from xmlReader
     *
     * @param xmlReader
     * @throws Exception
     */
    protected void xml2obj(XMLStreamReader xmlReader) throws Exception {
        // activated when position is at Inner-Element of CHANNELCONFIG Tag
        while (xmlReader.isStartElement()) {
            String strStartElement = xmlReader.getLocalName();
            if (strStartElement.equals(XML_CONFIG)) {
                // If attributes are missing, name becomes null and parseBoolean(null) gives false.
                this.name = xmlReader.getAttributeValue(null, XML_NAME);
                this.enable = Boolean.parseBoolean(xmlReader.getAttributeValue(null, XML_ENABLE));
                // Steps into Config's children so the loop reaches the nested SourceConfigType
                // element next.
                xmlReader.next();
            } else if (strStartElement.equals(SourceConfigType.XML_ROOT)) {
                // A SourceConfigType element without a Type attribute makes equals throw
                // NullPointerException.
                if (xmlReader.getAttributeValue(null, SourceConfigType.XML_TYPE).equals(AddressSource.XML_NAME)) {    // check if AddressSourceFound
                    AddressSource source = new AddressSource(this.scope);
                    source.xml2obj(xmlReader);
                    this.source = source;
                } else if (xmlReader.getAttributeValue(null, SourceConfigType.XML_TYPE).equals(BlockPortSource.XML_NAME)) { // check if BlockPort Type
                    BlockPortSource source = new BlockPortSource(this.scope);
                    source.xml2obj(xmlReader);
                    this.source = source;
                } else if (xmlReader.getAttributeValue(null, SourceConfigType.XML_TYPE).equals(IoBlockSource.XML_NAME)) { // check if IoBlock type
                    IoBlockSource source = new IoBlockSource(this.scope);
                    source.xml2obj(xmlReader);
                    this.source = source;
                } else if (xmlReader.getAttributeValue(null, SourceConfigType.XML_TYPE).equals("VariableSource")) {
                    VariableSource source = new VariableSource(this.scope);
                    source.xml2obj(xmlReader);
                    this.source = source;
                } else {
                    // An unrecognised Type is advanced by one event only, not skipped as a whole.
                    xmlReader.next();
                }
            } else {
                // An unknown element is skipped with all it holds.
                for (int depth = 1; depth > 0;) {
                    xmlReader.next();
                    // depth starts at 1 for the element itself and changes with each nested start
                    // and end. For example, <X><Y/></X> goes start Y to 2, end Y to 1 and end X to
                    // 0.
                    depth += xmlReader.isStartElement() ? 1 : (xmlReader.isEndElement() ? -1 : 0);
                }
                // Moves past the skipped element's end tag.
                xmlReader.next();
            }
        }
        // The loop stops on the first event that is not a start tag; this steps past it.
        xmlReader.next();
    }
}
