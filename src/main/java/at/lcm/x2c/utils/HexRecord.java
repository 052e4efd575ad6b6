/*
 * A single hex record: its address, type, data bytes and text form.
 */
package at.lcm.x2c.utils;

import java.math.BigInteger;

public interface HexRecord 
{
	public BigInteger getAddress();
	public short[] getData();
	public short getLength();
	public short getType();
	public String getString();
}
