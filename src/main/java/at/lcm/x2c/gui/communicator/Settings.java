package at.lcm.x2c.gui.communicator;

import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * Technical Communicator settings, edited in {@link JSettings} and stored in the Communicator
 * configuration as one <code>Settings</code> element.
 */
class Settings {

	private static final String XMLTAG = "Settings";

	/** Command line run before code generation, null for none. */
	String preStep;
	/** Command line run after code generation, null for none. */
	String postStep;
	boolean createHotIntCode = false;
	boolean createRtosCode = false;
	boolean createSignalsCode = false;
	boolean enableOptimizer = false;
	boolean useScope = true;
	boolean startupConnect = false;
	boolean showModelIdWarning = true;

	void write(XMLStreamWriter writer) throws Exception {
		writer.writeStartElement(XMLTAG);
		writer.writeAttribute("CreateHotIntCode", Boolean.toString(createHotIntCode));
		writer.writeAttribute("CreateRtosCode", Boolean.toString(createRtosCode));
		writer.writeAttribute("CreateSignalsCode", Boolean.toString(createSignalsCode));
		writer.writeAttribute("EnableOptimizer", Boolean.toString(enableOptimizer));
		writer.writeAttribute("UseScope", Boolean.toString(useScope));
		writer.writeAttribute("StartupConnect", Boolean.toString(startupConnect));
		writer.writeAttribute("ShowModelIdWarning", Boolean.toString(showModelIdWarning));
		if (preStep != null) {
			writer.writeAttribute("PreStep", preStep);
		}
		if (postStep != null) {
			writer.writeAttribute("PostStep", postStep);
		}
		writer.writeEndElement();
	}

	/**
	 * Reads the settings; the reader stands on the start tag and is left on the end tag.
	 */
	void read(XMLStreamReader reader) throws Exception {
		createHotIntCode = readFlag(reader, "CreateHotIntCode", createHotIntCode);
		createRtosCode = readFlag(reader, "CreateRtosCode", createRtosCode);
		createSignalsCode = readFlag(reader, "CreateSignalsCode", createSignalsCode);
		enableOptimizer = readFlag(reader, "EnableOptimizer", enableOptimizer);
		useScope = readFlag(reader, "UseScope", useScope);
		startupConnect = readFlag(reader, "StartupConnect", startupConnect);
		showModelIdWarning = readFlag(reader, "ShowModelIdWarning", showModelIdWarning);
		preStep = reader.getAttributeValue(null, "PreStep");
		postStep = reader.getAttributeValue(null, "PostStep");
		while (!(reader.isEndElement() && reader.getLocalName().equals(XMLTAG))) {
			reader.next();
		}
	}

	private static boolean readFlag(XMLStreamReader reader, String name, boolean current) {
		String value = reader.getAttributeValue(null, name);
		return value == null ? current : Boolean.parseBoolean(value);
	}
}
