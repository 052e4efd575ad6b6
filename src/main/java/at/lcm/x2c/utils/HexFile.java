/*
 * Declares the operations an address-mapped hex image offers: loading and saving a file, reading
 * records, adding data at a full address, and getting data as address-keyed maps along with the
 * overall size and last address.
 */
package at.lcm.x2c.utils;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.util.TreeMap;

public interface HexFile
{
    public void save(File file) throws IOException;
    public void load(File file) throws IOException;
    public HexRecord getRecord(int index);
    public HexRecord[] getRecords();
    public TreeMap<BigInteger, short[]> getData();
    public TreeMap<BigInteger, short[]> getDataBlocks(int dataWidth) throws IOException;
    public int getSize(int dataWidth) throws IOException;
    public BigInteger getLastAddress(int dataWidth) throws IOException;
    public void addDataRecord(BigInteger address, short[] data);
}
