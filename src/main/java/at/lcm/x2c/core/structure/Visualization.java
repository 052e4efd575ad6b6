package at.lcm.x2c.core.structure;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * Block icon description for a host tool. Mask creates subclasses by their simple class name.
 */
public abstract class Visualization extends BlockComponent
{
	private static final long serialVersionUID = 1L;

	public Visualization(String name)
	{
		setName(name);
	}

	public abstract String getType();

	public abstract String getDisplayText();

	@Override
	public abstract void writeToXml(XMLStreamWriter xmlWriter) throws XMLStreamException;

	@Override
	public abstract void readFromXml(XMLStreamReader xmlReader) throws XMLStreamException;
}
