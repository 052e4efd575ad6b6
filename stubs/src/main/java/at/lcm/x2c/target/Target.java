// Stand-in for the target board (a controller running the generated application and its LNet bootloader/monitor):
// the state the board keeps and the LNet services it answers. Started by TargetBoard.
package at.lcm.x2c.target;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * An STM32F407 board (processor id 0x3101): sparse RAM over 32-bit byte addresses, 1 MiB flash at 0x08000000 whose
 * sectors 0-1 hold the bootloader, parameter tables by id, DSP state, and the application task that runs once per
 * tick in the RUN states.
 */
class Target {

	static final int PROCESSOR_ID = 0x3101;
	static final int BOOTLOADER_VERSION = 6;
	static final int APP_VERSION = 0x00FE;
	static final int MAX_COMM_SIZE = 1024;

	// status codes of a reply
	static final int OK = 0;
	static final int UNKNOWN_SERVICE = 1;
	static final int INVALID_REQUEST = 2;
	static final int OUT_OF_RANGE = 3;
	static final int WRONG_STATE = 4;
	static final int UNKNOWN_ID = 5;

	// DSP states
	static final int BOOTLOADER = 0;
	static final int PROGRAM_LOADED = 1;
	static final int IDLE = 2;
	static final int INIT = 3;
	static final int RUN_POWEROFF = 4;
	static final int RUN_POWERON = 5;

	// symbols of the application (see writeMapFile in TargetBoard)
	static final long TABLE_STRUCT = 0x20000000L;
	static final long CPU_LOAD = 0x20000010L;
	static final long CPU_SCALE = 0x20000012L;
	static final long TASK_COUNTER = 0x20000014L;
	static final int CPU_SCALE_VALUE = 32768;

	static final long FLASH_START = 0x08000000L;
	/** Sector sizes of the flash, sector 0 first. */
	static final int[] SECTORS = { 0x4000, 0x4000, 0x4000, 0x4000, 0x10000, 0x20000, 0x20000, 0x20000, 0x20000,
			0x20000, 0x20000, 0x20000 };
	static final int BOOTLOADER_SECTORS = 2;

	private final Map<Long, Byte> ram = new HashMap<>();
	private final byte[] flash = new byte[0x100000];
	private final Map<Integer, short[]> parameters = new HashMap<>();
	private final Map<Integer, short[]> maskParameters = new HashMap<>();
	private final TargetScope scope;
	private final int scopeId;
	private final Long modelId;
	private final String bootloaderDate;
	private String appDate;
	private boolean appValid = true;
	private int state = IDLE;
	/** The CUnit test frame program the block tests drive, set by TargetBoard. */
	TestFirmware firmware;

	/** One reply: status and data. */
	static class Reply {
		final int status;
		final short[] data;

		Reply(int status, short... data) {
			this.status = status;
			this.data = data;
		}
	}

	Target(int scopeId, Long modelId) {
		this.scopeId = scopeId;
		this.modelId = modelId;
		this.scope = new TargetScope(this);
		Arrays.fill(flash, (byte) 0xFF);
		bootloaderDate = dateString(new Date());
		appDate = bootloaderDate;
		startApplication();
	}

	private static String dateString(Date date) {
		return new SimpleDateFormat("MMMddyyyyHHmm", Locale.ENGLISH).format(date);
	}

	/** Reset: RAM starts from its initial values and the application (if valid) waits in IDLE. */
	private void startApplication() {
		ram.clear();
		scope.stop();
		writeRam(CPU_SCALE, CPU_SCALE_VALUE, 2);
		state = appValid ? IDLE : BOOTLOADER;
	}

	/** Reads the address space: the flash is mapped at FLASH_START, everything else is RAM. */
	synchronized int readRamByte(long address) {
		if (isFlash(address)) {
			return flash[(int) (address - FLASH_START)] & 0xFF;
		}
		Byte value = ram.get(address & 0xFFFFFFFFL);
		return value == null ? 0 : value & 0xFF;
	}

	private boolean isFlash(long address) {
		return address >= FLASH_START && address < FLASH_START + flash.length;
	}

	synchronized void writeRamByte(long address, int value) {
		ram.put(address & 0xFFFFFFFFL, (byte) value);
	}

	long readRam(long address, int bytes) {
		long value = 0;
		for (int i = bytes - 1; i >= 0; i--) {
			value = (value << 8) | readRamByte(address + i);
		}
		return value;
	}

	void writeRam(long address, long value, int bytes) {
		for (int i = 0; i < bytes; i++) {
			writeRamByte(address + i, (int) (value >> (8 * i)));
		}
	}

	/**
	 * One period of the application task: counts, lets the scope sample, and reports the load of the tick.
	 */
	synchronized void tick(long periodNanos) {
		if (state != RUN_POWEROFF && state != RUN_POWERON) {
			return;
		}
		long start = System.nanoTime();
		writeRam(TASK_COUNTER, readRam(TASK_COUNTER, 4) + 1, 4);
		scope.tick();
		long load = (System.nanoTime() - start) * CPU_SCALE_VALUE / periodNanos;
		writeRam(CPU_LOAD, Math.min(load, 0xFFFF), 2);
	}

	/** The little endian number in data[offset] .. data[offset + bytes - 1] (one byte per element). */
	static long number(short[] data, int offset, int bytes) {
		long value = 0;
		for (int i = bytes - 1; i >= 0; i--) {
			value = (value << 8) | (data[offset + i] & 0xFF);
		}
		return value;
	}

	private static short[] bytes(long value, int count) {
		short[] data = new short[count];
		for (int i = 0; i < count; i++) {
			data[i] = (short) ((value >> (8 * i)) & 0xFF);
		}
		return data;
	}

	/**
	 * Answers one LNet service request.
	 */
	synchronized Reply handle(int serviceId, short[] data) {
		switch (serviceId) {
		case 0x01:
			return new Reply(OK, deviceInfo());
		case 0x02:
			return new Reply(OK, (short) state);
		case 0x03:
			if (data.length != 1 || data[0] < IDLE || data[0] > RUN_POWERON) {
				return new Reply(INVALID_REQUEST);
			}
			if (state < IDLE) {
				return new Reply(WRONG_STATE);
			}
			state = data[0];
			return new Reply(OK);
		case 0x04: {
			if (data.length != 6) {
				return new Reply(INVALID_REQUEST);
			}
			long address = number(data, 0, 4);
			short[] values = new short[(int) number(data, 4, 2)];
			for (int i = 0; i < values.length; i++) {
				values[i] = (short) readRamByte(address + i);
			}
			return new Reply(OK, values);
		}
		case 0x05: {
			if (data.length < 4) {
				return new Reply(INVALID_REQUEST);
			}
			long address = number(data, 0, 4);
			if (isFlash(address) || isFlash(address + data.length - 5)) {
				return new Reply(OUT_OF_RANGE);
			}
			for (int i = 4; i < data.length; i++) {
				writeRamByte(address + i - 4, data[i]);
			}
			return new Reply(OK);
		}
		case 0x06:
		case 0x08:
		case 0x09:
		case 0x0A:
			return load(serviceId == 0x0A ? maskParameters : parameters, data);
		case 0x07:
		case 0x0B:
			return save(serviceId == 0x0B ? maskParameters : parameters, data);
		case 0x0C:
			return modelId == null ? new Reply(UNKNOWN_SERVICE) : new Reply(OK, bytes(modelId, 4));
		case 0x10:
			return eraseFlash(data);
		case 0x11:
			return programFlash(data);
		case 0x12:
			appValid = true;
			appDate = dateString(new Date());
			startApplication();
			return new Reply(OK);
		case 0x13:
			startApplication();
			return new Reply(OK);
		default:
			return new Reply(UNKNOWN_SERVICE);
		}
	}

	private Reply load(Map<Integer, short[]> table, short[] data) {
		if (data.length != 2) {
			return new Reply(INVALID_REQUEST);
		}
		int id = (int) number(data, 0, 2);
		if (table == parameters && id == scopeId) {
			return new Reply(OK, scope.load());
		}
		short[] value = table.get(id);
		return value == null ? new Reply(UNKNOWN_ID) : new Reply(OK, value);
	}

	private Reply save(Map<Integer, short[]> table, short[] data) {
		if (data.length < 2) {
			return new Reply(INVALID_REQUEST);
		}
		int id = (int) number(data, 0, 2);
		short[] value = Arrays.copyOfRange(data, 2, data.length);
		if (table == parameters && id == scopeId) {
			return new Reply(scope.save(value) ? OK : INVALID_REQUEST);
		}
		if (table == parameters && firmware != null && firmware.saveParameter(id, value)) {
			return new Reply(OK);
		}
		table.put(id, value);
		return new Reply(OK);
	}

	private short[] deviceInfo() {
		short[] info = new short[45];
		System.arraycopy(bytes(BOOTLOADER_VERSION, 2), 0, info, 0, 2);
		System.arraycopy(bytes(APP_VERSION, 2), 0, info, 2, 2);
		System.arraycopy(bytes(MAX_COMM_SIZE, 2), 0, info, 4, 2);
		System.arraycopy(bytes(PROCESSOR_ID, 2), 0, info, 6, 2);
		for (int i = 0; i < 13; i++) {
			info[8 + i] = (short) bootloaderDate.charAt(i);
			info[21 + i] = (short) appDate.charAt(i);
		}
		info[34] = (short) state;
		// event type and id stay 0: no event has happened
		System.arraycopy(bytes(TABLE_STRUCT, 4), 0, info, 41, 4);
		return info;
	}

	private Reply eraseFlash(short[] mask) {
		if (state == RUN_POWERON) {
			return new Reply(WRONG_STATE);
		}
		long offset = 0;
		for (int sector = 0; sector < SECTORS.length; sector++) {
			boolean erase = sector / 8 < mask.length && (mask[sector / 8] & (1 << (sector % 8))) != 0;
			if (erase && sector < BOOTLOADER_SECTORS) {
				return new Reply(OUT_OF_RANGE);
			}
			if (erase) {
				Arrays.fill(flash, (int) offset, (int) offset + SECTORS[sector], (byte) 0xFF);
				appValid = false;
				state = BOOTLOADER;
			}
			offset += SECTORS[sector];
		}
		return new Reply(OK);
	}

	private Reply programFlash(short[] data) {
		if (state == RUN_POWERON) {
			return new Reply(WRONG_STATE);
		}
		if (data.length < 4) {
			return new Reply(INVALID_REQUEST);
		}
		long offset = number(data, 0, 4) - FLASH_START;
		long appStart = 0;
		for (int sector = 0; sector < BOOTLOADER_SECTORS; sector++) {
			appStart += SECTORS[sector];
		}
		if (offset < appStart || offset + data.length - 4 > flash.length) {
			return new Reply(OUT_OF_RANGE);
		}
		for (int i = 4; i < data.length; i++) {
			// flash bits can only be programmed from the erased state
			if ((flash[(int) offset + i - 4] & 0xFF) != 0xFF) {
				return new Reply(INVALID_REQUEST);
			}
		}
		for (int i = 4; i < data.length; i++) {
			flash[(int) offset + i - 4] = (byte) data[i];
		}
		return new Reply(OK);
	}
}
