/*
 * Vendor descriptor with a fixed vendor id that reads C variable addresses from a MAP file's
 * external symbol tables, data memory then program memory, into one MapFileData. It reports a
 * flash data width of 16 for hex files. The MAP parsing matches GenericMicrochip's; this class
 * takes family, type and flash layout parameters instead of a core identifier.
 */
package at.lcm.x2c.communication.dsp;

import at.lcm.x2c.utils.MapFileData;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public class Microchip extends ProcessorInfo {
	
	private final static short VENDOR_ID = 2;
	
	Microchip() {}

	public Microchip(short familyId, short typeId, short addrWidth, short dataWidth, short align8, short align16, 
			short align32, short align64, short alignPtr, short sizeOfPtr, int eraseSectors, long addrFramePrgStart, 
			int totFlashSectors, long addrTableStructPtr, boolean isLittleEndian, FlashArea appFlashArea, 
			boolean flashEraseState) {
		
		super(VENDOR_ID, familyId, typeId, addrWidth, dataWidth, align8, align16, align32, align64, alignPtr, sizeOfPtr, 
				eraseSectors, addrFramePrgStart, totFlashSectors, addrTableStructPtr, isLittleEndian, appFlashArea, flashEraseState);
		
	}

	/**
	 * Program memory: a hex file addresses two bytes per program address (24-bit words in 4 bytes at 2 addresses).
	 */
	@Override
	public int getFlashDataWidth() {
		return 16;
	}

	@Override
	public void convertMap2Xml(String mapFile) throws Exception {
		getMapFileContent(mapFile).saveXML(mapFile);
	}
	
	@Override
	public MapFileData getMapFileContent(String mapFile) throws IOException {

		BufferedReader mapReader = new BufferedReader(new FileReader(mapFile));
		MapFileData mapContent = new MapFileData();
		try {
		
		// Data memory
		while (!mapReader.readLine().startsWith("External Symbols in Data Memory (by address)"));
		// skip first line with table header
		readAddressBlock(mapReader, mapContent);
		
		// Program memory
		while (!mapReader.readLine().startsWith("External Symbols in Program Memory (by address)"));
		// skip first line with table header
		readAddressBlock(mapReader, mapContent);

		} finally {
			mapReader.close();
		}

		return mapContent;

	}
	
	/**
	 * After the header is skipped, each row containing 0x is split on whitespace. A row such as '
	 * 0x1000   _speed' splits into an empty first column, the address and the name, which gives
	 * speed at 0x1000. In the name column, text up to the last colon is dropped, then the first
	 * character. The block ends at the first empty line.
	 */
	private void readAddressBlock(BufferedReader reader, MapFileData content) throws IOException {
		
		String curLine;
		String[] lineContent, nameContent;
		long addr;
		String asmName, cName;
		reader.readLine();
		
		do {
			
			curLine = reader.readLine();
			
			if (curLine.contains("0x")) {
				
				lineContent = curLine.split("\\s+");
				
				// address value
				addr = Long.parseLong(lineContent[1].replace("0x", ""), 16);
				
				
				// C name
				nameContent = lineContent[2].split(":");
				asmName = nameContent[nameContent.length-1];
				cName = asmName.substring(1);
				
				content.add(cName, addr);
				
			}
			
		} while (!curLine.isEmpty());
		
	}

}
