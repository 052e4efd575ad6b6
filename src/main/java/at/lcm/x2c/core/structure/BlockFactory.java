package at.lcm.x2c.core.structure;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import javax.xml.stream.XMLStreamReader;

/**
 * Creates the blocks of a model file: the definition comes from the library, the model state and
 * mask values from the Block element (see Block.data2xml).
 */
public class BlockFactory
{
	private static final Logger logger = LogManager.getLogger(BlockFactory.class);

	/**
	 * Reads one Block element. The reader is left on the event after its end tag. Returns null for
	 * a block whose type or definition is unknown; its element is skipped.
	 */
	public static Block getBlock(XMLStreamReader reader) throws Exception
	{
		String lib = reader.getAttributeValue(null, Block.XML_LIBRARY);
		String name = reader.getAttributeValue(null, Block.XML_NAME);
		Block block;
		try
		{
			block = Block.loadBlockXML(lib, name);
		}
		catch (Exception e)
		{
			logger.error("Block {}.{} not loaded: {}", lib, name, e.getMessage());
			int depth = 1;
			while (depth > 0)
			{
				reader.next();
				if (reader.isStartElement())
					depth++;
				else if (reader.isEndElement())
					depth--;
			}
			reader.next();
			return null;
		}
		block.xml2data(reader);
		reader.next();
		return block;
	}
}
