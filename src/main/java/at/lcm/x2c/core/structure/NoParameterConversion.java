/*
 * Implements ParameterConversion with no effect. Nothing is written to or read from XML, no files
 * are written, and converting or reverting leaves the parameters as they are; only getType returns
 * a value, ConversionType.None.
 */
package at.lcm.x2c.core.structure;

import java.io.File;

import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * Conversion of an implementation without conversion: the controller parameters are kept as they
 * are.
 */
public class NoParameterConversion implements ParameterConversion
{
	private static final long serialVersionUID = 1L;

	public NoParameterConversion()
	{
	}

	@Override
	public void writeToXml(XMLStreamWriter xmlWriter)
	{
	}

	@Override
	public void readFromXml(XMLStreamReader xmlReader)
	{
	}

	@Override
	public void writeFiles(File libraryRootPath)
	{
	}

	@Override
	public void convertParameters()
	{
	}

	@Override
	public void revertParameters()
	{
	}

	@Override
	public ConversionType getType()
	{
		return ConversionType.None;
	}
}
