/*
 * Keeps three multi-line Scilab/Xcos script texts as lists of lines, plus an optional icon size,
 * and converts them between single strings and line lists. Each setter splits its text on "\n" and
 * empties the list if every line is blank, so the matching getter then returns null. writeToXml
 * stores each list as a container of Item elements plus a size element. readFromXml must read
 * those same elements in the same order, stepping the stream reader event by event.
 */
package at.lcm.x2c.core.structure;

import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

public class VisualizationScilabXcos extends Visualization {
	private static final long serialVersionUID = 1L;
	static final String NEWLINE_CHAR = "\n";
	public static final String DISPLAY_TEXT = "ScilabXcos";


	private final static String XML_SCRIPTDEFINE = "ScriptDefineSection";
	private final static String XML_SCRIPTPLOT = "ScriptPlotSection";
	private final static String XML_SCRIPTSTYLE = "ScriptStyle";
	private final static String XML_ICONDEFAULTSIZE = "BlockIconDefaultSize";

	/**
	 * An empty list means the section is unset, and its getter returns null.
	 */
	private final ArrayList<String>
	scriptDefineSection = new ArrayList<String>(),
	scriptPlotSection = new ArrayList<String>(),
	scriptStyle = new ArrayList<String>();

	/**
	 * null when unset; the setter maps blank text to null.
	 */
	private String blockIconDefaultSize = null;

	public VisualizationScilabXcos() {
		super(DISPLAY_TEXT);
	}

	/**
	 * Also true for an empty list. For example, ["  ", ""] counts as empty and ["", "x"] does not.
	 */
	boolean isLikeEmpty(ArrayList<String> lines) {
		boolean ret = true;
		for (String line:lines) {
			ret = ret && line.trim().isEmpty();
		}
		return ret;
	}

	public String getScriptDefineSection() {
		String str;
		// A non-empty list is joined with a newline after every line, so text stored as [a, b]
		// comes back as "a\nb\n".
		if (scriptDefineSection.size() == 0) {
			str = null;
		} else {
			str = "";
			for (String line:scriptDefineSection) {
				str+=line + NEWLINE_CHAR;
			}
		}
		return logger.exit(str);
	}

	public void setScriptDefineSection(String scriptDefineSection) {
		this.scriptDefineSection.clear();
		if (scriptDefineSection!=null) {
			// split drops trailing empty strings, so "a\nb\n\n" becomes [a, b], while blank lines
			// between text lines are kept.
			String lines[]=scriptDefineSection.split(NEWLINE_CHAR);
			for (String s:lines){
				this.scriptDefineSection.add(s);
			}
		}
		if (isLikeEmpty(this.scriptDefineSection)) {
			this.scriptDefineSection.clear();
		}
	}

	public String getScriptPlotSection() {
		String str;
		if (scriptPlotSection.size() == 0) {
			str = null;
		} else {
			str = "";
			for (String line:scriptPlotSection) {
				str+=line + NEWLINE_CHAR;
			}
		}
		return str;
	}

	public void setScriptPlotSection(String scriptPlotSection) {
		this.scriptPlotSection.clear();
		if (scriptPlotSection!=null) {
			String lines[]=scriptPlotSection.split(NEWLINE_CHAR);
			for (String s:lines){
				this.scriptPlotSection.add(s);
			}
		}
		if (isLikeEmpty(this.scriptPlotSection)) {
			this.scriptPlotSection.clear();
		}
	}

	public String getScriptStyle() {
		String str;
		if (scriptStyle.size() == 0) {
			str = null;
		} else {
			str = "";
			for (String line:scriptStyle) {
				str+=line + NEWLINE_CHAR;
			}
		}
		return str;
	}

	public void setScriptStyle(String scriptStyle) {
		this.scriptStyle.clear();
		if (scriptStyle!=null) {
			String lines[]=scriptStyle.split(NEWLINE_CHAR);
			for (String s:lines){
				this.scriptStyle.add(s);
			}
		}
		if (isLikeEmpty(this.scriptStyle)) {
			this.scriptStyle.clear();
		}
	}

	public String getBlockIconDefaultSize() {
		return blockIconDefaultSize;
	}

	public void setBlockIconDefaultSize(String blockIconDefaultSize) {
		// A size of only whitespace is treated as unset. Any other value is stored untrimmed.
		if ((null != blockIconDefaultSize) && (blockIconDefaultSize.trim().isEmpty())) {
			blockIconDefaultSize = null;
		}
		this.blockIconDefaultSize = blockIconDefaultSize;
	}

	@Override
	public void writeToXml(XMLStreamWriter xmlWriter) throws XMLStreamException {
		xmlWriter.writeStartElement("Visualization");
		xmlWriter.writeAttribute("Name", getName());
		xmlWriter.writeAttribute("Type", getClass().getSimpleName());
		writeItems(xmlWriter, XML_SCRIPTDEFINE, scriptDefineSection);
		writeItems(xmlWriter, XML_SCRIPTPLOT, scriptPlotSection);
		writeItems(xmlWriter, XML_SCRIPTSTYLE, scriptStyle);
		// The size element is always written, empty when the size is null, because readFromXml
		// expects it after the three lists.
		xmlWriter.writeStartElement(XML_ICONDEFAULTSIZE);
		if (blockIconDefaultSize != null) {
			xmlWriter.writeCharacters(blockIconDefaultSize);
		}
		xmlWriter.writeEndElement();
		xmlWriter.writeEndElement(); // Visualization
	}

	@Override
	public void readFromXml(XMLStreamReader xmlReader) throws XMLStreamException {
		// Expects the reader on the Visualization start element; next moves onto the
		// ScriptDefineSection start. This works only without whitespace text between elements,
		// which is how writeToXml writes them.
		setName(xmlReader.getAttributeValue(null, "Name"));
		xmlReader.next();
		// ScriptDefineSection:
		scriptDefineSection.clear();
		List<String> items = readItems(xmlReader);
		for (String curItem:items) {
			scriptDefineSection.add(curItem);
		}
		// ScriptPlotSection:
		scriptPlotSection.clear();
		items = readItems(xmlReader);
		for (String curItem:items) {
			scriptPlotSection.add(curItem);
		}
		// ScriptStyle:
		scriptStyle.clear();
		items = readItems(xmlReader);
		for (String curItem:items) {
			scriptStyle.add(curItem);
		}
		// Default Block Icon Size:
		xmlReader.next();
		// After the three lists the cursor is on the BlockIconDefaultSize start, and the next call
		// gives either its text or its end element. An empty element leaves the size null.
		blockIconDefaultSize = null;
		if (xmlReader.isCharacters()) {
			blockIconDefaultSize = xmlReader.getText();
			xmlReader.next();
		}
		// The first call moves from the size end element to the Visualization end element. The
		// second moves past it, leaving the reader after this element.
		xmlReader.next();
		xmlReader.next();
	}

	@Override
	public String getType() {
		return getClass().getSimpleName();
	}

	@Override
	public String getDisplayText() {
		return DISPLAY_TEXT;
	}

	/**
	 * Writes one container per list and one Item per line; an empty list gives an empty container.
	 */
	private void writeItems(XMLStreamWriter xmlWriter, String containerName, List<String> items) throws XMLStreamException {
		xmlWriter.writeStartElement(containerName);
		for (String curItem:items) {
			xmlWriter.writeStartElement("Item");
			xmlWriter.writeCharacters(curItem);
			xmlWriter.writeEndElement();
		}
		xmlWriter.writeEndElement();
	}

	private List<String> readItems(XMLStreamReader xmlReader) throws XMLStreamException {
		ArrayList<String> items = new ArrayList<String>();
		// Steps into the container and reads while the cursor is on an Item start. Text events are
		// concatenated because a reader may split one text into several events, and an empty Item
		// gives "". The final next moves past the container end to the following element.
		xmlReader.next();
		while(xmlReader.isStartElement() && xmlReader.getLocalName().equals("Item")){
			xmlReader.next();
			StringBuilder curLine = new StringBuilder();
			while (xmlReader.isCharacters()) {
				curLine.append(xmlReader.getText());
				xmlReader.next();
			}
			items.add(curLine.toString());
			xmlReader.next(); // </Item>
		}
		xmlReader.next();
		return items;
	}
}
