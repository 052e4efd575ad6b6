/*
 * Holds a combo-box mask value as a current value, a shadow copy and a default, each a TString,
 * together with an ordered list of allowed items. setValue and setDefaultValue accept only strings
 * already in that list, so items must be added before a value can be chosen. readXML and writeXML
 * mirror each other: a MaskComboBox element wrapping Value, DefaultValue and a Content element of
 * Item children.
 */
package at.lcm.x2c.core.structure;

import at.lcm.bu21.general.dtypes.TData;
import at.lcm.bu21.general.dtypes.TString;

import java.util.ArrayList;
import java.util.Iterator;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

public class MaskComboBox extends MaskDataType{
	
	private static final long serialVersionUID = 1L;
	private ArrayList<TString> mItemContainer;
	private final static String XML_HEADER = "MaskComboBox"; 
	private final static String XML_VALUE = "Value";
	private final static String XML_DEFAULT = "DefaultValue";
	private final static String XML_CONTENT = "Content";
	private final static String XML_CONTENTITEM = "Item";
	public static final String DATATYPE = "ComboBox";
	
	
	public MaskComboBox() 
	{
		mData = new TString("");
		mShadowData = new TString("");
		mDefaultData = new TString("");
		mItemContainer = new ArrayList<TString>();	
	}
	
	/**
	 * When the two strings differ, defaultValue is added first, so ("B", "A") yields items [A, B].
	 * When they are equal, only one add happens, which avoids the duplicate-item exception.
	 */
	public MaskComboBox(String value, String defaultValue) throws Exception
	{
		this();
		if(!value.equals(defaultValue))
		{
			this.addItem(defaultValue);
		}
		this.addItem(value);
		mData = new TString(value);
		mShadowData = new TString(value);
		mDefaultData = new TString(value);
	}
	
	@Override
	public void setValue(String value) throws Exception 
	{
		if (value.isEmpty())
		{
			throw new Exception("Empty string is not allowed");
		}
		// Only the current value changes here; the default and the shadow copy are left as they
		// were, so restoreData can still undo this call.
		if (mItemContainer.contains(new TString(value)) )
		{
			mData = new TString(value);
		} else
		{
			throw new Exception("Item '"+value+"' is not available in item container");
		}
	}

	public void setDefaultValue(String defaultValue) throws Exception
	{
		if (defaultValue.isEmpty())
		{
			throw new Exception("Empty string is not allowed");
		}
		// Setting the default also resets the current value to it, but the shadow copy is not
		// touched.
		if (mItemContainer.contains(new TString(defaultValue)))
		{
			mDefaultData = new TString(defaultValue);
			mData = new TString(defaultValue);
			
		} else
		{
			throw new Exception("Item is not available in Item Container.");
		}
	}
	
	@Override
	public String getValue() 
	{	
		return ((TString)mData).getString();
	}	
	
	@Override
	public String getFormattedValue() 
	{
		return ((TString)mData).getString();
	}
	
	@Override
	public TString getData()
	{
		try {
			// Returns a deep copy, so a caller changing the result cannot alter this object's
			// value.
			return (TString) mData.deepClone();
		} catch (Exception ex) {
			return (TString) super.getData();
		}
	}
	
	public String getDefaultValue()
	{
		return ((TString)mDefaultData).getString();
	}

	@Override
	public void readXML(XMLStreamReader reader) throws XMLStreamException,
			Exception 
	{
		// Boolean value to check if there is an error while reading xml file
		boolean err = false;
		// check if the reader reads the correct attribute
		if ( reader.isStartElement() && reader.getLocalName().equals(XML_HEADER) ) 
		{
			//Search for Value tag in xml file
			reader.next();
			if (reader.isStartElement() && reader.getLocalName().equals(XML_VALUE) ) 
			{
				reader.next();
				((TString)mData).xml2data(reader);
				// The shadow is taken from the value just read, so a later restoreData returns to
				// the loaded state.
				mShadowData = mData.deepClone();
				reader.next();
			}
			else
				err = true;
			//Search for the next tag in xml file
			if ( reader.isStartElement() && reader.getLocalName().equals(XML_DEFAULT) ) 
			{
				reader.next();
				((TString)mDefaultData).xml2data(reader);
				reader.next();
			}
			else
				err = true;
			
			// A missing section only sets err and reading goes on, so the exception comes after
			// every section has been tried.
			if ( reader.isStartElement() && reader.getLocalName().equals(XML_CONTENT) ) 
			{
				// Clearing first makes the XML item list replace the current items instead of
				// extending them.
				mItemContainer.clear();
				reader.next();
				while ( reader.isStartElement() && reader.getLocalName().equals(XML_CONTENTITEM) ) 
				{
					reader.next();
					String value = "";
					TString curElement = new TString(value);
					curElement.xml2data(reader);
					mItemContainer.add(curElement);
					reader.next();
				}
				// Steps past the Content end tag after the last Item.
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
	public void writeXML(XMLStreamWriter writer) throws XMLStreamException 
	{
		writer.writeStartElement(XML_HEADER);
		// The current value is written here, not the shadow copy, so unsaved edits made through
		// setValue are included.
		writer.writeStartElement(XML_VALUE);
		((TString) mData).data2xml(writer);
		writer.writeEndElement();
		
		writer.writeStartElement(XML_DEFAULT);
		((TString) mDefaultData).data2xml(writer);
		writer.writeEndElement();

		writer.writeStartElement(XML_CONTENT);
		Iterator<TString> iter = mItemContainer.iterator();
		while(iter.hasNext())
		{
			writer.writeStartElement(XML_CONTENTITEM);
			iter.next().data2xml(writer);
			writer.writeEndElement();
		}
		writer.writeEndElement();
		
		writer.writeEndElement();
	}
	
	public void addItem(String item) throws Exception {
		// Duplicate items are rejected, which keeps the list free of repeats and its indexes
		// stable.
		if(!mItemContainer.contains(new TString(item)) ) mItemContainer.add(new TString(item));
		else throw new Exception("Item is already in Item Container.");
	}	

	public void removeItem(String item) throws Exception {
		// The current value is not checked, so it can remain set to an item that has just been
		// removed.
		if(mItemContainer.contains(new TString(item)) ) mItemContainer.remove(new TString(item));
		else throw new Exception("Item '"+item+"' not found.");
	}	

	/** Index of the current value in the item list */
	public int getValueIndex()
	{
		// Returns -1 when the value is not in the list; for example, a box built with the
		// no-argument constructor has an empty value and no items.
		return mItemContainer.indexOf(mData);
	}

	public String[] getItemNames()
	{
		String[] names = new String[mItemContainer.size()];
		for(int i = 0; i < names.length; i++ )
		{
			names[i] = mItemContainer.get(i).getString();
		}
		return names;
	}
	
	@Override
	public String getMaskDataTypeName(){
		return DATATYPE;
	}
}
