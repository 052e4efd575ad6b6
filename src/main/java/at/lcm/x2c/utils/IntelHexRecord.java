/*
 * Models one Intel HEX line of marker, length, 16-bit address, type, data bytes and checksum. The
 * factory methods check the ranges and compute the checksum when building a record. fromString
 * parses and verifies a line, and getString formats it back.
 */
package at.lcm.x2c.utils;

import java.math.BigInteger;

public class IntelHexRecord implements HexRecord {

	private static final char STARTCODE = ':';
	
	/**
	 * Data records hold bytes, EOF ends the file, and ELA records carry the upper 16 bits of the
	 * address for the data records that follow.
	 */
	protected final static short TYPE_DATA = 0x00;
	protected final static short TYPE_EOF = 0x01;
	protected final static short TYPE_ELA = 0x04;

	// Record layout (in characters):
	// | 1        | 2                  | 4         | 2        | 2 * length     | 2              |
	// | marker   | length (1 byte)    | address   | type     | data           | checksum       |
	// Each byte is represented by two hex characters, so total chars = 2 * length + 11
	private short length;
	private int address;
	private short type;
	private short[] data;
	private short checksum;
	
	private IntelHexRecord()
	{
	    // Create an empty IntelHexRecord
	}
	
	/**
	 * Creates a new data record
	 * @param address address within the extended linear segment
	 * @param data array of data byte values
	 * @return IntelHexRecord object
	 */
	public static IntelHexRecord createDataRecord(int address, short[] data) {	
		return createRecord(address, TYPE_DATA, data);
	}
		
	public static IntelHexRecord createELARecord(int offset)
	{
		// The offset must fit in the two data bytes, so it ranges from 0 to 0xFFFF.
		if (offset > 0xFFFF || offset < 0) {
			throw new IllegalArgumentException("Offset address out of range");
		}
		
		short[] data = new short[2];
		// Stores the offset high byte first, so 0x1234 becomes 0x12, 0x34.
		data[0] = (short)(offset >> 8);
		data[1] = (short)(offset & 0xFF);
		
		return createRecord(0x0000, TYPE_ELA, data);
	}
	
	public static IntelHexRecord createEOFRecord()
	{
		return createRecord(0, TYPE_EOF, new short[0]);
	}
	
	public static IntelHexRecord createRecord(int address, short type, short[] data)
	{
		IntelHexRecord record = new IntelHexRecord();
		
		// The length field is a single byte, which limits a record to 255 data bytes.
		if (data.length > 255) {
			throw new IllegalArgumentException("Length out of range");
		}
				
		record.length = (short)data.length;
		if (address > 0xFFFF || address < 0) {
			throw new IllegalArgumentException("Address out of range");
		}
		
		record.address = address;
		record.type = type;
		record.data = data;
		record.checksum = record.calculateChecksum();	
		
		return record;
	}
	
	public static IntelHexRecord fromString(String entry) throws Exception
	{
		if (entry == null) {
			throw new IllegalArgumentException("Record string must not be null");
		}
		
		IntelHexRecord set = new IntelHexRecord();
		char[] chars = entry.toCharArray();
		
		// The length is read before the start code is checked, because the total character count
		// it implies is validated first.
		set.length = Short.valueOf(new String(chars, 1, 2), 16);
		// Every record has 11 fixed characters plus two per data byte, so a line with length 2
		// must be 15 characters long.
		if (entry.length() != 11 + 2*set.length) {
			throw new Exception("Length mismatch");
		}
		if (chars[0] != STARTCODE) {
			throw new Exception("Invalid start code");
		}
		
		set.address = Integer.valueOf(new String(chars, 3, 4), 16);
		set.type = Short.valueOf(new String(chars, 7, 2), 16);
		set.data = new short[set.length];
		for (int i=0;i<set.length;i++) {
			set.data[i] = Short.valueOf(new String(chars, 9+2*i, 2), 16);		
		}
		
		// A record that parses but fails the checksum is rejected rather than returned.
		short srcChecksum = Short.valueOf(new String(chars, 9+2*set.length,2), 16);		
		if (srcChecksum != set.calculateChecksum()) {
			throw new Exception("Checksum error");
		}
		set.checksum = srcChecksum;
		
		return set;	
	}
	
	/**
	 * Sums the length, both address bytes, the type and every data byte, then takes the two's
	 * complement of the low byte. For example, length 2, address 0, type 4 and data 0x00,0x01 sum
	 * to 7, and the checksum is 0xF9.
	 */
	private short calculateChecksum()
	{
		short checksum = length;
	    checksum += address >> 8;
	    // Adds the whole address; the bits above the low byte disappear in the final 0xFF mask.
	    checksum += address;
	    checksum += type;
	   
	    for (int i=0;i<length;i++) {
	    	checksum += data[i];
	    }
	    checksum ^= 0xFF;
	    checksum += 1;
	    checksum = (short)(checksum & 0xFF);

	    return checksum;
	}
	
	@Override
	public String getString()
	{
		StringBuilder str = new StringBuilder();
		
		str.append(STARTCODE);
		str.append(String.format("%02x", length));
		str.append(String.format("%04x", address));
		str.append(String.format("%02x", type));
		for (int i=0; i<length; i++) {
			str.append((String.format("%02x", data[i])));
		}
		str.append(String.format("%02x", checksum));
		// Each record ends with the platform line separator, so load can read a saved file back
		// line by line.
		str.append(System.getProperty("line.separator"));
		
		// Hex digits are printed in uppercase, as the Intel HEX text format commonly uses.
		return str.toString().toUpperCase();
	}

	@Override
	public short[] getData()
	{
		return this.data;
	}
	
	@Override
	public BigInteger getAddress()
	{
		return BigInteger.valueOf(address);
	}
	
	@Override
	public short getType()
	{
		return this.type;
	}
	
	@Override
	public short getLength()
	{
		return this.length;
	}
}
