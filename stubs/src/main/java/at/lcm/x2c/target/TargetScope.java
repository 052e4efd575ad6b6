// Stand-in for the scope block of the target application: samples the RAM addresses the host configures through the
// scope's parameter id (layout in at.lcm.x2c.scope.Scope) into a buffer in target RAM. Called under the Target's lock.
package at.lcm.x2c.target;

/**
 * Scope block: channels and a trigger source are RAM addresses with a byte size. Every prescaler-th tick one frame
 * (all channel values, channel order, little endian) goes into a ring buffer; after the trigger the remaining frames
 * are taken and the capture is written in time order to ScopeBuffer.
 */
class TargetScope {

	static final long BUFFER_ADDRESS = 0x20001000L;
	static final int BUFFER_SIZE = 4096;

	private static final int IDLE = 0;
	private static final int WAITING = 1;
	private static final int SAMPLING = 2;
	private static final int FINISHED = 3;

	private final Target target;
	private int state = IDLE;
	private int prescaler;
	private long[] addresses;
	private int[] sizes;
	private long trgAddress;
	private int trgSize;
	private int trgMode;
	private int trgEdge;
	private int trgKind;
	private long trgLevel;
	private int delay;

	private byte[][] ring;
	private int frames;
	private int written;
	private int remaining;
	private int skip;
	private int tickCount;
	private Double previous;
	private int count;

	TargetScope(Target target) {
		this.target = target;
	}

	void stop() {
		state = IDLE;
	}

	/**
	 * Command from the host: {0} stops, {1, config} starts a capture.
	 */
	boolean save(short[] data) {
		if (data.length == 1 && data[0] == 0) {
			stop();
			return true;
		}
		try {
			int pos = 1;
			prescaler = Math.max(1, (int) Target.number(data, pos, 2));
			int channels = data[pos + 2];
			pos += 3;
			addresses = new long[channels];
			sizes = new int[channels];
			int frameSize = 0;
			for (int i = 0; i < channels; i++) {
				addresses[i] = Target.number(data, pos + 1, 4);
				sizes[i] = data[pos + 5];
				frameSize += sizes[i];
				pos += 6;
			}
			trgAddress = Target.number(data, pos + 1, 4);
			trgSize = data[pos + 5];
			trgMode = data[pos + 6];
			trgEdge = data[pos + 7];
			trgKind = data[pos + 8];
			trgLevel = Target.number(data, pos + 9, trgSize);
			pos += 9 + trgSize;
			delay = (short) Target.number(data, pos, 2);
			if (data[0] != 1 || pos + 2 != data.length || frameSize == 0 || frameSize > BUFFER_SIZE) {
				return false;
			}
			frames = BUFFER_SIZE / frameSize;
			delay = Math.max(-0x8000, Math.min(delay, frames - 1));
		} catch (ArrayIndexOutOfBoundsException e) {
			return false;
		}
		ring = new byte[frames][];
		written = 0;
		count = 0;
		tickCount = 0;
		previous = null;
		state = WAITING;
		return true;
	}

	/**
	 * State: state u8, sample count u16, trigger index i16, buffer address u32, buffer size u16.
	 */
	short[] load() {
		short[] reply = new short[11];
		reply[0] = (short) state;
		put(reply, 1, state == FINISHED ? count : 0, 2);
		put(reply, 3, state == FINISHED ? delay : 0, 2);
		put(reply, 5, BUFFER_ADDRESS, 4);
		put(reply, 9, BUFFER_SIZE, 2);
		return reply;
	}

	void tick() {
		if (state != WAITING && state != SAMPLING) {
			return;
		}
		if (tickCount++ % prescaler != 0) {
			return;
		}
		if (state == WAITING) {
			double current = value(target.readRam(trgAddress, trgSize), trgSize, trgKind);
			boolean triggered;
			if (trgMode == 0) {
				triggered = true;
			} else if (previous == null) {
				triggered = false;
			} else if (trgEdge == 1) {
				triggered = previous < level() && current >= level();
			} else {
				triggered = previous > level() && current <= level();
			}
			previous = current;
			// a positive delay keeps that many samples before the trigger sample
			if (delay > 0) {
				sample();
			}
			if (!triggered || (delay > 0 && written <= delay)) {
				return;
			}
			state = SAMPLING;
			// a negative delay starts the capture |delay| samples after the trigger
			skip = delay < 0 ? -delay : 0;
			remaining = delay > 0 ? frames - delay - 1 : frames;
			if (delay != 0) {
				if (remaining <= 0) {
					finish();
				}
				return;
			}
		} else if (skip > 0 && --skip > 0) {
			return;
		}
		sample();
		if (--remaining <= 0) {
			finish();
		}
	}

	private double level() {
		return value(trgLevel, trgSize, trgKind);
	}

	private static double value(long raw, int size, int kind) {
		if (kind == 2) {
			return size == 4 ? Float.intBitsToFloat((int) raw) : Double.longBitsToDouble(raw);
		}
		if (kind == 1) {
			int shift = 64 - 8 * size;
			return (raw << shift) >> shift;
		}
		return size == 8 && raw < 0 ? raw + 0x1p64 : raw;
	}

	private void sample() {
		int frameSize = 0;
		for (int size : sizes) {
			frameSize += size;
		}
		byte[] frame = new byte[frameSize];
		int pos = 0;
		for (int i = 0; i < addresses.length; i++) {
			for (int b = 0; b < sizes[i]; b++) {
				frame[pos++] = (byte) target.readRamByte(addresses[i] + b);
			}
		}
		ring[written++ % frames] = frame;
	}

	private void finish() {
		count = Math.min(written, frames);
		long address = BUFFER_ADDRESS;
		for (int i = written - count; i < written; i++) {
			for (byte b : ring[i % frames]) {
				target.writeRamByte(address++, b);
			}
		}
		state = FINISHED;
	}

	private static void put(short[] data, int offset, long value, int bytes) {
		for (int i = 0; i < bytes; i++) {
			data[offset + i] = (short) ((value >> (8 * i)) & 0xFF);
		}
	}
}
