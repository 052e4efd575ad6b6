package at.lcm.x2c.core.librarymanager;

import at.lcm.x2c.core.structure.Block;

import java.io.File;

/**
 * A library block known to the library manager, named "&lt;Lib&gt;.&lt;Block&gt;".
 */
public class X2cComponent
{
	private final File xmlFile;

	X2cComponent(File xmlFile)
	{
		this.xmlFile = xmlFile;
	}

	public File getXmlFile()
	{
		return xmlFile;
	}

	/** A fresh block read from the definition file */
	public Block getNewBlock() throws Exception
	{
		return Block.loadBlockXML(xmlFile.getPath());
	}
}
