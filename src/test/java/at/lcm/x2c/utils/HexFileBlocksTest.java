/*
 * Writes Intel and Motorola hex files, reads them back and checks how records are joined into
 * flash blocks. Address units come into play: the Intel file, read with getDataBlocks(2), divides
 * file addresses by 2. Also checks that a Motorola file whose data no longer matches its checksum
 * is refused on load.
 */
package at.lcm.x2c.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.TreeMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Flash blocks out of hex files: address units of the target and file checks.
 */
public class HexFileBlocksTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void byteAddressedIntelFileCountsTargetUnits() throws Exception {
		// two program words of 4 bytes each at file address 0x200, i.e. target address 0x100, then a gap
		IntelHexFile writer = new IntelHexFile();
		writer.addDataRecord(BigInteger.valueOf(0x200), new short[] { 1, 2, 3, 0, 4, 5, 6, 0 });
		// Starts at 0x200 + 8, right after the first record, so the two records join into one
		// block.
		writer.addDataRecord(BigInteger.valueOf(0x208), new short[] { 7, 8, 9, 0 });
		// Not adjacent, so a second block: file 0x400 / 2 = target 0x200.
		writer.addDataRecord(BigInteger.valueOf(0x400), new short[] { 10, 11, 12, 0 });
		File file = tmp.newFile("pic.hex");
		writer.save(file);
		IntelHexFile hex = new IntelHexFile(2, true);
		hex.load(file);
		TreeMap<BigInteger, short[]> blocks = hex.getDataBlocks(2);
		assertEquals(Arrays.asList(BigInteger.valueOf(0x100), BigInteger.valueOf(0x200)),
				Arrays.asList(blocks.keySet().toArray()));
		// The joined block holds both records in address order: 8 + 4 = 12 values.
		assertArrayEquals(new short[] { 1, 2, 3, 0, 4, 5, 6, 0, 7, 8, 9, 0 }, blocks.get(BigInteger.valueOf(0x100)));
	}

	@Test
	public void motorolaFileJoinsRecordsAndRejectsBadChecksum() throws Exception {
		MotorolaHexFile writer = new MotorolaHexFile();
		writer.addDataRecord(BigInteger.valueOf(0x08008000L), new short[] { 1, 2 });
		// 0x08008000 + 2 values ends at 0x08008002, where this record starts, so they join; 0x1234
		// stays separate.
		writer.addDataRecord(BigInteger.valueOf(0x08008002L), new short[] { 3 });
		writer.addDataRecord(BigInteger.valueOf(0x1234), new short[] { 4 });
		File file = tmp.newFile("app.mot");
		writer.save(file);
		MotorolaHexFile hex = new MotorolaHexFile();
		hex.load(file);
		// In Motorola S-records, type 3 carries a 32-bit address, needed for 0x08008000, and type
		// 1 a 16-bit address, enough for 0x1234.
		assertEquals(3, hex.getRecord(0).getType());
		assertEquals(1, hex.getRecord(2).getType());
		TreeMap<BigInteger, short[]> blocks = hex.getDataBlocks(1);
		assertArrayEquals(new short[] { 1, 2, 3 }, blocks.get(BigInteger.valueOf(0x08008000L)));
		// Last used address of the joined block: 0x08008000 + 3 - 1.
		assertEquals(BigInteger.valueOf(0x08008002L), hex.getLastAddress(1));

		String text = new String(Files.readAllBytes(file.toPath()), "US-ASCII");
		// Changes the first occurrence of the data bytes 01 02 without changing the record's
		// checksum.
		Files.write(file.toPath(), text.replaceFirst("0102", "0103").getBytes("US-ASCII"));
		try {
			hex.load(file);
			fail("bad checksum accepted");
		} catch (IOException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("Checksum error"));
		}
	}
}
