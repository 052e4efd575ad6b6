package at.lcm.x2c.core.structure;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * Conversion of an implementation's mask parameters to controller parameters and back.
 */
public interface ParameterConversion extends Serializable
{
	/** Kind of conversion, as written in the Type attribute of the Conversion element */
	public enum ConversionType { None, Java, Python, JavaScript }

	void writeToXml(XMLStreamWriter xmlWriter) throws XMLStreamException;

	void readFromXml(XMLStreamReader xmlReader) throws Exception;

	void writeFiles(File libraryRootPath) throws IOException, Exception;

	void convertParameters() throws Exception;

	void revertParameters() throws Exception;

	ConversionType getType();
}
