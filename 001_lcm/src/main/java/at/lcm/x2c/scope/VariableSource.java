/*
 * Describes a value source that names a controller variable and resolves that name to a memory
 * address. The lookup uses the map file that the scope's protocol points to. The inherited address
 * and dataType fields hold the result, so getTypeId reports an ADDRESS source. Serialisation
 * writes a SourceConfigType element with Type and VariableName attributes around the superclass
 * content, and reading resolves the name again rather than storing an address.
 */
package at.lcm.x2c.scope;

import at.lcm.x2c.utils.ControllerDataType;
import at.lcm.x2c.utils.MapFileData;

import java.math.BigInteger;

import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

public class VariableSource extends SourceConfigType
{
    static final String XML_NAME = "VariableSource";
    static final String XML_VARNAME = "VariableName";
    
    /**
     * Changes only inside name2address, after the map-file lookup has returned, so a failed lookup
     * leaves both the name and the address unchanged.
     */
    private String name;
    
    public VariableSource(Scope scope, String name, ControllerDataType datatype) 
            throws Exception
    {
        super(scope);
        this.name2address(name);
        dataType = datatype;
    }
    
    /**
     * Leaves name, address and dataType unset; xml2obj fills them in when the object is read from
     * XML.
     */
    VariableSource(Scope scope) {
        super(scope);
    }
    
    /**
     * Looks the name up in the map file of the scope's protocol and stores the resulting address;
     * setName, updateAddress, xml2obj and the public constructor all go through here.
     */
    private void name2address(String name) throws Exception
    {
        MapFileData data = scope.getProtocol().getProcessorInfoData().
            getMapFileContent(scope.getProtocol().getMapFile());
        
        address = BigInteger.valueOf(data.getAddress(name));
        this.name = name;
    }
    
    
    /**
     * Looks up the stored name again, so the address follows a rebuilt or changed map file.
     */
    public void updateAddress() throws Exception 
    {
        this.name2address(this.name);
    }
    
    public String getName() {
        return name;
    }
    
    public void setDataType(ControllerDataType datatype) {
        this.dataType = datatype;
    }
    
    public void setName(String name) throws Exception
    {        
        this.name2address(name);
    }
    
    @Override
    protected void obj2xml(XMLStreamWriter xmlWriter) throws Exception
    {
        xmlWriter.writeStartElement("SourceConfigType");
        xmlWriter.writeAttribute("Type", XML_NAME);
        xmlWriter.writeAttribute(XML_VARNAME, name);

        super.obj2xml(xmlWriter);
        
        xmlWriter.writeEndElement();
    }

    @Override
    protected void xml2obj(XMLStreamReader xmlReader) throws Exception
    {   
        String varName = xmlReader.getAttributeValue(null, XML_VARNAME);
        // The address is resolved before the superclass reads its own attributes, so an unknown
        // variable name aborts the read first.
        name2address(varName);
        name = varName;
         
        super.xml2obj(xmlReader);
        // Moves the reader one event on after this element's content has been handled.
        xmlReader.next();
    }

    @Override
    public String toString() {
        return name;
    }
    
    /*
     * Inherited
     */
    @Override
    public short getTypeId() {
        return SourceType.ADDRESS.getIdentifier();
    }
    
    /*
     * Inherited
     */
    @Override
    public String getLabel() 
    {        
        String label = new String("Variable: " + name); 
        return label;
    }
}
