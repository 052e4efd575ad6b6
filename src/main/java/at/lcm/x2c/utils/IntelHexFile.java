package at.lcm.x2c.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * Intel HEX records kept in file order. addrOffset follows the last extended linear address
 * record, so appended data can reuse it.
 */
public class IntelHexFile implements Iterable<IntelHexRecord>, HexFile {

	private ArrayList<IntelHexRecord> records = new ArrayList<IntelHexRecord>();
	private int addrOffset = 0;
	/** Bytes per target address unit. */
	private int dataWidth = 1;
	/** The file addresses count bytes, so a target address is the file address divided by dataWidth. */
	private boolean isByteAddressed = false;

	public IntelHexFile () {}

	public IntelHexFile(int dataWidth) {
		this(dataWidth, false);
	}

	public IntelHexFile(int dataWidth, boolean isByteAddressed) {
		this.dataWidth = dataWidth;
		this.isByteAddressed = isByteAddressed;
	}

	/**
	 * Saves this Intel Hex file to disk.
	 * @param file File
	 * @throws IOException IOException
	 */
	public void save(File file) throws IOException {
		// No separator is written between records, so each getString result is written exactly as
		// returned.
		FileWriter writer = new FileWriter(file);
		
		for (IntelHexRecord curRecord: this.records) {
			writer.write(curRecord.getString());
		}
		
		writer.close();
	}

	/**
	 * Loads an Intel Hex file from disk.
	 * @param file File
	 * @throws IOException IOException
	 */
	public void load(File file) throws IOException {
		if (file == null)
			throw new IllegalArgumentException("File must not be null");
		// Records are cleared first, so a failed load leaves only the records parsed before the
		// error.
		this.records.clear();

		FileReader fr = new FileReader(file);
		BufferedReader br = new BufferedReader(fr);
		String curLine;
		try {
			curLine = br.readLine();
			while (curLine != null) {
				this.addRecord(IntelHexRecord.fromString(curLine));
				curLine = br.readLine();
			}
		} catch (Exception ex) {
			br.close();
			fr.close();
			throw new IOException(ex);
		}
		br.close();
		fr.close();
	}

	/**
	 * Adds a Intel Hex record to the Intel Hex file.
	 * @param record The record that should be added
	 */
	public void addRecord(IntelHexRecord record){
		this.records.add(record);

		// Address offset is used in next created record
		if (record.getType() == 4) {
			short[] tmpData = record.getData();
			// The two data bytes form the upper 16 address bits, e.g. 0x08, 0x00 give 0x0800, so
			// later records start at 0x08000000.
			this.addrOffset = (tmpData[0] << 8) + (tmpData[1]);
		}
	}

	/**
	 * Returns a specified Intel Hex record.
	 * @param index Index of record
	 * @return Record
	 */
	public IntelHexRecord getRecord(int index) {
		return this.records.get(index);
	}

	/**
	 * Returns an iterator over the objects that represent the Intel Hex records.
	 * @return Iterator over all Intel Hex records.
	 */
	public Iterator<IntelHexRecord> iterator() {
		return this.records.iterator();
	}

	/**
	 * Returns a tree map with all intel hex file data including addresses
	 * @return Map of all intel hex file data blocks
	 */
	public TreeMap<BigInteger, short[]> getData() {
		TreeMap<BigInteger, short[]> tMap = new TreeMap<>();
		// Holds the upper 16 bits and is shifted left by 16 when used. Record types other than 0
		// and 4 are ignored.
		long offset = 0;	// 32bit address offset
		for (IntelHexRecord record : this.records) {
			switch (record.getType()) {
				case 0:		// Data record
					// A later data record at the same full address replaces the earlier one in the
					// map.
					tMap.put(record.getAddress().add(BigInteger.valueOf(offset << 16)), record.getData());
					break;
				case 4:		// Expanded Linear Address Record
					short[] elaData = record.getData();
					offset = (elaData[0] << 8) + (elaData[1]);
					break;
			}
		}
		return tMap;
	}

	/**
	 * Returns the contained data blocks of the intel hex file. The key of the entries shows the start address of the
	 * data block, the value the corresponding data. The total size of the blocks is calculated by the data itself and
	 * the data width. Data blocks in general have a minimum size of their data width. Overlapping blocks cannot be reconstructed!
	 * If a gap between the end address + 1 of the current block and the new start address of the next block occurs, the
	 * getDataBlocks returns a new data block until the last element will sort out. Hint: This function only works
	 * correctly if the structure of the intel hex file is unchanged. The records must be in the same order and contain the
	 * same data records!
	 * @param dataWidth The width of the intel hex data
	 * @return Block of all intel hex file data
	 */
	public TreeMap<BigInteger, short[]> getDataBlocks(int dataWidth) throws IOException {
		TreeMap<BigInteger, short[]> chunkData = new TreeMap<>();
		ArrayList<short[]> curChunkData = new ArrayList<>();
		TreeMap<BigInteger, IntelHexRecord> fullAddressRecords = new TreeMap<>();
		long addressOffset = 0;	// 32bit address offset

		// Loop over all records
		for (IntelHexRecord curRecord : this.records){
			short curRecordType = curRecord.getType();
			short[] curRecordData = curRecord.getData();

			// Check if record is expanded linear address record
			if (curRecordType == 4) {
				// Upper address half, e.g. bytes 0x00, 0x01 give 0x10000 after the shift.
				addressOffset = ((long) curRecordData[0] << 8) + curRecordData[1];
				addressOffset = addressOffset << 16;
				continue;
			}

			// Check if record is data record
			if (curRecordType == 0) {
				long curStartAddress = addressOffset + curRecord.getAddress().longValue();
				if (isByteAddressed) curStartAddress /= this.dataWidth;
				// Keying by full address sorts records regardless of file order, and a duplicate
				// address keeps only the last record.
				fullAddressRecords.put(BigInteger.valueOf(curStartAddress), curRecord);
			}
		}
		// Loop over 'address records map' and look for address jumps between entries
		Iterator<BigInteger> fullAddressRecordIterator = fullAddressRecords.keySet().iterator();
		// With no data records, an empty map is returned.
		if (!fullAddressRecordIterator.hasNext()) return chunkData;		// No data in intel hex file
		long curStartAddress = fullAddressRecordIterator.next().longValue();
		long curChunkStartAddr = curStartAddress;

		// Iterate over all entries
		boolean isLast = false;
		while(!isLast) {
			// Once the current entry is the last one, it closes the open chunk and the loop ends.
			isLast = !fullAddressRecordIterator.hasNext();
			short[] curData = fullAddressRecords.get(BigInteger.valueOf(curStartAddress)).getData();
			long dataLength = curData.length;

			// Last block
			if (isLast) {
				curChunkData.add(curData);
				chunkData.put(BigInteger.valueOf(curChunkStartAddr), getDataValues(curChunkData));
				continue;
			}
			// Addresses count data units, not bytes. A 16-byte record with dataWidth 2 spans 8
			// addresses, so the next seamless record starts 8 later.
			long estimatedNextStartAddr = curStartAddress + dataLength / dataWidth;
			long nextAddr = fullAddressRecordIterator.next().longValue();

			long diff = nextAddr - estimatedNextStartAddr;

			// Check if address span is overlapping
			if (diff < 0) throw new IOException("Overlapping blocks");

			// On a gap the open chunk is closed including this record, and a new chunk starts at
			// the next address.
			if (diff > 0){
				// Jumped address block detected
				curChunkData.add(curData);
				chunkData.put(BigInteger.valueOf(curChunkStartAddr), getDataValues(curChunkData));
				// Clearing is allowed because getDataValues has already copied the data into a new
				// array.
				curChunkData.clear();
				curChunkStartAddr = nextAddr;
			}

			// Seamless appending detected
			if (diff == 0){
				curChunkData.add(curData);
			}

			curStartAddress = nextAddr;
		}

		return chunkData;
	}

	/**
	 * Returns the content of the intel hex file in records.
	 * @return Intel Hex file records
	 */
	public IntelHexRecord [] getRecords(){
		return this.records.toArray(new IntelHexRecord[records.size()]);
	}

	/**
	 * Concatenates the chunk's records in order into one array.
	 */
	private short[] getDataValues(ArrayList<short[]> data){
		ArrayList<Short> tmp = new ArrayList<>();
		for (short[] curData: data) {
			for (short curDataValue: curData) {
				tmp.add(curDataValue);
			}
		}

		short [] arrayData = new short[tmp.size()];
		for (int i = 0; i < arrayData.length; i++){
			arrayData[i] = tmp.get(i);
		}
		return arrayData;
	}

	/**
	 * Special getSize function for an intel hex file that also handles potential address gaps. The resulting size of the
	 * intel hex file will be calculated from the first address to the last address. The returned size of this intel hex file
	 * is the distance between the addresses and the contained data. Address gaps between two elements will not reduce the
	 * size.
	 * @param dataWidth The width of the intel hex data
	 * @return Size of the intel hex file, with regard to gaps and borders
	 * @throws IOException IOException
	 */
	public int getSize(int dataWidth) throws IOException {
		TreeMap<BigInteger, short[]> dataBlocks = this.getDataBlocks(dataWidth);
		// Span in address units from the first block start to the last block end, with gaps
		// included. Blocks at 0x100 and 0x200, the latter 8 bytes at width 2, give 0x204 - 0x100 =
		// 0x104. With no data, lastKey throws NoSuchElementException.
		int size = dataBlocks.lastKey().add(BigInteger.valueOf(dataBlocks.lastEntry().getValue().length / dataWidth)).subtract(dataBlocks.firstKey()).intValue();
		return size;
	}

	public void addDataRecord(BigInteger address, short[] data){
		// Append data block
		int hiAddr = address.shiftRight(16).intValue();
		int loAddr = address.and(new BigInteger("FFFF", 16)).intValue();

		// An ELA record is added only when the upper half differs from the last one seen, and
		// addRecord updates addrOffset.
		if (hiAddr != this.addrOffset) {
			this.addRecord(IntelHexRecord.createELARecord(hiAddr));
		}
		this.addRecord(IntelHexRecord.createDataRecord(loAddr, data));
	}

	/**
	 * Last occupied address, e.g. a block at 0x100 with 8 bytes at width 2 gives 0x103. An empty
	 * last block gives its start address.
	 */
	public BigInteger getLastAddress(int dataWidth) throws IOException {
		Map.Entry<BigInteger, short[]>lastEntry = this.getDataBlocks(dataWidth).lastEntry();
		int lastEntrySize = lastEntry.getValue().length/dataWidth;
		BigInteger lastAddress = lastEntry.getKey().add(BigInteger.valueOf(lastEntrySize));
		if (lastEntrySize > 0) lastAddress = lastAddress.subtract(BigInteger.ONE);
		return lastAddress;
	}
}
