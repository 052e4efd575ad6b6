/*
 * Reads and writes S-record text files as a list of Record objects kept in file order. load
 * replaces the list by parsing each non-blank, trimmed line, checking type, length and checksum.
 * addDataRecord appends to the list and save writes each record's getString. getData collects the
 * S1 to S3 records by address, getDataBlocks joins those that touch, and getSize and
 * getLastAddress are both worked out from these blocks.
 */
package at.lcm.x2c.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

/**
 * Motorola S-record file (S0 header, S1/S2/S3 data with 16/24/32-bit addresses, S5/S6 count, S7/S8/S9 start).
 * Record addresses count target address units of dataWidth bytes, as in IntelHexFile.
 */
public class MotorolaHexFile implements HexFile {

	private final ArrayList<Record> records = new ArrayList<>();

	public MotorolaHexFile() {
	}

	@Override
	public void save(File file) throws IOException {
		try (FileWriter writer = new FileWriter(file)) {
			for (Record record : records) {
				writer.write(record.getString());
			}
		}
	}

	@Override
	public void load(File file) throws IOException {
		records.clear();
		try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
			String line;
			while ((line = reader.readLine()) != null) {
				if (!line.trim().isEmpty()) {
					records.add(Record.fromString(line.trim()));
				}
			}
		}
	}

	@Override
	public HexRecord getRecord(int index) {
		return records.get(index);
	}

	@Override
	public HexRecord[] getRecords() {
		return records.toArray(new HexRecord[records.size()]);
	}

	@Override
	public TreeMap<BigInteger, short[]> getData() {
		TreeMap<BigInteger, short[]> data = new TreeMap<>();
		for (Record record : records) {
			if (record.isData()) {
				// Two data records with the same address keep only the later one.
				data.put(record.getAddress(), record.getData());
			}
		}
		return data;
	}

	/**
	 * Joins records that follow each other without gap into blocks, keyed by their start address.
	 */
	@Override
	public TreeMap<BigInteger, short[]> getDataBlocks(int dataWidth) throws IOException {
		TreeMap<BigInteger, short[]> blocks = new TreeMap<>();
		BigInteger blockStart = null;
		BigInteger nextAddress = null;
		ArrayList<Short> blockData = new ArrayList<>();
		for (Map.Entry<BigInteger, short[]> entry : getData().entrySet()) {
			// Example with dataWidth 2: a record at 0x10 with 4 bytes sets nextAddress to 0x12, so
			// a following record at 0x11 throws.
			if (nextAddress != null && entry.getKey().compareTo(nextAddress) < 0) {
				throw new IOException("Overlapping blocks");
			}
			// A key equal to nextAddress continues the current block. A larger key closes it and
			// starts a new one.
			if (nextAddress == null || entry.getKey().compareTo(nextAddress) > 0) {
				if (blockStart != null) {
					blocks.put(blockStart, toArray(blockData));
				}
				blockStart = entry.getKey();
				blockData.clear();
			}
			for (short value : entry.getValue()) {
				blockData.add(value);
			}
			// Bytes are turned into address units by integer division, so with dataWidth 2 a
			// record of 5 bytes advances the address by only 2.
			nextAddress = entry.getKey().add(BigInteger.valueOf(entry.getValue().length / dataWidth));
		}
		if (blockStart != null) {
			blocks.put(blockStart, toArray(blockData));
		}
		return blocks;
	}

	private static short[] toArray(ArrayList<Short> list) {
		short[] array = new short[list.size()];
		for (int i = 0; i < array.length; i++) {
			array[i] = list.get(i);
		}
		return array;
	}

	/**
	 * Span in address units from the first block start to the last block end, gaps included.
	 */
	@Override
	public int getSize(int dataWidth) throws IOException {
		TreeMap<BigInteger, short[]> blocks = getDataBlocks(dataWidth);
		// Example: blocks at 0x100 with 4 units and at 0x200 with 2 units give last address 0x201,
		// so the size is 0x201 + 1 - 0x100 = 0x102. With no data records, the calls here fail with
		// an exception.
		return getLastAddress(dataWidth).add(BigInteger.ONE).subtract(blocks.firstKey()).intValue();
	}

	@Override
	public BigInteger getLastAddress(int dataWidth) throws IOException {
		Map.Entry<BigInteger, short[]> last = getDataBlocks(dataWidth).lastEntry();
		int units = last.getValue().length / dataWidth;
		BigInteger lastAddress = last.getKey().add(BigInteger.valueOf(units));
		// A last block shorter than one unit returns its start address unchanged.
		return units > 0 ? lastAddress.subtract(BigInteger.ONE) : lastAddress;
	}

	@Override
	public void addDataRecord(BigInteger address, short[] data) {
		long addr = address.longValue();
		// The record type follows the address size: 0x1234 gives S1, 0x12345 gives S2 and
		// 0x1234567 gives S3.
		short type = (short) (addr > 0xFFFFFFL ? 3 : (addr > 0xFFFFL ? 2 : 1));
		records.add(new Record(type, addr, data));
	}

	/**
	 * One S-record line: "S", type digit, byte count, address (2, 3 or 4 bytes), data, checksum (ones' complement
	 * of the byte sum of count, address and data).
	 */
	public static class Record implements HexRecord {

		/**
		 * Indexed by the type digit 0 to 9. The 0 for type 4 is never used, because fromString
		 * rejects S4.
		 */
		private static final int[] ADDRESS_BYTES = { 2, 2, 3, 4, 0, 2, 3, 4, 3, 2 };

		private final short type;
		private final long address;
		private final short[] data;

		Record(short type, long address, short[] data) {
			this.type = type;
			this.address = address;
			this.data = data;
		}

		static Record fromString(String line) throws IOException {
			if (line.length() < 4 || line.charAt(0) != 'S' || !Character.isDigit(line.charAt(1))
					|| line.charAt(1) == '4') {
				throw new IOException("Invalid S-record: " + line);
			}
			short type = (short) (line.charAt(1) - '0');
			int count = Integer.parseInt(line.substring(2, 4), 16);
			// The count covers the address, data and checksum bytes, two hex characters each. A
			// count of 0x13 (19) needs a line of 42 characters.
			if (line.length() != 4 + 2 * count) {
				throw new IOException("Length mismatch: " + line);
			}
			int[] bytes = new int[count];
			// The sum starts with the count byte and takes every following byte except the last
			// one, which is the checksum itself.
			int sum = count;
			for (int i = 0; i < count; i++) {
				bytes[i] = Integer.parseInt(line.substring(4 + 2 * i, 6 + 2 * i), 16);
				if (i < count - 1) {
					sum += bytes[i];
				}
			}
			if (((~sum) & 0xFF) != bytes[count - 1]) {
				throw new IOException("Checksum error: " + line);
			}
			int addrBytes = ADDRESS_BYTES[type];
			long address = 0;
			for (int i = 0; i < addrBytes; i++) {
				// The address bytes are read most significant first.
				address = (address << 8) | bytes[i];
			}
			short[] data = new short[count - 1 - addrBytes];
			for (int i = 0; i < data.length; i++) {
				// Bytes are kept as values from 0 to 255 in a short.
				data[i] = (short) bytes[addrBytes + i];
			}
			return new Record(type, address, data);
		}

		boolean isData() {
			return type >= 1 && type <= 3;
		}

		@Override
		public BigInteger getAddress() {
			return BigInteger.valueOf(address);
		}

		@Override
		public short[] getData() {
			return data;
		}

		@Override
		public short getLength() {
			return (short) data.length;
		}

		@Override
		public short getType() {
			return type;
		}

		@Override
		public String getString() {
			int addrBytes = ADDRESS_BYTES[type];
			int count = addrBytes + data.length + 1;
			StringBuilder str = new StringBuilder("S").append(type).append(String.format("%02X", count));
			int sum = count;
			for (int i = addrBytes - 1; i >= 0; i--) {
				int b = (int) (address >> (8 * i)) & 0xFF;
				sum += b;
				str.append(String.format("%02X", b));
			}
			for (short value : data) {
				sum += value;
				str.append(String.format("%02X", value));
			}
			// Example: a byte sum of 0x1A3 gives the checksum (~0x1A3) & 0xFF = 0x5C.
			str.append(String.format("%02X", (~sum) & 0xFF));
			// Each record ends with the platform line separator, so save needs no separator of its
			// own.
			return str.append(System.getProperty("line.separator")).toString();
		}
	}
}
