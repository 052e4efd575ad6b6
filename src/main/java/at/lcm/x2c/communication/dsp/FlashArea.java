/*
 * Describes a flash region as an ordered list of segments, each a run of equally sized sectors,
 * numbered from startSectorId upward or downward. addSegment appends segments. getSize,
 * getSectorCount and toString walk them in list order, and getSectorMask turns a length into a hex
 * bit mask of the sectors needed to hold it. obj2xml and xml2obj share one layout: a FlashArea
 * element with start id and direction attributes, holding a Segments element with one FlashSegment
 * child per segment.
 */
package at.lcm.x2c.communication.dsp;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.ArrayList;

import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

public class FlashArea implements Serializable {

	private static final long serialVersionUID = 1L;
	
	// constants
	private static final String EOL = System.getProperty("line.separator");
	
	// XML elements
	static final String XML_NAME = "FlashArea";
	private static final String XML_SECTORID = "StartSectorId";
	private static final String XML_UPDIRECTION = "UpDirection";
	
	// XML structures
	private static final String XML_SEGMENTS = "Segments";
	
	// object data
	private int startSectorId;

	/**
	 * Decides whether sector ids rise or fall from startSectorId as segments are walked;
	 * getSectorMask and toString both follow it.
	 */
	private boolean isUpDirection;
	private ArrayList<FlashSegment> segments;
	
	// ********************************************************************************************
	
	FlashArea() {
		segments = new ArrayList<FlashSegment>();
	}
	
	public FlashArea(int startSectorId, boolean isUpDirection) {
		segments = new ArrayList<FlashSegment>();
		
		this.startSectorId = startSectorId;
		this.isUpDirection = isUpDirection;
	}
	
	// ********************************************************************************************
	
	public void addSegment(long sectorSize, int sectorCount) {
		segments.add(new FlashSegment(sectorSize, sectorCount));
	}
	
	// ********************************************************************************************
	
	public long getSize() {
		long size = 0;
		
		for (FlashSegment seg : segments) {
			size += seg.getSize();
		}
		
		return size;
	}
	
	public long getSectorCount() {
		long sectorCount = 0;
		
		for (FlashSegment seg : segments) 
			sectorCount += seg.getSectors();
		
		return sectorCount;
	}
	
	// ********************************************************************************************
	
	public String getSectorMask() {
		
		// Passing the full area size selects every sector.
		return getSectorMask(getSize());
		
	}

	// ********************************************************************************************
	
	public String getSectorMask(long length) {
		
		// Sets one bit per sector, at that sector's id, until the summed sector sizes reach
		// length, so a sector that is only partly needed still counts. Example: start id 2,
		// upward, four sectors of 0x1000, length 0x1800. Sectors 2 and 3 are taken because 0x2000
		// ≥ 0x1800, and bits 4 + 8 give "c". A length of zero or less gives "0".
		boolean quit = false;
		
		long curLength = 0;
		int curSectorId = startSectorId;
		BigInteger maskValue = BigInteger.ZERO;
		
		for (FlashSegment seg : segments) {
			
			int curSegSectors = seg.getSectors();
			long curSegSectorSize = seg.getSectorSize();
			
			for (int i=0; i<curSegSectors; i++) {
				if (curLength >= length) {
					quit = true;
					break;
				}
				
				curLength += curSegSectorSize;
				// BigInteger keeps the mask exact for sector ids above 63.
				maskValue = maskValue.add(BigInteger.ONE.shiftLeft(curSectorId));
				if (isUpDirection) curSectorId++;
				else curSectorId--;
				
			}
			
			if (quit) break;
			
		}
		
		return maskValue.toString(16);
		
	}
	
	// ********************************************************************************************
	
	@Override
	public String toString() {
		
		StringBuilder str = new StringBuilder();
		
		str.append("--- AREA ---" + EOL);
		str.append("TOTAL SIZE = 0x" + Long.toString(getSize(), 16) + EOL);
		str.append("TOTAL SECTORS = " + getSectorCount() + EOL);
		
		long curSectorId = startSectorId;
		
		for (FlashSegment seg : segments) {
			
			int sectors = seg.getSectors();
			long sectorSize = seg.getSectorSize();
			
			for (int i=0; i<sectors; i++) {

				str.append("- Sector ID " + curSectorId + " | Size = 0x" + Long.toString(sectorSize, 16) + EOL);
				if (isUpDirection) curSectorId += 1;
				else curSectorId -= 1;
				
			}
			
		}
		
		return str.toString();
		
	}

	// *** XML FRAME SAVING *********************************************************************
		
	public void obj2xml(XMLStreamWriter xmlWriter) throws Exception {
		
		xmlWriter.writeStartElement(XML_NAME);
		
		xmlWriter.writeAttribute(XML_SECTORID, Long.toString(startSectorId));
		xmlWriter.writeAttribute(XML_UPDIRECTION, Boolean.toString(isUpDirection));
		
		xmlWriter.writeStartElement(XML_SEGMENTS);
		for (FlashSegment curSegment : segments) {
			
			curSegment.obj2xml(xmlWriter);
			
		}
		xmlWriter.writeEndElement();
		
		xmlWriter.writeEndElement();
		
	}
	
	// *** XML FRAME LOADING ********************************************************************
	
	public void xml2obj(XMLStreamReader xmlReader) throws Exception {
		
		// The reader must sit on the FlashArea start element, or an exception is thrown. When no
		// text lies between elements, the first two next() calls step past the FlashArea and
		// Segments start tags to the first child. Each FlashSegment.xml2obj leaves the reader on
		// the following sibling, so the loop stops at the Segments end tag, and the last two
		// next() calls step past both end tags. Loaded segments are appended to any already
		// present.
		if (xmlReader.isStartElement() && xmlReader.getLocalName().equals(XML_NAME)) {
			
			// read element attributes
			startSectorId = Integer.valueOf(xmlReader.getAttributeValue(null, XML_SECTORID));
			isUpDirection = Boolean.valueOf(xmlReader.getAttributeValue(null, XML_UPDIRECTION));
			
			xmlReader.next(); xmlReader.next();
			
			while (xmlReader.isStartElement()) {
				
				FlashSegment seg = new FlashSegment();
				seg.xml2obj(xmlReader);
				segments.add(seg);
				
			}
			
			xmlReader.next(); xmlReader.next();
			
		}
		// no appropriate XML
		else throw new Exception("No " + getClass().getSimpleName() + " XML");
		
	}

}
