/*
 * Stores one controller parameter of an implementation: description, data type, load and save
 * flags, array placement and a numeric value kept as two copies. Setters and conversion functions
 * change the working copy data, updateData commits it to shadowData and restoreData rolls it back.
 * Only the committed copy goes to XML. Reading fills the committed copy and then clones it into
 * the working one, so both agree after a read. Values passed in through setValue(TNumeric), handed
 * out through getData, or moved between the copies are deep-cloned.
 */
package at.lcm.x2c.core.structure;

import at.lcm.bu21.general.dtypes.TNumeric;
import at.lcm.x2c.utils.ControllerDataType;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * Parameter of an implementation as the controller stores it. The value has a working copy and a
 * committed (shadow) copy, as the mask data types have.
 */
public class ControllerParameter extends BlockComponent
{
	private static final long serialVersionUID = 1L;

	/** Where the parameter lives on the target */
	public enum ArrayType { None, Ram, Flash }

	private String description = "";
	private ControllerDataType dataType = ControllerDataType.INT16;
	private boolean loadable = true;
	private boolean saveable = true;
	private ArrayType arrayType = ArrayType.None;
	/**
	 * Working copy, changed by setValue and read by getData, getValue and getRamArraySize.
	 */
	private TNumeric data;
	/**
	 * Committed copy. It is the only one written to XML, so edits not passed through updateData
	 * are not saved.
	 */
	private TNumeric shadowData;

	public ControllerParameter()
	{
		// TNumeric's constructor declares a checked exception, so it is rethrown unchecked to keep
		// a plain no-argument constructor; both copies start as the scalar 0.0.
		try
		{
			data = new TNumeric(0.0);
			shadowData = new TNumeric(0.0);
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public ControllerDataType getDataType()
	{
		return dataType;
	}

	public void setDataType(ControllerDataType dataType)
	{
		this.dataType = dataType;
	}

	public boolean isLoadable()
	{
		return loadable;
	}

	public boolean isSaveable()
	{
		return saveable;
	}

	public boolean isArray()
	{
		return arrayType != ArrayType.None;
	}

	public boolean isFlashArray()
	{
		return arrayType == ArrayType.Flash;
	}

	/** Number of elements of an array parameter */
	public int getRamArraySize()
	{
		// Counts every element of the working copy, for example 6 for a 3 by 2 matrix.
		return data.getNumRows() * data.getNumColumns();
	}

	/** Working copy of the value */
	public TNumeric getData()
	{
		return data.deepClone();
	}

	/** Scalar value as C initialiser text */
	public String getValue()
	{
		// Only the first element is used. Integer types cut the fraction by the long cast, so 2.7
		// gives "2" and -2.7 gives "-2", while a non-integer type gives "2.7".
		double val = data.getReal(0, 0);
		if (dataType.isInteger())
			return String.valueOf((long) val);
		return String.valueOf(val);
	}

	public void setValue(TNumeric value)
	{
		this.data = value.deepClone();
	}

	public void setValue(double value) throws Exception
	{
		this.data = new TNumeric(value);
	}

	/** Commits the working copy */
	public void updateData()
	{
		shadowData = data.deepClone();
	}

	/** Drops the working copy and goes back to the committed value */
	public void restoreData()
	{
		data = shadowData.deepClone();
	}

	@Override
	void writeToXml(XMLStreamWriter xmlWriter) throws XMLStreamException
	{
		xmlWriter.writeStartElement("ControllerParameter");
		xmlWriter.writeAttribute("Name", getName());
		xmlWriter.writeAttribute("Description", description);
		xmlWriter.writeAttribute("DataType", dataType.getName());
		xmlWriter.writeAttribute("Loadable", String.valueOf(loadable));
		xmlWriter.writeAttribute("Saveable", String.valueOf(saveable));
		xmlWriter.writeAttribute("Array", arrayType.toString());
		xmlWriter.writeStartElement("Value");
		shadowData.data2xml(xmlWriter);
		xmlWriter.writeEndElement();
		xmlWriter.writeEndElement();
	}

	@Override
	void readFromXml(XMLStreamReader xmlReader) throws Exception
	{
		if (!xmlReader.isStartElement() || !xmlReader.getLocalName().equals("ControllerParameter"))
			throw new Exception("Error parsing XML file!");
		setName(xmlReader.getAttributeValue(null, "Name"));
		description = xmlReader.getAttributeValue(null, "Description");
		if (description == null)
			description = "";
		dataType = ControllerDataType.fromName(xmlReader.getAttributeValue(null, "DataType"));
		// Boolean.parseBoolean returns false for a missing attribute, so an absent Loadable or
		// Saveable clears the flag instead of keeping the default true.
		loadable = Boolean.parseBoolean(xmlReader.getAttributeValue(null, "Loadable"));
		saveable = Boolean.parseBoolean(xmlReader.getAttributeValue(null, "Saveable"));
		// valueOf accepts only the exact names None, Ram or Flash, as writeToXml writes them; a
		// missing or different value throws.
		arrayType = ArrayType.valueOf(xmlReader.getAttributeValue(null, "Array"));
		xmlReader.next();
		if (!xmlReader.isStartElement() || !xmlReader.getLocalName().equals("Value"))
			throw new Exception("Error parsing XML file!");
		// Moves from the Value start tag onto its content, which xml2data parses into the
		// committed copy.
		xmlReader.next();
		shadowData.xml2data(xmlReader);
		data = shadowData.deepClone();
		// From the Value end tag to the own end tag
		xmlReader.next();
		// The reader must end on this element's end tag, which leaves the caller positioned just
		// like after the port elements.
		if (!xmlReader.isEndElement() || !xmlReader.getLocalName().equals("ControllerParameter"))
			throw new Exception("Error parsing XML file!");
	}
}
