package at.lcm.x2c.core.structure;

import java.io.Serializable;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * Simulation settings of the host simulation, kept as name/value attributes of the model file's
 * SimulationParameters element, which older files may lack.
 */
public class ModelSimulationParameters implements Serializable {

	private static final long serialVersionUID = 1L;

	static final String XML_ELEMENT = "SimulationParameters";

	private final Map<String, String> parameters = new TreeMap<String, String>();

	void data2xml(XMLStreamWriter writer) throws XMLStreamException {
		writer.writeStartElement(XML_ELEMENT);
		for (Map.Entry<String, String> param : parameters.entrySet()) {
			writer.writeAttribute(param.getKey(), param.getValue());
		}
		writer.writeEndElement();
	}

	/**
	 * Reads the element if the reader stands on it and leaves the reader after its end tag;
	 * otherwise (e.g. on the Model end tag) nothing is read.
	 */
	void xml2data(XMLStreamReader reader) throws XMLStreamException {
		if (!reader.isStartElement() || !reader.getLocalName().equals(XML_ELEMENT)) {
			return;
		}
		parameters.clear();
		for (int i = 0; i < reader.getAttributeCount(); i++) {
			parameters.put(reader.getAttributeLocalName(i), reader.getAttributeValue(i));
		}
		reader.next();
		reader.next();
	}
}
