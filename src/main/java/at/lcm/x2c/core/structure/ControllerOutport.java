/*
 * Holds one implementation outport's name and controller data type, which starts as INT16, and
 * writes both as the Name and DataType attributes of a ControllerOutport element with no children;
 * readFromXml fills the same two fields back from those attributes.
 */
package at.lcm.x2c.core.structure;

import at.lcm.x2c.utils.ControllerDataType;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * Outport of an implementation: name (equal to the mask outport name) and controller data type.
 */
public class ControllerOutport extends BlockComponent
{
	private static final long serialVersionUID = 1L;

	private ControllerDataType dataType = ControllerDataType.INT16;

	public ControllerOutport()
	{
	}

	public ControllerOutport(String name, ControllerDataType dataType)
	{
		setName(name);
		this.dataType = dataType;
	}

	public ControllerDataType getDataType()
	{
		return dataType;
	}

	public void setDataType(ControllerDataType dataType)
	{
		this.dataType = dataType;
	}

	@Override
	void writeToXml(XMLStreamWriter xmlWriter) throws XMLStreamException
	{
		// Nothing may be written between start and end tag, since readFromXml advances only one
		// event and then expects to be on this element's end tag.
		xmlWriter.writeStartElement("ControllerOutport");
		xmlWriter.writeAttribute("Name", getName());
		xmlWriter.writeAttribute("DataType", dataType.getName());
		xmlWriter.writeEndElement();
	}

	@Override
	void readFromXml(XMLStreamReader xmlReader) throws Exception
	{
		// The reader must already stand on the ControllerOutport start tag; any other position or
		// element throws before the name or type is touched.
		if (!xmlReader.isStartElement() || !xmlReader.getLocalName().equals("ControllerOutport"))
			throw new Exception("Error parsing XML file!");
		setName(xmlReader.getAttributeValue(null, "Name"));
		dataType = ControllerDataType.fromName(xmlReader.getAttributeValue(null, "DataType"));
		// Step onto the own end tag
		xmlReader.next();
	}
}
