package at.lcm.x2c.core.structure;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * Inport of a block mask. In a model it is fed by one mask outport; the link (source system path,
 * block and outport) is kept for saving and is resolved by the model after loading.
 */
public class MaskInport extends BlockComponent
{
	private static final long serialVersionUID = 1L;

	private String description = "";
	private MaskOutport connectedOutport;
	private BlockLink link;
	private String linkOutportName;

	public MaskInport()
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

	/** Connects this inport to the given mask outport */
	public void connectOutport(MaskOutport outport)
	{
		if (connectedOutport != null)
			connectedOutport.removeConnectedInport(this);
		connectedOutport = outport;
		if (outport != null)
			outport.addConnectedInport(this);
	}

	public MaskOutport getConnectedOutport()
	{
		return connectedOutport;
	}

	public Block getConnectedBlock()
	{
		return connectedOutport == null ? null : connectedOutport.getDedicatedBlock();
	}

	public String getConnectedOutportName()
	{
		return connectedOutport != null ? connectedOutport.getName() : linkOutportName;
	}

	/** Source of this inport: the connection if there is one, else the link read from XML */
	public BlockLink getLink()
	{
		Block src = getConnectedBlock();
		if (src != null)
		{
			List<String> systems = src.getSystem() == null ? new ArrayList<String>() : src.getSystem().asSystemNames(true);
			return new BlockLink(systems, src.getMaskName());
		}
		return link;
	}

	@Override
	void writeToXml(XMLStreamWriter xmlWriter) throws XMLStreamException
	{
		xmlWriter.writeStartElement("MaskInport");
		xmlWriter.writeAttribute("Name", getName());
		xmlWriter.writeAttribute("Description", description);
		BlockLink l = getLink();
		if (l != null)
		{
			xmlWriter.writeAttribute("SourceSystem", String.join(XSystem.UNIQUE_SEP, l.systemNames));
			xmlWriter.writeAttribute("SourceBlock", l.blockName);
			xmlWriter.writeAttribute("SourceOutport", getConnectedOutportName());
		}
		xmlWriter.writeEndElement();
	}

	@Override
	void readFromXml(XMLStreamReader xmlReader) throws Exception
	{
		if (!xmlReader.isStartElement() || !xmlReader.getLocalName().equals("MaskInport"))
			throw new Exception("Error parsing XML file!");
		setName(xmlReader.getAttributeValue(null, "Name"));
		String desc = xmlReader.getAttributeValue(null, "Description");
		description = desc == null ? "" : desc;
		String srcBlock = xmlReader.getAttributeValue(null, "SourceBlock");
		if (srcBlock != null)
		{
			String sys = xmlReader.getAttributeValue(null, "SourceSystem");
			List<String> systems = new ArrayList<String>();
			if (sys != null && !sys.isEmpty())
				systems.addAll(Arrays.asList(sys.split(XSystem.UNIQUE_SEP)));
			link = new BlockLink(systems, srcBlock);
			linkOutportName = xmlReader.getAttributeValue(null, "SourceOutport");
		}
		xmlReader.next();
	}
}
