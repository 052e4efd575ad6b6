/*
 * Holds a Matlab visualization as an ordered list of command lines. The lines can be read or set
 * as one newline-joined string, or edited one at a time. writeToXml stores them as a Visualization
 * element with a Command child holding one Item per line. readFromXml expects the reader on that
 * start tag and walks the same layout back, so both must keep one element order.
 */
package at.lcm.x2c.core.structure;

import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

public class VisualizationMatlab extends Visualization{
	
	private static final long serialVersionUID = 1L;
	final static String NEWLINE_CHAR ="\n";
	
	public static final String DISPLAY_TEXT = "Matlab";
	
		
	private final ArrayList<String> command = new ArrayList<String>();
	
	public VisualizationMatlab(){
		super(DISPLAY_TEXT);
	}
	
	/**
	 * Each line gets a trailing newline, so lines a and b give "a\nb\n".
	 */
	public String getCmd(){
		String cmdLine = "";
		for (String curCmd : command){
			cmdLine += curCmd+NEWLINE_CHAR;
		}
		return cmdLine;
	}
	
	public void setCmd(String command){
		this.command.clear();
		// split drops trailing empty strings, so the trailing newline from getCmd adds no empty
		// line, and trailing empty lines are lost the same way.
		String[] str = command.split(NEWLINE_CHAR);
		for (String s : str)
			this.command.add(s);		
	}
	
	
	public void addLine(String newLine){
		command.add(newLine);
	}
	
	public void addLine(String newLine, int index){
		command.add(index,newLine);
	}
	
	
	public void removeLine(){
		// On an empty list the index is -1, and ArrayList throws IndexOutOfBoundsException.
		command.remove(command.size() - 1);
	}
	
	public void removeLine(int index){
		command.remove(index);
	}
	
	public String getLine(int index){
		return command.get(index);
	}
	
	@Override
	public String getType() {
		return this.getClass().getSimpleName();
	}

	@Override
	public String getDisplayText() {
		return DISPLAY_TEXT;
	}

	@Override
	public void writeToXml(XMLStreamWriter xmlWriter) throws XMLStreamException {
		xmlWriter.writeStartElement("Visualization");
		xmlWriter.writeAttribute("Name", this.getName());
		xmlWriter.writeAttribute("Type", this.getClass().getSimpleName());
		this.writeItems(xmlWriter, "Command", this.command);
		xmlWriter.writeEndElement();
	}

	@Override
	public void readFromXml(XMLStreamReader xmlReader) throws XMLStreamException {
		this.setName(xmlReader.getAttributeValue(null, "Name"));
		// Steps from the Visualization start tag onto the Command start tag.
		xmlReader.next();
		
		this.command.clear();
		
		// Get command items
		this.command.clear();
		List<String> tmp = this.readItems(xmlReader);
		for (String curItem : tmp) {
			this.command.add(curItem);
		}
		// readItems stops on the Visualization end tag; this steps past it.
		xmlReader.next();
	}
	
	private void writeItems(XMLStreamWriter xmlWriter, String containerName, List<String> items) throws XMLStreamException {
		xmlWriter.writeStartElement(containerName);
		for (String curItem : items) {
			xmlWriter.writeStartElement("Item");
			xmlWriter.writeCharacters(curItem);
			xmlWriter.writeEndElement();
		}
		xmlWriter.writeEndElement();
	}
	
	private List<String> readItems(XMLStreamReader xmlReader) throws XMLStreamException {
		ArrayList<String> items = new ArrayList<String>();

		xmlReader.next();
		while (xmlReader.isStartElement() && xmlReader.getLocalName().equals("Item")) {
			xmlReader.next();
			
			StringBuilder curLine = new StringBuilder();
			// The text of one item may be split into several character events
			while (xmlReader.isCharacters()) {
				curLine.append(xmlReader.getText());
				xmlReader.next();
			}
			
			items.add(curLine.toString());
			xmlReader.next();
		}
		xmlReader.next();

		return items;
	}



}
