/*
 * Vendor descriptor with a fixed vendor id whose MAP reader starts at the line beginning '***
 * ENTRY LIST' and collects each underscore-prefixed symbol with its hex address. If that line is
 * never found, the result is empty.
 */
package at.lcm.x2c.communication.dsp;

import at.lcm.x2c.utils.MapFileData;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.math.BigInteger;

public class Renesas extends ProcessorInfo {
	
	private final static short VENDOR_ID = 5;
	
	Renesas() {}

	public Renesas(short familyId, short typeId, short addrWidth, short dataWidth, short align8, short align16, 
			short align32, short align64, short alignPtr, short sizeOfPtr, int eraseSectors, long addrFramePrgStart, 
			int totFlashSectors, long addrTableStructPtr, boolean isLittleEndian, FlashArea appFlashArea, 
			boolean flashEraseState) {
		
		super(VENDOR_ID, familyId, typeId, addrWidth, dataWidth, align8, align16, align32, align64, alignPtr, 
				sizeOfPtr, eraseSectors, addrFramePrgStart, totFlashSectors, addrTableStructPtr, isLittleEndian, 
				appFlashArea, flashEraseState);
		
	}

	@Override
	public void convertMap2Xml(String mapFile) throws Exception {
		getMapFileContent(mapFile).saveXML(mapFile);
	}

	@Override
	public MapFileData getMapFileContent(String mapFile) throws IOException {
		
		BufferedReader reader  = new BufferedReader(new FileReader(mapFile));
		MapFileData data = new MapFileData();
		try {
		
		// find beginning of section
		String curLine;
		do {
			
			curLine = reader.readLine();
			
		} while (curLine != null && !curLine.startsWith("*** ENTRY LIST"));
		
		while (curLine != null) {
			
			if (curLine.length() > 1) if (curLine.startsWith("_")) {
				
				// Splitting on two or more spaces keeps fields with single spaces together:
				// '_speed    0x00001000' gives speed at 0x1000. When the name stands alone on its
				// line, the address comes from the next line. That line's leading spaces make its
				// first field empty, so tmp[1] is again the address.
				String regexp = "\\s{2,}";
				String[] tmp = curLine.split(regexp);
				String[] tmpName = tmp[0].split("\\s");
				if (tmpName.length == 1) {
					
					// Name ok
					String name = tmpName[0].substring(1);
					
					// Check next line
					if (tmp.length == 1) tmp = reader.readLine().split(regexp);
					
					BigInteger addr = new BigInteger(tmp[1].replace("0x", ""), 16);
					data.add(name, addr.longValue());
					
				}
				else {
					
					// following line has to be checked
					if (tmp.length == 1) reader.readLine();
					
				}
				
			}
			
			// next line
			curLine = reader.readLine();
			
		}
		
		} finally {
			reader.close();
		}
		
		return data;

	}

}
