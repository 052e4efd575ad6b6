package at.lcm.x2c.core.structure;

import at.lcm.bu21.general.dtypes.TNumeric;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * A specific mask data type class, represents a 
 * double precision floating point number.
 */
public class MaskDouble extends MaskDataType
{

	private static final long serialVersionUID = 1L;
	private final static String XML_HEADER = "MaskDouble";
	private final static String XML_VALUE = "Value";
	private final static String XML_DEFAULT = "DefaultValue";
	public static final String DATATYPE = "double";

	
	/**
	 *  Constructor for mask true double precision
	 * @throws Exception 
	 */
	public MaskDouble() throws Exception {
		// Value, shadow and default all start at 0.0.
		mData = new TNumeric(0.0);
		// data in object + shadow + default
		mShadowData = new TNumeric(0.0);
		mDefaultData = new TNumeric(0.0);
	}

	public MaskDouble(String value, String defaultValue)
			throws Exception 
	{
		// The shadow starts equal to value, so writeXML, which writes the shadow, emits this value
		// until updateData runs.
		mData = new TNumeric(value);
		// data in object + shadow + default
		mShadowData = new TNumeric(value);
		mDefaultData = new TNumeric(defaultValue);
	}

	@Override
	public TNumeric getData()
	{
		return (TNumeric) super.getData();
	}

	@Override
	public String getValue() 
	{
		return ((TNumeric)mData).toFullString();
	}

	
	@Override
	public String getFormattedValue() 
	{
		return ((TNumeric)mData).toString();
	}

	@Override
	public void setValue(String value) throws Exception 
	{
		// Only mData changes here. writeXML writes mShadowData, so the new value reaches the file
		// only after updateData.
		mData = new TNumeric(value);
	}

	@Override
	public void readXML(XMLStreamReader reader) throws XMLStreamException,
			Exception {
		// Boolean value to check if there is an error while reading xml file
		boolean err = false;
		// check if the reader reads the correct attribute
		if ( reader.isStartElement() && reader.getLocalName() == XML_HEADER) {

			//Search for Value tag in xml file
			reader.next();
			if (reader.isStartElement() && reader.getLocalName() == XML_VALUE) {
				reader.next();
				((TNumeric)mShadowData).xml2data(reader);
				// The file value is read into the shadow and cloned into mData, so both are equal
				// after loading.
				mData = mShadowData.deepClone();
				reader.next();
			}
			else
				err = true;
			//Search for the next tag in xml file
			if ( reader.isStartElement() && reader.getLocalName() == XML_DEFAULT) {
				reader.next();
				((TNumeric)mDefaultData).xml2data(reader);
				reader.next();
			}
			else
				err = true;
		}
		else
			err = true;

		// Check if there was an error while reading xml file
		if(err)
			throw new Exception("Error reading XML");
	}

	@Override
	public void writeXML(XMLStreamWriter writer) throws XMLStreamException {
		writer.writeStartElement(XML_HEADER);
		// the shadow copy is written as value
		writer.writeStartElement(XML_VALUE);
		((TNumeric) mShadowData).data2xml(writer);
		writer.writeEndElement();

		writer.writeStartElement(XML_DEFAULT);
		((TNumeric)mDefaultData).data2xml(writer);
		writer.writeEndElement();

		writer.writeEndElement();
	}

	public String getDefaultValue() {
		return ((TNumeric)mDefaultData).toFullString();
	}
	
	public void setDefaultValue(String defaultValue) throws Exception {
		// Only the default changes. The current value and the shadow keep their contents.
		mDefaultData = new TNumeric(defaultValue);
	}	
		
	@Override
	public String getMaskDataTypeName(){
		return DATATYPE;
	}
}
