package at.lcm.x2c.scope;

import at.lcm.x2c.utils.ControllerDataType;
import at.lcm.x2c.utils.MapFileData;

import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 *
 * This class contains the information to define a Variable of the loaded Map file
 * as the signal source for the Scope Channel.
 */
public class VariableSource
        extends SourceConfigType {

    /** XML Label for the VariableSource type. */
    final static String XML_NAME = "VariableSource";

    /** XML attribute for the variable name. */
    final static String XML_VARNAME = "VariableName";
    /**
     * Kept together with the address resolved from it. Both are set only through name2address.
     */
    private String name;

    /**
     * Constructor.
     *
     * @param scope it belongs to
     * @param name of the variable
     * @param datatype of the data
     * @throws Exception
     */
    public VariableSource(final Scope scope, final String name, final ControllerDataType datatype)
            throws Exception {
        super(scope);
        // Resolves the address at once, so the scope's protocol must already have a map file
        // available.
        this.name2address(name);
        this.dataType = datatype;
    }

    /**
     * Empty Constructor for xml converter.
     *
     * @param scope it belongs to
     */
    VariableSource(final Scope scope) {
        super(scope);
    }

    /**
     * Get address from variable name.
     *
     * @param name of the present variable
     * @throws Exception
     */
    private void name2address(final String name)
            throws Exception {
        // Looks up the symbol in the map file of the scope's current protocol. If the lookup
        // throws, neither the address nor the name is changed.
        final MapFileData data = scope.getProtocol().
                getProcessorInfoData().
                getMapFileContent(scope.getProtocol().
                getMapFile());

        this.address = data.getSymbolAddress(name);
        this.name = name;
    }

    /**
     * Re-resolves the stored name, so the address follows a newly loaded map file.
     */
    public void updateAddress()
            throws Exception {
        name2address(name);
    }

    @Override
    protected void update()
            throws Exception {
        updateAddress();
    }

    /**
     * Get Name.
     *
     * @return name of the present variable
     */
    public String getName() {
        return name;
    }

    /**
     * Set Data type.
     *
     * @param datatype type of the variale
     */
    public void setDataType(final ControllerDataType datatype) {
        this.dataType = datatype;
    }

    /**
     * Set Name of the variable.
     *
     * @param name of the variable
     * @throws Exception
     */
    public void setName(final String name)
            throws Exception {
        this.name2address(name);
    }

    @Override
    protected void obj2xml(final XMLStreamWriter xmlWriter)
            throws Exception {
        xmlWriter.writeStartElement("SourceConfigType");
        xmlWriter.writeAttribute("Type", XML_NAME);
        xmlWriter.writeAttribute(XML_VARNAME, this.name);
        super.obj2xml(xmlWriter);
        xmlWriter.writeEndElement();
    }

    @Override
    protected void xml2obj(final XMLStreamReader xmlReader)
            throws Exception {
        // The attribute must be read before super.xml2obj moves the reader off this start element.
        final String varName = xmlReader.getAttributeValue(null, XML_VARNAME);
        super.xml2obj(xmlReader);
        xmlReader.next();

        // The address is resolved only after the base data has been read, from the name stored in
        // the file.
        this.name2address(varName);
        this.name = varName;
    }

    @Override
    public String toString() {
        return name;
    }

    @Override
    public short getTypeId() {
        // Reports the ADDRESS type id, since the variable is sent as its resolved address. Only
        // the label shows the variable name.
        return SourceType.ADDRESS.getIdentifier();
    }

    @Override
    public String getLabel() {
        String label;
        label = new String("Variable: " + this.name);
        return label;
    }
}
