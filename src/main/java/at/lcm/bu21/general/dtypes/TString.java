package at.lcm.bu21.general.dtypes;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * String value.
 */
public class TString extends TData {

	private static final long serialVersionUID = 1L;

	private String value;

	public TString(String value) {
		this.value = value;
	}

	public String getString() {
		return value;
	}

	@Override
	public TString deepClone() {
		return new TString(value);
	}

	/**
	 * Reads the text content of the element the caller has opened. Starts on the first event after
	 * the start tag and stops on the end tag of that element.
	 */
	public void xml2data(XMLStreamReader reader) throws XMLStreamException {
		value = readText(reader);
	}

	/**
	 * Writes the string as text content of the element the caller has opened.
	 */
	public void data2xml(XMLStreamWriter writer) throws XMLStreamException {
		writer.writeCharacters(value);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof TString))
			return false;
		String other = ((TString) obj).value;
		return value == null ? other == null : value.equals(other);
	}

	@Override
	public int hashCode() {
		return value == null ? 0 : value.hashCode();
	}

	@Override
	public String toString() {
		return value;
	}
}
