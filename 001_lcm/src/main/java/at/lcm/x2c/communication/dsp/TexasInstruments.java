/*
 * Turns a linker MAP file into a MapFileData of C variable names and addresses for a processor
 * descriptor whose vendor id is fixed and whose other hardware parameters go unchanged to
 * ProcessorInfo. getMapFileContent opens the file and hands the reader to getMapFileContentCommon,
 * and convertMap2Xml runs the same parse, then passes the map file path on to MapFileData.saveXML.
 */
package at.lcm.x2c.communication.dsp;

import at.lcm.x2c.utils.MapFileData;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.math.BigInteger;

public class TexasInstruments extends ProcessorInfo {
		
	private final static short VENDOR_ID = 1;
	
	TexasInstruments() {}
	
	public TexasInstruments(short familyId, short typeId, short addrWidth, short dataWidth, short align8, short align16, 
			short align32, short align64, short alignPtr, short sizeOfPtr, int eraseSectors, long addrFramePrgStart, 
			int totFlashSectors, long addrTableStructPtr, boolean isLittleEndian, FlashArea appFlashArea, 
			boolean flashEraseState) {
		
		super(VENDOR_ID, familyId, typeId, addrWidth, dataWidth, align8, align16, align32, align64, alignPtr, sizeOfPtr, 
				eraseSectors, addrFramePrgStart, totFlashSectors, addrTableStructPtr, isLittleEndian, appFlashArea, flashEraseState);
		
	}

	@Override
	public void convertMap2Xml(String mapFile) throws Exception {
		getMapFileContent(mapFile).saveXML(mapFile);
	}
	
	@Override
	public MapFileData getMapFileContent(String mapFile) throws IOException {
		
		BufferedReader reader = new BufferedReader(new FileReader(mapFile));
		
		// The reader is closed both on success and when an exception is rethrown.
		try {
			MapFileData mapData = getMapFileContentCommon(reader);
			reader.close();
			return mapData;
		} catch (IOException ioEx) {
			reader.close();
			throw ioEx;
		} catch (RuntimeException rtEx) {
			reader.close();
			throw rtEx;
		}

	}
	
	private MapFileData getMapFileContentCommon(BufferedReader reader) throws IOException {
		
		MapFileData mapContent = new MapFileData();

		String curLine;
		do {
			
			curLine = reader.readLine();
			
			// Reaching end of file before the sorted global symbol header ends parsing with an
			// IOException instead of looping on null.
			if (curLine == null) throw new IOException("Invalid MAP file format");
			
		} while (!curLine.startsWith("GLOBAL SYMBOLS: SORTED ALPHABETICALLY BY Name"));
		
		// read some useless lines
		reader.readLine(); reader.readLine();
		
		curLine = reader.readLine();
		
		while (curLine != null && curLine.length() > 0) {
			
			// Each row holds the address, then the name: '00008a40   _speed' gives speed at
			// 0x8a40. A single leading underscore marks a C variable, and double-underscore names
			// are skipped. The table ends at the first empty line or at end of file.
			String[] element = curLine.trim().split("\\s++");
			
			if (element[1].startsWith("_") && !element[1].startsWith("__")) {
				
				// name from C variable
				String varName = element[1].substring(1);
				// BigInteger accepts hex of any length, and longValue keeps its low 64 bits.
				mapContent.add(varName, new BigInteger(element[0], 16).longValue());
				
			}
			
			// next line
			curLine = reader.readLine();
			
		}
		
		return mapContent;
		
	}

}
