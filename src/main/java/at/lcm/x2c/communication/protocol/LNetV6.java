package at.lcm.x2c.communication.protocol;

import at.lcm.communication.hardware.HwInterface;

/**
 * LNet version 6: start byte 0x56, 16-bit length field (low byte first).
 */
class LNetV6 extends Protocol {

	private static final long serialVersionUID = 1L;

	LNetV6(HwInterface hwInterface, int node) {
		super(hwInterface, node);
	}

	@Override
	public int getVersion() {
		return 6;
	}

	@Override
	protected int getStartByte() {
		return 0x56;
	}

	@Override
	protected int getLengthBytes() {
		return 2;
	}
}
