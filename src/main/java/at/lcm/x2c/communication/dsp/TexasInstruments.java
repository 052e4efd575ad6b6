/*
 * Reads a linker map file, skips to the line that begins the alphabetically sorted global symbol
 * table, and turns each following row into a symbol name and hex address stored in a MapFileData.
 * Parsing stops at the first empty line or at end of file. The TM4C series expects the address in
 * the first column and the name in the second. Other series take the last two columns and keep
 * only names with exactly one leading underscore, which is stripped.
 */
package at.lcm.x2c.communication.dsp;

import at.lcm.x2c.utils.MapFileData;
import at.lcm.x2c.utils.Utils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.math.BigInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TexasInstruments extends ProcessorInfo {

	/**
	 * Passed to the superclass by both public constructors, so every instance built through them
	 * carries this vendor id.
	 */
	protected static final short VENDOR_ID = 1;
	protected static final short SERIES_ID_TMS320F24XX = 1;
	protected static final short SERIES_ID_TMS320F280X = 2;
	protected static final short SERIES_ID_TMS320F281X = 3;
	protected static final short SERIES_ID_TMS320F2833X = 4;
	protected static final short SERIES_ID_TMS320F2803X = 5;
	protected static final short SERIES_ID_TMS320F2806X = 6;
	protected static final short SERIES_ID_TM4C = 7;
	protected static final short SERIES_ID_TMS320F2802X = 8;

	TexasInstruments() {

	}

	public TexasInstruments(short familyId, short typeId, short addrWidth,
			short dataWidth, short align8, short align16, short align32,
			short align64, short alignPtr, short sizeOfPtr, int eraseSectors,
			long addrFramePrgStart, int totFlashSectors,
			long addrTableStructPtr, boolean isLittleEndian,
			FlashArea appFlashArea, boolean flashEraseState) {
		super(VENDOR_ID, familyId, typeId, addrWidth, dataWidth, align8,
				align16, align32, align64, alignPtr, sizeOfPtr, eraseSectors,
				addrFramePrgStart, totFlashSectors, addrTableStructPtr,
				isLittleEndian, appFlashArea, flashEraseState);
	}

	/**
	 * Same as the constructor above, but also forwards the flash write alignment.
	 */
	public TexasInstruments(short familyId, short typeId, short addrWidth,
			short dataWidth, short align8, short align16, short align32,
			short align64, short alignPtr, short sizeOfPtr, int eraseSectors,
			long addrFramePrgStart, int totFlashSectors,
			long addrTableStructPtr, boolean isLittleEndian,
			FlashArea appFlashArea, boolean flashEraseState, int alignFlashWrite) {
		super(VENDOR_ID, familyId, typeId, addrWidth, dataWidth, align8,
				align16, align32, align64, alignPtr, sizeOfPtr, eraseSectors,
				addrFramePrgStart, totFlashSectors, addrTableStructPtr,
				isLittleEndian, appFlashArea, flashEraseState, alignFlashWrite);
	}

	@Override
	public void convertMap2Xml(String mapFile) throws Exception {
		getMapFileContent(mapFile).saveXML(mapFile);
	}

	@Override
	public MapFileData getMapFileContent(String mapFile) throws IOException {
		BufferedReader reader = new BufferedReader(new FileReader(mapFile));

		// The finally block closes the reader even when parsing throws.
		try {
			return getMapFileContentCommon(reader);
		} finally {
			reader.close();
		}
	}

	private MapFileData getMapFileContentCommon(BufferedReader reader)
			throws IOException {
		MapFileData mapContent = new MapFileData();
		String curLine;

		// Go to symbol area
		do {
			curLine = reader.readLine();

			// Running out of lines before the table header means the table is absent, so the file
			// is rejected rather than giving empty data.
			if (curLine == null) {
				throw new IOException("Invalid MAP file format");
			}
		} while (!curLine
				.startsWith("GLOBAL SYMBOLS: SORTED ALPHABETICALLY BY Name"));

		// Symbol area follows

		// Skip two lines (header)
		reader.readLine();
		// The two lines after the header are skipped without checking what they contain.
		reader.readLine();
		// First line
		curLine = reader.readLine();

		// Because matches() needs the whole token to be hex, "00008000" passes but "0x8000" does
		// not.
		Pattern addrPattern = Pattern.compile("\\p{XDigit}+");

		if (getSeriesId() == SERIES_ID_TM4C) {
			for (; curLine != null && curLine.length() > 0; curLine = reader
					.readLine()) {
				String[] element = curLine.trim().split("\\s++");

				// Check for address
				Matcher addrMatcher = addrPattern.matcher(element[0]);

				// Is a symbol (no method signature or other value)
				if (addrMatcher.matches() && Utils.isCSymbolName(element[1])) {
					// ARM is 32 bit addresses
					String varName = element[1];
					// The address is parsed as base 16, so "20000400" is stored as 536871936.
					mapContent.add(varName, new BigInteger(element[0], 16)
							.longValue());
				}
			}
		} else {

			for (; curLine != null && curLine.length() > 0; curLine = reader
					.readLine()) {
				String[] element = curLine.trim().split("\\s++");

				// Column position of name
				int posName = element.length - 1;
				// The name is the last column and the address the one before it, so leading
				// columns are ignored. For example, "0 00008000 _foo" is stored as "foo" with
				// address 32768.
				int posAddress = posName - 1;

				// Check for address
				Matcher addrMatcher = addrPattern.matcher(element[posAddress]);

				// Is a symbol (no method signature or other value)
				if (addrMatcher.matches()
						&& Utils.isCSymbolName(element[posName])
						&& element[posName].startsWith("_")
						&& !element[posName].startsWith("__")) {
					// Strip the leading underscore; names with a double
					// underscore are not included
					String varName = element[posName].substring(1);
					mapContent.add(varName, new BigInteger(element[posAddress],
							16).longValue());
				}
			}
		}

		return mapContent;
	}
}
