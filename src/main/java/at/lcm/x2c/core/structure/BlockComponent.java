package at.lcm.x2c.core.structure;

import java.io.Serializable;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Named part of a block (mask, implementation, port, parameter, visualization). Readers start on
 * their own start tag and return on their own end tag.
 */
public abstract class BlockComponent implements Serializable
{
	private static final long serialVersionUID = 1L;

	protected static final Logger logger = LogManager.getLogger(BlockComponent.class);

	/** Name of the component */
	protected String name = "";

	/** Block the component belongs to */
	protected Block dedicatedBlock;

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	@SuppressWarnings("unchecked")
	public <T extends Block> T getDedicatedBlock()
	{
		return (T) dedicatedBlock;
	}

	protected void setDedicatedBlock(Block block)
	{
		this.dedicatedBlock = block;
	}

	abstract void writeToXml(XMLStreamWriter xmlWriter) throws XMLStreamException;

	abstract void readFromXml(XMLStreamReader xmlReader) throws Exception;
}
