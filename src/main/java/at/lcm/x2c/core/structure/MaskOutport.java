/*
 * Keeps a mask outport's name and description plus the mask inports it feeds. The inport list
 * changes only through the package-private add and remove calls, which MaskInport.connectOutport
 * makes: it removes itself from its old outport and then adds itself to the new one, so both sides
 * stay in step. Only name and description go to XML; a connection is saved on the inport side as
 * its source attributes.
 */
package at.lcm.x2c.core.structure;

import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * Outport of a block mask. It knows the mask inports it feeds.
 */
public class MaskOutport extends BlockComponent
{
	private static final long serialVersionUID = 1L;

	private String description = "";
	/**
	 * Not read from XML, so after loading it stays empty until inports connect again.
	 */
	private final List<MaskInport> connectedInports = new ArrayList<MaskInport>();

	public MaskOutport()
	{
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public boolean isConnected()
	{
		return !connectedInports.isEmpty();
	}

	public MaskInport[] getConnectedInports()
	{
		// Hands out a new array, so callers cannot change the list through it.
		return connectedInports.toArray(new MaskInport[connectedInports.size()]);
	}

	void addConnectedInport(MaskInport inport)
	{
		// Keeps each inport at most once.
		if (!connectedInports.contains(inport))
			connectedInports.add(inport);
	}

	void removeConnectedInport(MaskInport inport)
	{
		// Removing an inport that is not listed leaves the list unchanged.
		connectedInports.remove(inport);
	}

	@Override
	void writeToXml(XMLStreamWriter xmlWriter) throws XMLStreamException
	{
		xmlWriter.writeStartElement("MaskOutport");
		xmlWriter.writeAttribute("Name", getName());
		xmlWriter.writeAttribute("Description", description);
		xmlWriter.writeEndElement();
	}

	@Override
	void readFromXml(XMLStreamReader xmlReader) throws Exception
	{
		if (!xmlReader.isStartElement() || !xmlReader.getLocalName().equals("MaskOutport"))
			throw new Exception("Error parsing XML file!");
		setName(xmlReader.getAttributeValue(null, "Name"));
		String desc = xmlReader.getAttributeValue(null, "Description");
		description = desc == null ? "" : desc;
		xmlReader.next();
	}
}
