/*
 * Abstract base for scope sources. It holds the address, controller data type and a transient
 * scope reference. Each subclass opens its own SourceConfigType element with a Type attribute and
 * calls obj2xml to add the Address and DataType attributes. Subclasses also supply the type id and
 * label, and may override update to re-resolve their address.
 */
package at.lcm.x2c.scope;

import at.lcm.x2c.utils.ControllerDataType;

import java.math.BigInteger;

import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

public abstract class SourceConfigType implements java.io.Serializable {

    protected final static String XML_ROOT = "SourceConfigType";
    protected final static String XML_ADDRESS = "Address";
    protected final static String XML_DATATYPE = "DataType";
    protected final static String XML_TYPE = "Type";
    protected transient Scope scope;
    protected BigInteger address;
    protected ControllerDataType dataType;

    protected SourceConfigType(Scope scope) {
        this.scope = scope;
    }

    /**
     *
     * @brief returns address
     */
    public BigInteger getAddress() {
        return address;
    }

    /**
     *
     * @brief returns controller data type
     */
    public ControllerDataType getDataType() {
        return this.dataType;
    }

    protected void obj2xml(XMLStreamWriter xmlWriter) throws Exception {
        // Writes attributes only, so it must run while the subclass's start tag is still open,
        // before any child or end tag. The address is written in decimal.
        xmlWriter.writeAttribute(XML_ADDRESS, this.address.toString());
        xmlWriter.writeAttribute(XML_DATATYPE, this.dataType.toString());
    }

    protected void xml2obj(XMLStreamReader xmlReader) throws Exception {
        // Parses the address as decimal; a missing attribute makes the BigInteger constructor
        // throw.
        this.address = new BigInteger(xmlReader.getAttributeValue(null, XML_ADDRESS));
        // valueOf needs the written text to match a ControllerDataType constant name exactly.
        this.dataType = ControllerDataType.valueOf(xmlReader.getAttributeValue(null, XML_DATATYPE));
    }

    /**
     * Re-resolves the address from what the source names (model, map file); plain addresses keep
     * theirs.
     */
    protected void update() throws Exception {
    }

    /**
     * @return the type id of current SourceConfigType
     */
    abstract public short getTypeId();

    /**
     * @return label
     */
    abstract public String getLabel();
}
