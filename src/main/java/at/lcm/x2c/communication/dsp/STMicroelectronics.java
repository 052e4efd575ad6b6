/*
 * Vendor descriptor with a fixed vendor id whose MAP reader skips to the first line containing
 * 'BuildAttributes'. From there it reads symbol rows until end of file, an empty line or a line
 * starting with '='.
 */
package at.lcm.x2c.communication.dsp;

import at.lcm.x2c.utils.MapFileData;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public class STMicroelectronics extends ProcessorInfo {
	
	private final static short VENDOR_ID = 3;
	
	STMicroelectronics() {}

	public STMicroelectronics(short familyId, short typeId, short addrWidth, short dataWidth, short align8, short align16, 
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
		
		BufferedReader hMapFile = new BufferedReader(new FileReader(mapFile));
		
		MapFileData mapContent = new MapFileData();
		try {

		String curLine;
		do {
			
			curLine = hMapFile.readLine();
			
		} while (!curLine.contains("BuildAttributes"));
		
		// The BuildAttributes line itself is checked too. A row counts when its third column is
		// Data: 'speed 0x20000010 Data 4 main.o' gives speed at 0x20000010.
		do {
			
			String[] cols = curLine.trim().split("\\s++");
			if (cols.length >= 3 && cols[2].equals("Data")) {
				mapContent.add(cols[0], Long.valueOf(cols[1].replace("0x", ""), 16));
			}
			
			curLine = hMapFile.readLine();
			
		} while (curLine != null && (!curLine.startsWith("=") && !curLine.isEmpty()));
		
		} finally {
			hMapFile.close();
		}
		
		return mapContent;
		
	}

}
