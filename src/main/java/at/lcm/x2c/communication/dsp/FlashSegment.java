/*
 * Holds one run of equally sized flash sectors for FlashArea: the size of one sector and the
 * sector count, whose product getSize returns. Its XML form is one empty FlashSegment element
 * carrying both values as decimal attributes; obj2xml writes it and xml2obj reads it back.
 */
package at.lcm.x2c.communication.dsp;

import java.io.Serializable;

import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * Segment mit einer bestimmten Anzahl an gleich großen Sektoren
 */

class FlashSegment implements Serializable {

	private static final long serialVersionUID = 1L;
	
	// XML elements
	private static final String XML_NAME = "FlashSegment";
	private static final String XML_SECTORSIZE = "SectorSize";
	private static final String XML_SECTORS = "SectorCount";
	
	// object data
	private long sectorSize;
	private int sectors;
	
	// ********************************************************************************************

	FlashSegment() {
		
	}
	
	FlashSegment(long size, int sectors) {
		this.sectorSize = size;
		this.sectors = sectors;
	}
	
	// ********************************************************************************************
	
	long getSectorSize() {
		return sectorSize;
	}
	
	// ********************************************************************************************
	
	long getSize() {
		// Multiplied in long, e.g. 0x800 × 16 sectors = 0x8000.
		return sectorSize * sectors;
	}
	
	// ********************************************************************************************
	
	int getSectors() {
		return sectors;
	}
	
	// *** XML FRAME SAVING *********************************************************************
	
	public void obj2xml(XMLStreamWriter xmlWriter) throws Exception {
		
		xmlWriter.writeStartElement(XML_NAME);
		
		xmlWriter.writeAttribute(XML_SECTORSIZE, Long.toString(sectorSize));
		// sectors is an int widened for printing, and xml2obj reads it back with Integer.valueOf.
		xmlWriter.writeAttribute(XML_SECTORS, Long.toString(sectors));
		
		xmlWriter.writeEndElement();
		
	}
	
	// *** XML FRAME LOADING ********************************************************************
	
	public void xml2obj(XMLStreamReader xmlReader) throws Exception {
		
		// Requires the reader on a FlashSegment start element. The two next() calls move to its
		// end tag and then to the following event, which FlashArea's loop expects to be the next
		// FlashSegment start or the Segments end tag.
		if (xmlReader.isStartElement() && xmlReader.getLocalName().equals(XML_NAME)) {
			
			// read element attributes
			sectorSize = Long.valueOf(xmlReader.getAttributeValue(null, XML_SECTORSIZE));
			sectors = Integer.valueOf(xmlReader.getAttributeValue(null, XML_SECTORS));
			
			xmlReader.next(); xmlReader.next();
			
		}
		// no appropriate XML
		else throw new Exception("No FlashSegment XML");
		
	}

}
