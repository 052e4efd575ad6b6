// Stand-in for the PEAK PCAN-Basic Java API (peak.can.basic, not served): CAN frames travel over a loopback TCP
// connection to the stand-in target board (at.lcm.x2c.target.TargetBoard, option -canPort).
package peak.can.basic;

public enum TPCANMode {
	PCAN_MODE_STANDARD((byte) 0), PCAN_MODE_EXTENDED((byte) 2);

	private final byte value;

	private TPCANMode(byte value) {
		this.value = value;
	}

	public byte getValue() {
		return value;
	}
}
