package at.lcm.x2c.communication.protocol;

/**
 * State of the target program, with its code on the wire.
 */
public enum DspState {

	BOOTLOADER(0), PROGRAM_LOADED(1), IDLE(2), INIT(3), RUN_POWEROFF(4), RUN_POWERON(5);

	private final short value;

	private DspState(int value) {
		this.value = (short) value;
	}

	public short getValue() {
		return value;
	}

	public static DspState fromValue(short value) {
		for (DspState state : values()) {
			if (state.value == value) {
				return state;
			}
		}
		throw new IllegalArgumentException("Unknown DSP state " + value);
	}
}
