/*
 * Binds a scope source to a model-level inport or outport block by name. checkSource looks up the
 * block and derives address and data type. The address is the parameter ID shifted up 16 bits when
 * the model uses parameter IDs, and the block's own address otherwise. The constructor, setSource,
 * xml2obj and update all go through checkSource. XML stores the block name and the IoType constant
 * name beside the base class attributes, but reading recomputes the address and type from the
 * model.
 */
package at.lcm.x2c.scope;

import at.lcm.x2c.core.structure.IoBlock;

import java.math.BigInteger;

import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 *
 * @brief Class for Source Config where Address is related to an I/O block
 *
 */
public class IoBlockSource extends SourceConfigType {

    protected final static String XML_NAME = "IoBlockSource";
    private final static String XML_IOBLOCKNAME = "IoBlockName";
    private final static String XML_IOTYPE = "IoType";
    private String name;
    private IoType ioType;

    public enum IoType {

        /**
         * toString gives "Inport" or "Outport", which fromString parses; XML uses name() and
         * valueOf instead, giving "INPORT" or "OUTPORT".
         */
        INPORT("Inport"),
        OUTPORT("Outport");
        private String name;

        IoType(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }

        public static IoType fromString(String name) throws Exception {
            if (name.equals(INPORT.toString())) {
                return INPORT;
            } else if (name.equals(OUTPORT.toString())) {
                return OUTPORT;
            } else {
                // The match is case-sensitive, so "inport" also throws.
                throw new IllegalStateException("IoType with name '" + name + "' doesn't exist");
            }
        }
    }

    public IoBlockSource(Scope scope, String name, IoType ioType) throws Exception {
        super(scope);
        this.checkSource(name, ioType);
    }

    /**
     * Used by Config.xml2obj; name, type and address stay null until xml2obj runs.
     */
    IoBlockSource(Scope scope) {
        super(scope);
    }

    public String getName() {
        return this.name;
    }

    public IoType getType() {
        return this.ioType;
    }

    public void setSource(String name, IoType ioType) throws Exception {
        this.checkSource(name, ioType);
    }

    private void checkSource(String name, IoType ioType) throws Exception {
        IoBlock ioBlock;

        switch (ioType) {
            case INPORT:
                ioBlock = this.scope.getModel().getInport(name);
                break;
            case OUTPORT:
                ioBlock = this.scope.getModel().getOutport(name);
                break;
            default:
                throw new Exception("Invalid IoType");
        }

        if (this.scope.getModel().isParameterIdUsed()) {
            // The element number is left at zero; for example, ID 5 gives 5 << 16 = 327680. The
            // long cast keeps large IDs from overflowing int.
            this.address = BigInteger.valueOf((long) ioBlock.getParameterId() << 16);
        } else {
            this.address = BigInteger.valueOf(ioBlock.getAddress());
        }
        this.dataType = ioBlock.getDataType();
        // Name and type are stored last, so a failed lookup keeps the previous ones.
        this.name = name;
        this.ioType = ioType;
    }

    @Override
    protected void obj2xml(XMLStreamWriter xmlWriter) throws Exception {
        xmlWriter.writeStartElement(XML_ROOT);
        xmlWriter.writeAttribute(XML_TYPE, XML_NAME);
        xmlWriter.writeAttribute(XML_IOBLOCKNAME, this.name);
        xmlWriter.writeAttribute(XML_IOTYPE, this.ioType.name());
        super.obj2xml(xmlWriter);   // output address as the last
        xmlWriter.writeEndElement();
    }

    @Override
    protected void xml2obj(XMLStreamReader xmlReader) throws Exception {
        String name = xmlReader.getAttributeValue(null, XML_IOBLOCKNAME);
        // valueOf expects the constant name written by name() in obj2xml, not the toString form.
        IoType type = IoType.valueOf(xmlReader.getAttributeValue(null, XML_IOTYPE));
        this.checkSource(name, type);
        xmlReader.next();
    }

    @Override
    protected void update() throws Exception {
        // The block's parameter ID or address changes when the model is generated again.
        this.checkSource(this.name, this.ioType);
    }

    @Override
    public String toString() {
        // Gives the name alone, while getLabel prefixes it with "Inport:" or "Outport:".
        return this.name;
    }

    @Override
    public short getTypeId() {
        short identifier;
        switch (this.ioType) {
            case INPORT:
                identifier = SourceType.INPORT_BLOCK.getIdentifier();
                break;
            case OUTPORT:
                identifier = SourceType.OUTPORT_BLOCK.getIdentifier();
                break;
            default:
                throw new IllegalStateException("Invalid I/O type");
        }

        return identifier;
    }

    @Override
    public String getLabel() {
        String label = new String(this.ioType.toString() + ":" + this.name);
        return label;
    }
}
