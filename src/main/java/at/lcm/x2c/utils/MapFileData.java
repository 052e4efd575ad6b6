/*
 * Keeps a symbol-to-address table that add fills and the look-ups read, then writes it out as XML.
 * The TreeMap keeps names in ascending string order, so getVariableSymbolNames and saveXML both
 * list symbols alphabetically. Adding a name a second time replaces its earlier address.
 */
package at.lcm.x2c.utils;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamWriter;

/**
 * Symbol names and their target addresses, as read from a linker map file.
 */
public class MapFileData {

	private final TreeMap<String, Long> symbols = new TreeMap<>();

	public void add(String name, long address) {
		symbols.put(name, address);
	}

	public boolean containsSymbol(String name) {
		return symbols.containsKey(name);
	}

	/**
	 * Fails with an exception for an unknown name instead of returning null, so callers that may
	 * miss a symbol should ask containsSymbol first.
	 */
	public BigInteger getSymbolAddress(String name) throws Exception {
		Long address = symbols.get(name);
		if (address == null) {
			throw new Exception("Symbol '" + name + "' not found in MAP file");
		}
		return BigInteger.valueOf(address);
	}

	public String[] getVariableSymbolNames() {
		return symbols.keySet().toArray(new String[symbols.size()]);
	}

	/**
	 * Writes the symbol table beside the map file, with the extension replaced by ".xml".
	 */
	public void saveXML(String mapFile) throws Exception {
		int dot = mapFile.lastIndexOf('.');
		// The extension is cut only if the last dot comes after the last separator. With a '/'
		// separator, "out/app.map" gives "out/app.xml", while "dir.v/app" has no extension and
		// gives "dir.v/app.xml".
		String xmlFile = (dot > mapFile.lastIndexOf(java.io.File.separatorChar) ? mapFile.substring(0, dot) : mapFile) + ".xml";
		try (OutputStream out = new FileOutputStream(xmlFile)) {
			XMLStreamWriter writer = XMLOutputFactory.newInstance().createXMLStreamWriter(out, "utf-8");
			writer.writeStartDocument("utf-8", "1.0");
			writer.writeStartElement("MapFile");
			for (Map.Entry<String, Long> symbol : symbols.entrySet()) {
				writer.writeEmptyElement("Symbol");
				writer.writeAttribute("Name", symbol.getKey());
				// Written as lower-case hex without padding, e.g. 4096 becomes "0x1000".
				writer.writeAttribute("Address", "0x" + Long.toHexString(symbol.getValue()));
			}
			writer.writeEndElement();
			writer.writeEndDocument();
			writer.close();
		}
	}
}
