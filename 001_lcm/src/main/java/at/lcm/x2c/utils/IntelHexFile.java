/*
 * Holds an Intel HEX image as an ordered list of records, which load fills line by line and save
 * writes back out. Data records carry 16-bit addresses. Extended linear address (ELA) records set
 * the upper 16 bits for the data records after them, so every address query replays the list in
 * order to rebuild full addresses. getDataBlocks merges address-contiguous data records into
 * chunks. getSize and getLastAddress are both derived from those chunks.
 */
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

public class IntelHexFile implements Iterable<IntelHexRecord>, HexFile 
{
	/**
	 * List order is meaningful because each ELA record applies to the data records that follow it.
	 */
	private ArrayList<IntelHexRecord> records;
	
	public IntelHexFile()
	{
		records = new ArrayList<IntelHexRecord>();
	}
	
	@Override
	public void save(File file) throws IOException 
	{
		FileWriter writer = new FileWriter(file);
		for (IntelHexRecord curRecord : this.records) {
			writer.write(curRecord.getString());
		}
		writer.close();	
	}
	
	@Override
	public void load(File file) throws IOException
	{
		if (file == null) {
			throw new IllegalArgumentException("File must not be null");
		}
		// Earlier records are discarded, so load replaces the content rather than appending to it.
		records.clear();
		
		// Open file and buffer
		FileReader fr = new FileReader(file);
		BufferedReader br = new BufferedReader(fr);
	
		
		try {
			String curLine = br.readLine();
			while (curLine != null) {
				records.add(IntelHexRecord.fromString(curLine));
				curLine = br.readLine();
			}
		} catch (Exception e) {
			br.close();
			fr.close();
			throw new IOException(e);
		}
		br.close();
		fr.close();
	}
	
	public void addRecord(IntelHexRecord record)
	{
		this.records.add(record);
	}
	
	@Override
	public IntelHexRecord getRecord(int index) {
		return this.records.get(index);
	}
	
	@Override
	public Iterator<IntelHexRecord> iterator() {
		return this.records.iterator();
	}
	
	/**
	 * Get all TYPE_DATA records as a { addr -> data } TreeMap
	 * @return TreeMap as described above
	 */
	@Override
	public TreeMap<BigInteger, short[]> getData()
	{	
		TreeMap<BigInteger, short[]> tMap = new TreeMap<BigInteger, short[]>();
		short[] elaData;
		int offset = 0;
		
	    for (IntelHexRecord record : records) {	    	
	    	switch (record.getType()) {	    	
		    	// The two ELA data bytes form the upper address, for example 0x00,0x01 gives
		    	// offset 1, so a data record at 0x2345 maps to 0x12345.
		    	case IntelHexRecord.TYPE_ELA:
		    		// Offset address is currently in data
		    		elaData = record.getData();
		    		offset = (elaData[0] << 8) + elaData[1];
		        	break;
		    	case IntelHexRecord.TYPE_DATA:
		    		tMap.put(record.getAddress().add(BigInteger.valueOf((long)offset << 16)), 
		    				record.getData());
		    		break;
	    	}
	    }
		
		return tMap;
	}


	/**
	 * Returns a map containing data blocks with a contiguous address range.
	 * @param dataWidth Width of data in bytes 
	 * @return data blocks
	 * @throws IOException
	 */
	@Override
	public TreeMap<BigInteger, short[]> getDataBlocks(int dataWidth) throws IOException {
		// Returns start address to concatenated bytes for each run of records without gaps, with
		// addresses counted in units of dataWidth bytes.
		TreeMap<BigInteger, short[]> chunkData = new TreeMap<BigInteger,short[]>();
		ArrayList<short[]> curChunkData = new ArrayList<short[]>();
        TreeMap<BigInteger,IntelHexRecord> fullAddressRecords = new TreeMap<BigInteger,IntelHexRecord>();
    
		short curRecordType, curRecordData[];
        
        long addressOffset = 0;
        
        /* First pass: Add full addresses (address with ELA) to TreeMap */
        for (IntelHexRecord curRecord : records) {
            curRecordType = curRecord.getType();
            curRecordData = curRecord.getData();
            if (curRecordType == IntelHexRecord.TYPE_ELA) {
                addressOffset = (((long)curRecordData[0] << 8) + curRecordData[1]) << 16;
            } else if (curRecordType == IntelHexRecord.TYPE_DATA) {
                long curStartAddress = addressOffset + curRecord.getAddress().longValue();
                fullAddressRecords.put(BigInteger.valueOf(curStartAddress), curRecord);
            }
        }

        /* Second pass: Generate chunks */
        long diff, estimatedNextStartAddr, curStartAddress, curChunkStartAddr;
        Iterator<BigInteger> fullAddressRecordIterator = fullAddressRecords.keySet().iterator();
        
        if (!fullAddressRecordIterator.hasNext()) {
        	// No data available
        	return chunkData;
        }
        
        curStartAddress = fullAddressRecordIterator.next().longValue();
        curChunkStartAddr = curStartAddress;
        
        boolean isLast = false;
		while(!isLast) {
            isLast = !fullAddressRecordIterator.hasNext();
			short[] curData = fullAddressRecords.get(BigInteger.valueOf(curStartAddress)).getData();
			long dataLength = curData.length;
			if (isLast) {
				curChunkData.add(curData);
				chunkData.put(BigInteger.valueOf(curChunkStartAddr), getDataValues(curChunkData));
			} else {
				// Record bytes are converted to address units, for example 16 bytes at 0x100 with
				// dataWidth 2 make the next record expected at 0x108.
				estimatedNextStartAddr = curStartAddress + dataLength/dataWidth;
				long nextAddr = fullAddressRecordIterator.next().longValue();
				diff = nextAddr - estimatedNextStartAddr;
				if (diff < 0) {
					throw new IOException("Overlapping blocks");
				} else if (diff > 0) {
					// A new chunk must be calculated
					curChunkData.add(curData);
					// getDataValues copies the pieces into a new array, so clearing curChunkData
					// afterwards does not alter the stored chunk.
					chunkData.put(BigInteger.valueOf(curChunkStartAddr), getDataValues(curChunkData));
					curChunkData.clear();
					curChunkStartAddr = nextAddr;
				}
				
				if (diff == 0) {
					// Adjacent block found. Add to current chunk
					curChunkData.add(curData);
				}
				curStartAddress = nextAddr;
			}
		}
        return chunkData;
	}
	
	@Override
	public IntelHexRecord[] getRecords() {
		return this.records.toArray(new IntelHexRecord[this.records.size()]);
	}
	
	// Flattens a list of data arrays into a single array
	private short[] getDataValues(ArrayList<short[]> data)
	{
		ArrayList<Short> tmp = new ArrayList<Short>();
		for (short[] curData : data) {
			for (short curDataValue : curData) {
				tmp.add(curDataValue);
			}
		}
	
		short[] arrayData = new short[tmp.size()];
		for (int i=0;i<arrayData.length;i++) {
			arrayData[i] = tmp.get(i).shortValue();
		}

		return arrayData;
	}

	@Override
	public int getSize(int dataWidth) throws IOException {
		TreeMap<BigInteger, short[]> dataBlocks = getDataBlocks(dataWidth);
		int size = dataBlocks.lastKey().add(   // Get last address
				BigInteger.valueOf(dataBlocks.lastEntry().getValue().length / dataWidth) // Add length of data
		).subtract(dataBlocks.firstKey()).intValue(); // Subtract start address

		return size;
	}
	
	@Override
	public void addDataRecord(BigInteger address, short[] data)
	{
		// Splits the address into the ELA part and the 16-bit record address, for example 0x12345
		// gives hiAddr 0x1 and loAddr 0x2345.
		int hiAddr = address.shiftRight(16).intValue();
		int loAddr = address.and(new BigInteger("FFFF", 16)).intValue();
		
		if (hiAddr > 0 || currentUpperAddress() != 0) {
			// Append ELA record if address offset is nonzero or an earlier offset must be reset
			records.add(IntelHexRecord.createELARecord(hiAddr));
		}
		records.add(IntelHexRecord.createDataRecord(loAddr, data));
	}

	// Returns the upper address set by the last ELA record, or 0 if there is none
	private int currentUpperAddress()
	{
		int offset = 0;
		for (IntelHexRecord record : records) {
			if (record.getType() == IntelHexRecord.TYPE_ELA) {
				short[] elaData = record.getData();
				offset = (elaData[0] << 8) + elaData[1];
			}
		}
		return offset;
	}

	@Override
	public BigInteger getLastAddress(int dataWidth) throws IOException {
		Map.Entry<BigInteger, short[]> lastEntry = getDataBlocks(dataWidth).lastEntry();
		
		BigInteger lastAddress = 
				lastEntry.getKey().add(
						BigInteger.valueOf(
								lastEntry.getValue().length / dataWidth - 1));
		return lastAddress;
	}
}
