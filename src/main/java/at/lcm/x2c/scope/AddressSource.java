/*
 * A scope source whose address and data type are given directly rather than derived from the
 * model. Its XML is a SourceConfigType element with type "AddressSource" and the base class's
 * Address and DataType attributes. Reading takes those values verbatim, and the inherited no-op
 * update keeps them.
 */
package at.lcm.x2c.scope;

import at.lcm.x2c.utils.ControllerDataType;

import java.math.BigInteger;

import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 *
 * @brief Class for Source Config where Address isn't related to a block port
 *
 */
public class AddressSource extends SourceConfigType {

    protected final static String XML_NAME = "AddressSource";

    public AddressSource(Scope scope, BigInteger address, ControllerDataType datatype) {
        super(scope);
        this.address = address;
        this.dataType = datatype;
    }

    public AddressSource(BigInteger address, ControllerDataType datatype) {
        // Leaves scope null; Config.setSource(SourceConfigType) assigns the config's scope later.
        this(null, address, datatype);
    }

    /**
     * Used by Config.xml2obj; address and dataType stay null until xml2obj runs.
     */
    AddressSource(Scope scope) {
        super(scope);
    }

    public void setAddress(BigInteger address) {
        this.address = address;
    }

    public void setDataType(ControllerDataType type) {
        this.dataType = type;
    }

    @Override
    protected void obj2xml(XMLStreamWriter xmlWriter) throws Exception {
        xmlWriter.writeStartElement(XML_ROOT);
        xmlWriter.writeAttribute(XML_TYPE, XML_NAME);
        super.obj2xml(xmlWriter);
        xmlWriter.writeEndElement();
    }

    @Override
    protected void xml2obj(XMLStreamReader xmlReader) throws Exception {
        super.xml2obj(xmlReader);  // read attributes of SourceConfigType element
        xmlReader.next();
    }

    @Override
    public String toString() {
        // Lowercase hex with no prefix, for example 255 gives "ff", while getLabel gives "Address:
        // 0xFF".
        return address.toString(16);
    }

    @Override
    public short getTypeId() {
        return SourceType.ADDRESS.getIdentifier();
    }

    @Override
    public String getLabel() {
        String label = new String("Address: 0x" + address.toString(16).toUpperCase());
        return label;
    }
}
