// Stand-in for the CUnit test frame program on the target board: the firmware that the block tests
// (at.lcm.x2c.blocktest.OutportTest and its subclasses) drive through RAM variables named in its map file.
// It hosts one block at iBlockData and runs the block functions it has (Gain FiP16/Float32/Float64).
package at.lcm.x2c.target;

import java.util.HashMap;
import java.util.Map;

/**
 * Main loop of the test frame program: the host sets pInitFunc/pUpdateFunc to a block function
 * and mode to INIT (1) or UPDATE (2); the loop runs the function on the block at iBlockData, writes
 * the cycles taken to ulTimerDiff and sets mode back to IDLE (0). The save-parameter service of the
 * hosted block runs its Save function, which writes the parameter bytes into the block.
 */
class TestFirmware {

	static final int IDLE = 0;
	static final int INIT = 1;
	static final int UPDATE = 2;

	static final long MODE = 0x20002000L;
	static final long P_INIT = 0x20002004L;
	static final long P_UPDATE = 0x20002008L;
	static final long TIMER_DIFF = 0x2000200CL;
	static final long ARRAY_DATA_LEN = 0x20002010L;
	static final long INPORT_DATA = 0x20002100L;
	static final long BLOCK_DATA = 0x20002200L;
	static final long ARRAY_DATA = 0x20002400L;
	static final int ARRAY_LEN = 512;
	/** Core clock of the board in Hz (cycles per second). */
	static final long CLOCK = 168000000L;

	/** A block implementation compiled into the frame program. */
	private interface BlockImp {
		void init(long block);

		void update(long block);

		/** Save function: writes the parameter frame into the block. */
		void save(long block, short[] data);
	}

	/** Block functions: name, code address (Thumb code, odd), code size. */
	private static final Object[][] FUNCTIONS = { { "Gain_FiP16_Init", 0x08010001L, 64 }, { "Gain_FiP16_Update", 0x08010041L, 64 },
			{ "Gain_Float32_Init", 0x08010081L, 64 }, { "Gain_Float32_Update", 0x080100C1L, 64 },
			{ "Gain_Float64_Init", 0x08010101L, 64 }, { "Gain_Float64_Update", 0x08010141L, 64 } };

	/** Symbols of the frame program: name, address, size in bytes. */
	static final Object[][] SYMBOLS = { { "mode", MODE, 1 }, { "pInitFunc", P_INIT, 4 }, { "pUpdateFunc", P_UPDATE, 4 },
			{ "ulTimerDiff", TIMER_DIFF, 4 }, { "arrayDataLen", ARRAY_DATA_LEN, 2 }, { "lInportData", INPORT_DATA, 128 },
			{ "iBlockData", BLOCK_DATA, 256 }, { "arrayData", ARRAY_DATA, 2 * ARRAY_LEN },
			FUNCTIONS[0], FUNCTIONS[1], FUNCTIONS[2], FUNCTIONS[3], FUNCTIONS[4], FUNCTIONS[5] };

	private final Target target;
	/** Block implementations by the address of their Init and of their Update function. */
	private final Map<Long, BlockImp> imps = new HashMap<>();
	private final Map<Long, Boolean> isInit = new HashMap<>();

	TestFirmware(Target target) {
		this.target = target;
		add(0, new BlockImp() {
			// typedef struct { uint16 ID; int16 *In; int16 Out; int16 V; } GAIN_FIP16; V in Q14
			public void init(long b) {
			}

			public void update(long b) {
				long in = (short) target.readRam(target.readRam(b + 4, 4), 2);
				long out = (in * (short) target.readRam(b + 10, 2)) >> 14;
				target.writeRam(b + 8, Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, out)), 2);
			}

			public void save(long b, short[] data) {
				target.writeRam(b + 10, Target.number(data, 0, 2), 2);
			}
		});
		add(2, new BlockImp() {
			// typedef struct { uint16 ID; float32 *In; float32 Out; float32 V; } GAIN_FLOAT32;
			public void init(long b) {
			}

			public void update(long b) {
				float in = Float.intBitsToFloat((int) target.readRam(target.readRam(b + 4, 4), 4));
				float v = Float.intBitsToFloat((int) target.readRam(b + 12, 4));
				target.writeRam(b + 8, Float.floatToRawIntBits(in * v) & 0xFFFFFFFFL, 4);
			}

			public void save(long b, short[] data) {
				target.writeRam(b + 12, Target.number(data, 0, 4), 4);
			}
		});
		add(4, new BlockImp() {
			// typedef struct { uint16 ID; float64 *In; float64 Out; float64 V; } GAIN_FLOAT64;
			public void init(long b) {
			}

			public void update(long b) {
				double in = Double.longBitsToDouble(target.readRam(target.readRam(b + 4, 4), 8));
				double v = Double.longBitsToDouble(target.readRam(b + 16, 8));
				target.writeRam(b + 8, Double.doubleToRawLongBits(in * v), 8);
			}

			public void save(long b, short[] data) {
				target.writeRam(b + 16, Target.number(data, 0, 8), 8);
			}
		});
	}

	private void add(int index, BlockImp imp) {
		imps.put((Long) FUNCTIONS[index][1], imp);
		isInit.put((Long) FUNCTIONS[index][1], true);
		imps.put((Long) FUNCTIONS[index + 1][1], imp);
		isInit.put((Long) FUNCTIONS[index + 1][1], false);
	}

	/** One pass of the main loop. */
	void poll() {
		target.writeRam(ARRAY_DATA_LEN, ARRAY_LEN, 2);
		int mode = (int) target.readRam(MODE, 1);
		if (mode != INIT && mode != UPDATE) {
			return;
		}
		long function = target.readRam(mode == INIT ? P_INIT : P_UPDATE, 4);
		BlockImp imp = imps.get(function);
		long start = System.nanoTime();
		if (imp != null && isInit.get(function) == (mode == INIT)) {
			if (mode == INIT) {
				imp.init(BLOCK_DATA);
			} else {
				imp.update(BLOCK_DATA);
			}
		}
		target.writeRam(TIMER_DIFF, (System.nanoTime() - start) * CLOCK / 1000000000L, 4);
		target.writeRam(MODE, IDLE, 1);
	}

	/**
	 * Save-parameter service for the hosted block (the one pUpdateFunc names).
	 * @return false if no block is hosted
	 */
	boolean saveParameter(int id, short[] data) {
		BlockImp imp = imps.get(target.readRam(P_UPDATE, 4));
		if (imp == null) {
			return false;
		}
		imp.save(BLOCK_DATA, data);
		return true;
	}
}
