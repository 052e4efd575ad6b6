package at.lcm.x2c.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class QFormatConversionTest {

	/**
	 * The 16-bit lookup-table conversion: index shift from the table size, table entries in Q15
	 * with saturation, and a target value read back as unsigned bit pattern.
	 */
	@Test
	public void lookupTableFiP16Conversion() {
		int size = 257;
		// sfrX = 8 for 257 entries (index range 0..256 in 18 signed bits)
		assertEquals(8, QFormat.getQFormat(size - 1, 16 + 2, true));

		assertEquals(16384, QFormat.getQValue(0.5, 15, 16, true));
		assertEquals(32767, QFormat.getQValue(1.0, 15, 16, true));
		assertEquals(-32767, QFormat.getQValue(-1.5, 15, 16, true));
		assertEquals(2, QFormat.getQValue(1.6, 0, 8, false));
		// 0xC000 read from the target is -0.5 in Q15
		assertEquals(-0.5, QFormat.getDecValue(0xC000L, 15, 16, true), 0.0);

		long q = QFormat.getQValue(-0.3, 15, 16, true);
		assertEquals(-0.3, QFormat.getDecValue(q & 0xFFFF, 15, 16, true), Math.pow(2, -16));
	}

	/**
	 * A table index range that fits no Q format of the lookup-table word is rejected.
	 */
	@Test(expected = IllegalArgumentException.class)
	public void lookupTableIndexRangeTooLargeIsRejected() {
		QFormat.getQFormat(1 << 17, 16 + 2, true);
	}
}
