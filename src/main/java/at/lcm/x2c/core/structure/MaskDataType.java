package at.lcm.x2c.core.structure;

import at.lcm.bu21.general.dtypes.TData;
import at.lcm.bu21.general.dtypes.TNull;

import java.io.Serializable;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 *	Basic mask data type. All specific defined datatypes
 *	must inherit from this class.
 */
public abstract class MaskDataType implements Serializable
{

	private static final long serialVersionUID = 1L;

	/**
	 *	Returns the data object.
	 *  If the deep clone was not successful because of access rights in the
	 *  derived dedicated classes for example, then an TNull type will be returned.
	 *	@return	The data object of this class
	 */
	public TData getData()
	{
		try {
			return mData.deepClone();
		} catch (Exception ex) {
			return new TNull();
		}
	}
		
	/**
	 *  Updates the shadow copy.
	 */
	public void updateData() throws Exception
	{
        // The snapshot is a deep clone, so later changes to mData leave it untouched until the
        // next update.
        mShadowData = mData.deepClone();
	}

	/**
	 *  Restore to shadow copy.
	 */
	public void restoreData() throws Exception
	{
        // The shadow is cloned again so it stays intact for repeated restores.
        mData = mShadowData.deepClone();
	}
	
	/**
	 * Sets the value of the current MaskDataType.
	 *
	 * @param value
	 * 		 The new value of the MaskDataType.
	 */
	public abstract void setValue(String value) throws Exception;
	
	/**
	 * Returns the value of the current MaskDataType.
	 *
	 * @return 
	 * 		definitive String representation of the values. Note that the value might be formatted.
	 */
	public abstract String getValue();

	/**
	 *	Returns the name of the derived, dedicated mask type class.
	 *	This name must be the same, which will be represented in the XML file.
	 *	@return	The name of this mask data type
	 */
	public abstract String getMaskDataTypeName();
	
	/**
	 * Returns the value of the current MaskDataType. Extended by a prefix and suffix if it is required (e.g. unit for a method of the MaskNumber class...).
	 *
	 * @return 
	 * 		string representation of (formatted) values
	 */
	public abstract String getFormattedValue();
	
	/**
	 * Writes dedicated XML data to output stream
	 * @param writer		XML stream writer (output)
	 */
	abstract void writeXML(XMLStreamWriter writer) throws XMLStreamException;

	/**
	 * Reads dedicated XML data from input stream
	 * @param reader		XML stream reader (input)
	 */
	abstract void readXML(XMLStreamReader reader) throws XMLStreamException, Exception;
	
	/**
	 * All three start as TNull. Subclasses replace them in their constructors with the TData type
	 * that their getters cast to.
	 */
	protected TData mData = new TNull();
	protected TData mDefaultData = new TNull();
	protected TData mShadowData = new TNull();
	
}
