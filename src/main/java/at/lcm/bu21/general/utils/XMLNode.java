package at.lcm.bu21.general.utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * An XML element with its attributes, text and child elements, kept in document order so that
 * the file format converters can write it back.
 */
public class XMLNode {

	private String name;
	private final Map<String, String> attributes = new LinkedHashMap<>();
	/** Text (String) and child elements (XMLNode) in document order. */
	private final List<Object> content = new ArrayList<>();

	/**
	 * Reads the element the reader stands on (START_ELEMENT) with everything inside it. Returns
	 * with the reader on the event after the element's end tag.
	 */
	public XMLNode(XMLStreamReader reader) throws XMLStreamException {
		if (!reader.isStartElement())
			throw new XMLStreamException("Start element expected", reader.getLocation());
		name = reader.getLocalName();
		for (int i = 0; i < reader.getAttributeCount(); i++)
			attributes.put(reader.getAttributeLocalName(i), reader.getAttributeValue(i));
		reader.next();
		while (reader.getEventType() != XMLStreamConstants.END_ELEMENT) {
			if (reader.isStartElement()) {
				content.add(new XMLNode(reader));
				continue;
			}
			if (reader.isCharacters() || reader.getEventType() == XMLStreamConstants.CDATA)
				content.add(reader.getText());
			reader.next();
		}
		reader.next();
	}

	/**
	 * Writes the element with its attributes, text and children.
	 */
	public void writeXML(XMLStreamWriter writer) throws XMLStreamException {
		writer.writeStartElement(name);
		for (Map.Entry<String, String> attr : attributes.entrySet())
			writer.writeAttribute(attr.getKey(), attr.getValue());
		for (Object o : content) {
			if (o instanceof XMLNode)
				((XMLNode) o).writeXML(writer);
			else
				writer.writeCharacters((String) o);
		}
		writer.writeEndElement();
	}
}
