/*
 * Fixes LNet version 5 framing for the shared Protocol stack: start byte 0x55 and a one-byte
 * length field, so service id plus data must stay below 256 bytes.
 */
package at.lcm.x2c.communication.protocol;

import at.lcm.communication.hardware.HwInterface;

/**
 * LNet version 5: start byte 0x55, 8-bit length field.
 */
class LNetV5 extends Protocol {

	private static final long serialVersionUID = 1L;

	LNetV5(HwInterface hwInterface, int node) {
		super(hwInterface, node);
	}

	@Override
	public int getVersion() {
		return 5;
	}

	@Override
	protected int getStartByte() {
		return 0x55;
	}

	@Override
	protected int getLengthBytes() {
		return 1;
	}
}
