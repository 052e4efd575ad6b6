package at.lcm.bu21.general.dtypes;

import java.io.Serializable;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Base of the data values held by mask parameters and controller parameters.
 */
public abstract class TData implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * @return an independent copy of this value
	 */
	public abstract TData deepClone();

	/**
	 * Collects the text of the element the caller has opened. Starts on the first event after its
	 * start tag and returns standing on its end tag; an element without text gives "".
	 */
	static String readText(XMLStreamReader reader) throws XMLStreamException {
		StringBuilder text = new StringBuilder();
		while (reader.getEventType() != XMLStreamConstants.END_ELEMENT) {
			if (reader.isCharacters() || reader.getEventType() == XMLStreamConstants.CDATA)
				text.append(reader.getText());
			else if (reader.isStartElement())
				throw new XMLStreamException("Unexpected element <" + reader.getLocalName() + ">", reader.getLocation());
			reader.next();
		}
		return text.toString();
	}
}
