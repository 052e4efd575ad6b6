/*
 * Vendor descriptor with a fixed vendor id that also passes a flash write alignment to
 * ProcessorInfo. Its MAP reader scans the whole file line by line and collects variable names and
 * addresses only inside bss and data style sections. The only parsing state is the current section
 * name. Section header lines set it, and an unlisted header or an empty line clears it.
 */
package at.lcm.x2c.communication.dsp;

import at.lcm.x2c.utils.MapFileData;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public class Freescale extends ProcessorInfo {
	
	private final static short VENDOR_ID = 4;
	
	Freescale() {}

	public Freescale(short familyId, short typeId, short addrWidth, short dataWidth, short align8, short align16, 
			short align32, short align64, short alignPtr, short sizeOfPtr, int eraseSectors, long appFlashStartAddress, 
			int totFlashSectors, long addrTableStructPtr, boolean isLittleEndian, FlashArea appFlash, 
			boolean flashEraseState, int alignFlashWrite) {
		
		super(VENDOR_ID, familyId, typeId, addrWidth, dataWidth, align8, align16, align32, align64, alignPtr, sizeOfPtr, eraseSectors, 
				appFlashStartAddress, totFlashSectors, addrTableStructPtr, isLittleEndian, appFlash, flashEraseState, 
				alignFlashWrite);
		
	}

	@Override
	public void convertMap2Xml(String mapFile) throws Exception {
		getMapFileContent(mapFile).saveXML(mapFile);
	}

	@Override
	public MapFileData getMapFileContent(String mapFile) throws IOException {
		
		BufferedReader mapFileReader = new BufferedReader(new FileReader(mapFile));		
		MapFileData mapContent = new MapFileData();
		try {
		
		String curLine;
		String curSection = null;
		
		curLine = mapFileReader.readLine();
		
		do {
			
			if (curLine.endsWith("section layout")) {
				
				String[] cols = curLine.split("\\s++");

				// Any other section header clears curSection, so its rows are ignored until a
				// listed section starts.
				if (cols[0].equals(".bss") || cols[0].equals(".sbss") || cols[0].equals(".data") || 
						cols[0].equals(".sbss2") || cols[0].equals(".sdata2") || cols[0].equals(".sdata"))
					// set new section name
					curSection = cols[0];
				else
					// no usable section
					curSection = null;
				
			}
			else if (curSection != null) {

				// another section or bad MAP format
				if (curLine.isEmpty()) curSection = null;
				else {
				
					curLine = curLine.trim();
					
					String[] cols = curLine.split("\\s++");
					
					// A symbol row must have exactly seven columns, must not start with UNUSED,
					// and must have a name in the sixth column that begins with a letter. The
					// address comes from the hex third column.
					if (cols.length == 7 && !cols[0].equals("UNUSED") && Character.isLetter(cols[5].charAt(0))) {
						
						mapContent.add(cols[5], Long.valueOf(cols[2], 16));
						
					}
				}
			}
			
			curLine = mapFileReader.readLine();
			
		} while (curLine != null);
		
		} finally {
			mapFileReader.close();
		}
		
		return mapContent;
		
	}

}
