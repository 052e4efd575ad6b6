package at.lcm.x2c.core.structure;

import java.util.ArrayList;
import java.util.EventListener;
import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * Represents a parameter that is displayed in the Mask.
 */
public class MaskParameter extends BlockComponent {

	// /////////////////////////////////
	// Static constants
	// /////////////////////////////////

	private static final long serialVersionUID = 1L;

	private static final String XML_DESCRIPTION = "Description";

	// /////////////////////////////////
	// Instance-attributes
	// /////////////////////////////////

	/**
	 * The value that is stored in the mask.
	 */
	private MaskDataType value;

	/**
	 * True, if the parameter is visible for the customer (for modifying).
	 */
	private boolean isVisible;

	/**
	 * True, if the parameter value may be changed.
	 */
	private boolean isChangeable;

	/**
	 * Prompt of the mask parameter.
	 */
	private String prompt;

	/**
	 * Description of the parameter.
	 */
	private String description;

	/**
	 * Listeners for the mask parameter.
	 */
	private List<MaskParameterListener> listeners;

	/**
	 * Default constructor for reconstruction from xml file.
	 */
	public MaskParameter() {
		// init listeners
		this.listeners = new ArrayList<MaskParameterListener>();

		// value stays null until a data type is set. getValue, getFormattedValue and setValue need
		// one.
		this.setName("MaskParameter");
		this.value = null;
		this.isVisible = true;
		this.isChangeable = true;
		this.prompt = "";
		this.description = "";
	}

	/**
	 * Constructor which sets all values except the prompt and the description.
	 */
	@Deprecated
	public MaskParameter(String name, MaskDataType value, boolean isVisible,
			boolean isChangeable) {
		// Use of the default constructor

		this();
		this.setName(name);
		this.value = value;
		this.isVisible = isVisible;
		this.isChangeable = isChangeable;
	}

	/**
	 * Constructor, sets all values including the prompt descriptor.
	 */
	public MaskParameter(String name, MaskDataType value, boolean isVisible,
			boolean isChangeable, String prompt, String description) {
		// Use the default constructor

		this();
		this.setName(name);
		this.value = value;
		this.isVisible = isVisible;
		this.isChangeable = isChangeable;
		this.prompt = prompt;
		this.description = description;
	}

	/**
	 * Adds a listener to the internal listener-list.
	 */
	public void addMaskParameterListener(MaskParameterListener listener) {
		// There is no duplicate check, so a listener added twice is notified twice.
		this.listeners.add(listener);
	}

	/**
	 * (Implementation of the BlockComponent method.)
	 * {@inheritDoc}
	 */
	@Override
	public void writeToXml(XMLStreamWriter writer) throws XMLStreamException {

		// Layout: attributes Name, IsVisible, IsChangeable and Prompt, then a Description child,
		// then the data type element, which is omitted when value is null. readFromXml expects
		// exactly this order.
		writer.writeStartElement("MaskParameter");
		writer.writeAttribute("Name", this.getName());
		writer.writeAttribute("IsVisible", String.valueOf(this.isVisible));
		writer.writeAttribute("IsChangeable", String.valueOf(this.isChangeable));
		writer.writeAttribute("Prompt", this.prompt);

		// Write description as child element
		writer.writeStartElement(XML_DESCRIPTION);
		writer.writeCharacters(this.description);
		writer.writeEndElement();

		// Write mask's value
		if (this.value != null)
			this.value.writeXML(writer);

		// Close this element
		writer.writeEndElement();
	}

	/**
	 * Reads a mask parameter xml element from the start element.
	 * 
	 * @throws Exception if the XML content is not a valid mask parameter
	 */
	@Override
	public void readFromXml(XMLStreamReader reader) throws Exception {

		if (!reader.isStartElement() || !"MaskParameter".equals(reader.getLocalName()))
			throw new Exception("Error parsing XML file!");
		
		this.setName(reader.getAttributeValue(null, "Name"));
		// A missing attribute, or any value other than "true" (ignoring case), gives false.
		this.isVisible = Boolean.valueOf(reader.getAttributeValue(null,
				"IsVisible"));
		this.isChangeable = Boolean.valueOf(reader.getAttributeValue(null,
				"IsChangeable"));
		this.prompt = reader.getAttributeValue(null, "Prompt");
		// Each next() call steps one event. The reading steps below rely on the layout writeToXml
		// produces, with no whitespace events between elements.
		reader.next();

		// Read description
		reader.next();
		String tmpDesc = "";
		// The description may arrive as several text events, which are joined. An empty
		// Description element gives "".
		while (!reader.isEndElement()) {
			tmpDesc = tmpDesc.concat(reader.getText());
			reader.next();
		}
		this.description = tmpDesc;

		// Read datatype
		reader.next();		
		// writeToXml leaves out the data type while none is set
		if (reader.isEndElement() && "MaskParameter".equals(reader.getLocalName()))
			return;
		if (!reader.isStartElement()) { // no start element
			throw new Exception("Error parsing XML file!");
		}
		
		String MaskDataTypeName = reader.getLocalName();
		// The element name is used as a class name in MaskDataType's package. That class needs a
		// public no-argument constructor.
		Class<?> MaskDataTypeClass = Class.forName(MaskDataType.class
				.getPackage().getName() + "." + MaskDataTypeName);
		this.value = (MaskDataType) MaskDataTypeClass.newInstance();
		// readXML must leave the reader on the data type's own end element, which is checked next.
		this.value.readXML(reader);
		
		if (!reader.isEndElement() || !MaskDataTypeName.equals(reader.getLocalName())) { // no end element
			throw new Exception("Error parsing XML file!");
		}
		reader.next();	

		// The mask parameter element has to end here
		if (!reader.isEndElement() || !"MaskParameter".equals(reader.getLocalName())) // not end element
			throw new Exception("Error parsing XML file!");
	}

	/**
	 * Returns the value of a mask parameter.
	 */
	public String getValue() {
		return this.value.getValue();
	}

	@Override
	public String toString() {
		return getName() + " = " + (this.value == null ? null : getValue());
	}

	public String getFormattedValue() {
		return this.value.getFormattedValue();
	}

	/**
	 * Sets the value of a mask parameter.
	 */
	public void setValue(String value) throws Exception {
		// Listeners are notified only after the value is accepted; if setValue throws, none are
		// called. No other setter notifies listeners.
		this.value.setValue(value);

		for (MaskParameterListener listener : listeners) {
			listener.valueUpdated(this);
		}
	}

	/**
	 * Sets the prompt of a mask parameter.
	 */
	public void setPrompt(String prompt) {
		this.prompt = prompt;
	}

	/**
	 * If an the mask view is generated, a description of the parameter may
	 * appear at an occurring hint.
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Sets the visibility of a mask parameter.
	 */
	public void setVisible(boolean visible) {
		this.isVisible = visible;
	}

	/**
	 * Sets the changeability of a mask parameter.
	 */
	public void setChangeable(boolean changeable) {
		this.isChangeable = changeable;
	}

	/**
	 * Sets the data-type of the mask parameter.
	 */
	public void setMaskDataType(MaskDataType datatype) {
		this.value = datatype;
	}

	public MaskDataType getMaskDataType() {
		return this.value;
	}

	/**
	 * Makes it possible to check whether a MaskParameter is visible or not.
	 */
	public boolean isVisible() {
		return this.isVisible;
	}

	/**
	 * Makes it possible to check whether a MaskParameter is changeable or not.
	 */
	public boolean isChangeable() {
		return this.isChangeable;
	}

	/**
	 * Retrieves the prompt of the mask parameter.
	 */
	public String getPrompt() {
		return this.prompt;
	}

	/**
	 * Retrieves the description of the mask parameter.
	 */
	public String getDescription() {
		return this.description;
	}

	/**
	 * Listener for mask parameters.
	 */
	public interface MaskParameterListener extends EventListener {

		/**
		 * The value of the mask parameter has changed.
		 * 
		 * @param updatedParam The parameter which was updated.
		 */
		void valueUpdated(MaskParameter updatedParam);
	}

}
