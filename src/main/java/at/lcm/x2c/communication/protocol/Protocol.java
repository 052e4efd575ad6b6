/*
 * Builds and checks LNet request and reply frames over a hardware interface, and layers the target
 * services on top of them. Every service method goes through the synchronized transceive, which
 * writes one frame and reads one reply; subclasses supply only the version, start byte and length
 * width. RAM access and flashing split their data into chunks sized by getMaxChunk. They need
 * processorInfo, which getDeviceInfo sets, so fopen or getDeviceInfo must run before them. The
 * interface, node and version round-trip through writeXml and readXml, where the version picks the
 * subclass.
 */
package at.lcm.x2c.communication.protocol;

import at.lcm.communication.hardware.HwInterface;
import at.lcm.x2c.communication.dsp.FlashArea;
import at.lcm.x2c.communication.dsp.ProcessorInfo;
import at.lcm.x2c.utils.HexFile;

import java.io.IOException;
import java.io.Serializable;
import java.math.BigInteger;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * LNet protocol stack: the target services (device info, DSP state, RAM, parameters, flash) over a hardware
 * interface. A frame is start byte, node, length (sid + data; width per version), service id, data and the byte sum
 * of all before as checksum. A reply carries the request's service id, a status byte (0 = ok) and its data.
 */
public abstract class Protocol implements Serializable {

	private static final long serialVersionUID = 1L;
	private static final Logger logger = LogManager.getLogger(Protocol.class);

	private static final String XML_NAME = "Protocol";
	private static final String XML_TYPE = "type";
	private static final String XML_VERSION = "version";
	private static final String XML_NODE = "node";
	private static final String TYPE = "LNet";

	/** Texts of the status codes a target replies. */
	private static final String[] ERRORS = { "ok", "unknown service", "invalid request", "address out of range",
			"not allowed in the current DSP state", "unknown id" };

	/**
	 * Service ids are sent as the byte after the length field, and the target echoes them back in
	 * its reply.
	 */
	static final int SV_DEVICE_INFO = 0x01;
	static final int SV_GET_DSP_STATE = 0x02;
	static final int SV_PUT_DSP_STATE = 0x03;
	static final int SV_GET_RAM = 0x04;
	static final int SV_PUT_RAM = 0x05;
	static final int SV_LOAD_PARAM = 0x06;
	static final int SV_SAVE_PARAM = 0x07;
	static final int SV_LOAD_INPORT = 0x08;
	static final int SV_LOAD_OUTPORT = 0x09;
	static final int SV_LOAD_MASKPARAM = 0x0A;
	static final int SV_SAVE_MASKPARAM = 0x0B;
	static final int SV_MODEL_ID = 0x0C;
	static final int SV_FLASH_ERASE = 0x10;
	static final int SV_FLASH_PROGRAM = 0x11;
	static final int SV_FLASH_FINISH = 0x12;
	static final int SV_REBOOT = 0x13;

	/**
	 * Transient, so a deserialized protocol holds no interface; deviceInfo is transient too and
	 * must be read again through fopen or getDeviceInfo.
	 */
	private transient HwInterface hwInterface;
	private final int node;
	private transient DeviceInfo deviceInfo;
	/**
	 * Set by getDeviceInfo from the reported processor id. RAM access and flashing read data
	 * width, byte order, pointer size and flash layout from it, and fail with a
	 * NullPointerException while it is still null.
	 */
	private ProcessorInfo processorInfo;
	private String mapFile;

	protected Protocol(HwInterface hwInterface, int node) {
		this.hwInterface = hwInterface;
		this.node = node;
	}

	/** LNet version, 5 or 6. */
	public abstract int getVersion();

	/** Start byte of a frame. */
	protected abstract int getStartByte();

	/** Bytes of the length field. */
	protected abstract int getLengthBytes();

	public String getType() {
		return TYPE;
	}

	public int getNode() {
		return node;
	}

	public HwInterface getHwInterface() {
		return hwInterface;
	}

	public String getMapFile() {
		return mapFile;
	}

	public void setMapFile(String mapFile) {
		this.mapFile = mapFile;
	}

	// *** XML ************************************************************************************

	public void writeXml(XMLStreamWriter xmlWriter) throws Exception {
		xmlWriter.writeStartElement(XML_NAME);
		xmlWriter.writeAttribute(XML_TYPE, getType());
		xmlWriter.writeAttribute(XML_VERSION, Integer.toString(getVersion()));
		xmlWriter.writeAttribute(XML_NODE, Integer.toString(node));
		// The hardware interface writes its own child element inside the Protocol element, and
		// readXml hands that element back to HwInterface.readObject.
		hwInterface.obj2xml(xmlWriter);
		xmlWriter.writeEndElement();
	}

	/**
	 * Reads a protocol written by writeXml; the reader stands on its start element.
	 */
	public static Protocol readXml(XMLStreamReader xmlReader) throws Exception {
		if (!xmlReader.isStartElement() || !xmlReader.getLocalName().equals(XML_NAME)) {
			throw new Exception("No " + XML_NAME + " XML");
		}
		String type = xmlReader.getAttributeValue(null, XML_TYPE);
		if (!TYPE.equals(type)) {
			throw new Exception("Protocol type '" + type + "' not supported");
		}
		int version = Integer.parseInt(xmlReader.getAttributeValue(null, XML_VERSION));
		int node = Integer.parseInt(xmlReader.getAttributeValue(null, XML_NODE));
		// Moves onto the first child tag, the hardware interface's start element.
		xmlReader.nextTag();
		HwInterface hwInterface = HwInterface.readObject(xmlReader);
		// the interfaces leave the reader at different places: skip to the protocol's end tag
		while (!(xmlReader.isEndElement() && xmlReader.getLocalName().equals(XML_NAME))) {
			xmlReader.next();
		}
		// The version attribute picks the LNet subclass through ProtocolFactory.
		return ProtocolFactory.get(hwInterface, node, version);
	}

	// *** Connection *****************************************************************************

	/**
	 * Opens the interface and reads the device info.
	 */
	public void fopen() throws Exception {
		hwInterface.fopen();
		// If reading the device info fails, the interface is closed again, so a failed fopen
		// leaves no open port and no cached info.
		try {
			getDeviceInfo();
		} catch (Exception e) {
			deviceInfo = null;
			hwInterface.fclose();
			throw e;
		}
	}

	public void fclose() throws IOException {
		// Only the device info is dropped, so getDeviceInfoData returns null until the next read;
		// processorInfo keeps its last value.
		deviceInfo = null;
		hwInterface.fclose();
	}

	/**
	 * Reads the device info from the target and caches it.
	 */
	public DeviceInfo getDeviceInfo() throws Exception {
		// The info is built in a local and stored only after the processor lookup, so a failed
		// read or lookup leaves the previous cache unchanged.
		DeviceInfo info = new DeviceInfo();
		info.update(transceive(SV_DEVICE_INFO, new short[0]));
		processorInfo = ProcessorInfo.getProcessorInfo(info.getProcessorId());
		deviceInfo = info;
		return info;
	}

	/** Device info read last; null when not connected. */
	public DeviceInfo getDeviceInfoData() {
		return deviceInfo;
	}

	public ProcessorInfo getProcessorInfoData() {
		return processorInfo;
	}

	public DspState getDspState() throws Exception {
		// The first reply byte is the state code; an unknown code throws IllegalArgumentException
		// from DspState.fromValue.
		return DspState.fromValue(transceive(SV_GET_DSP_STATE, new short[0])[0]);
	}

	public void putDspState(DspState state) throws Exception {
		transceive(SV_PUT_DSP_STATE, new short[] { state.getValue() });
	}

	/**
	 * Identifier of the model the target application was generated from.
	 */
	public Long getModelIdentifier() throws Exception {
		// The first four reply bytes form the id, least significant first: 0x78 0x56 0x34 0x12
		// gives 0x12345678.
		return toNumber(transceive(SV_MODEL_ID, new short[0]), 0, 4, true).longValue();
	}

	public void reboot() throws Exception {
		transceive(SV_REBOOT, new short[0]);
	}

	// *** Parameters *****************************************************************************

	public short[] loadParameter(int id) throws Exception {
		return transceive(SV_LOAD_PARAM, idBytes(id, new short[0]));
	}

	public void saveParameter(int id, short[] data) throws Exception {
		transceive(SV_SAVE_PARAM, idBytes(id, data));
	}

	public short[] loadInportBlockData(int id) throws Exception {
		return transceive(SV_LOAD_INPORT, idBytes(id, new short[0]));
	}

	public short[] loadOutportBlockData(int id) throws Exception {
		return transceive(SV_LOAD_OUTPORT, idBytes(id, new short[0]));
	}

	public short[] loadMaskParameter(int id) throws Exception {
		return transceive(SV_LOAD_MASKPARAM, idBytes(id, new short[0]));
	}

	public void saveMaskParameter(int id, short[] data) throws Exception {
		transceive(SV_SAVE_MASKPARAM, idBytes(id, data));
	}

	/**
	 * Prefixes data with the 16-bit id, low byte first, and drops any bits above 16. For example,
	 * id 0x1234 gives 0x34, 0x12, then the data.
	 */
	private static short[] idBytes(int id, short[] data) {
		short[] request = new short[2 + data.length];
		request[0] = (short) (id & 0xFF);
		request[1] = (short) ((id >> 8) & 0xFF);
		System.arraycopy(data, 0, request, 2, data.length);
		return request;
	}

	// *** RAM ************************************************************************************

	public short getRAMBlock8Bit(long addr) throws Exception {
		// Each single-element getter and setter wraps one element in an array and uses the block
		// form.
		return getRAMBlock8Bit(addr, 1)[0];
	}

	public short[] getRAMBlock8Bit(long addr, int size) throws Exception {
		BigInteger[] values = readRam(addr, size, 8);
		short[] result = new short[size];
		for (int i = 0; i < size; i++) {
			// readRam masks each value to 8 bits, so the short holds 0..255.
			result[i] = values[i].shortValue();
		}
		return result;
	}

	public int getRAMBlock16Bit(long addr) throws Exception {
		return getRAMBlock16Bit(addr, 1)[0];
	}

	public int[] getRAMBlock16Bit(long addr, int size) throws Exception {
		BigInteger[] values = readRam(addr, size, 16);
		int[] result = new int[size];
		for (int i = 0; i < size; i++) {
			// Values are masked to 16 bits, so the int holds 0..65535 with no sign extension.
			result[i] = values[i].intValue();
		}
		return result;
	}

	public long getRAMBlock32Bit(long addr) throws Exception {
		return getRAMBlock32Bit(addr, 1)[0];
	}

	public long[] getRAMBlock32Bit(long addr, int size) throws Exception {
		return toLongs(readRam(addr, size, 32));
	}

	public BigInteger getRAMBlock64Bit(long addr) throws Exception {
		return getRAMBlock64Bit(addr, 1)[0];
	}

	public BigInteger[] getRAMBlock64Bit(long addr, int size) throws Exception {
		return readRam(addr, size, 64);
	}

	public long getRAMBlockPtr(long addr) throws Exception {
		return getRAMBlockPtr(addr, 1)[0];
	}

	public long[] getRAMBlockPtr(long addr, int size) throws Exception {
		// The pointer width in bits comes from the processor info; toLongs keeps the low 64 bits
		// of each value.
		return toLongs(readRam(addr, size, processorInfo.getSizeOfPtr()));
	}

	public void putRAMBlock8Bit(long addr, short data) throws Exception {
		putRAMBlock8Bit(addr, new short[] { data });
	}

	public void putRAMBlock8Bit(long addr, short[] data) throws Exception {
		BigInteger[] values = new BigInteger[data.length];
		for (int i = 0; i < data.length; i++) {
			// BigInteger.valueOf keeps the sign of a negative value; writeRam masks it to bitWidth
			// bits, so -1 is sent as 0xFF.
			values[i] = BigInteger.valueOf(data[i]);
		}
		writeRam(addr, values, 8);
	}

	public void putRAMBlock16Bit(long addr, int data) throws Exception {
		putRAMBlock16Bit(addr, new int[] { data });
	}

	public void putRAMBlock16Bit(long addr, int[] data) throws Exception {
		BigInteger[] values = new BigInteger[data.length];
		for (int i = 0; i < data.length; i++) {
			values[i] = BigInteger.valueOf(data[i]);
		}
		writeRam(addr, values, 16);
	}

	public void putRAMBlock32Bit(long addr, long data) throws Exception {
		putRAMBlock32Bit(addr, new long[] { data });
	}

	public void putRAMBlock32Bit(long addr, long[] data) throws Exception {
		writeRam(addr, toBigIntegers(data), 32);
	}

	public void putRAMBlock64Bit(long addr, BigInteger data) throws Exception {
		putRAMBlock64Bit(addr, new BigInteger[] { data });
	}

	public void putRAMBlock64Bit(long addr, BigInteger[] data) throws Exception {
		writeRam(addr, data, 64);
	}

	public void putRAMBlockPtr(long addr, long data) throws Exception {
		putRAMBlockPtr(addr, new long[] { data });
	}

	public void putRAMBlockPtr(long addr, long[] data) throws Exception {
		writeRam(addr, toBigIntegers(data), processorInfo.getSizeOfPtr());
	}

	private static long[] toLongs(BigInteger[] values) {
		long[] result = new long[values.length];
		for (int i = 0; i < values.length; i++) {
			result[i] = values[i].longValue();
		}
		return result;
	}

	private static BigInteger[] toBigIntegers(long[] values) {
		BigInteger[] result = new BigInteger[values.length];
		for (int i = 0; i < values.length; i++) {
			result[i] = BigInteger.valueOf(values[i]);
		}
		return result;
	}

	/** Address units one element of bitWidth bits takes. */
	private int getUnits(int bitWidth) {
		// Rounds up to whole data words: with a 16-bit data width, an 8-bit element takes 1 unit
		// and a 32-bit element takes 2.
		int dataWidth = processorInfo.getDataWidth();
		return Math.max(1, (bitWidth + dataWidth - 1) / dataWidth);
	}

	/** Data bytes that fit into one frame besides service id, status and an address. */
	private int getMaxChunk() {
		// The limit comes from the length field and is lowered to the target's max communication
		// size when that is positive. For example, V5 with no reported limit gives 255 - 7 = 248
		// data bytes.
		int max = getLengthBytes() == 1 ? 0xFF : 0xFFFF;
		if (deviceInfo != null && deviceInfo.getMaxCommSize() > 0) {
			max = Math.min(max, deviceInfo.getMaxCommSize());
		}
		return max - 7;
	}

	/**
	 * Reads count unsigned elements of bitWidth bits; transfers are split to fit the frames.
	 */
	private BigInteger[] readRam(long addr, int count, int bitWidth) throws Exception {
		// For example, 32-bit values on a 16-bit-word target take 2 units of 2 bytes, so elemBytes
		// is 4 and a 248-byte chunk holds 62 elements.
		int units = getUnits(bitWidth);
		int unitBytes = processorInfo.getDataWidth() / 8;
		int elemBytes = units * unitBytes;
		int perChunk = Math.max(1, getMaxChunk() / elemBytes);
		BigInteger[] values = new BigInteger[count];
		// The mask keeps the low bitWidth bits, so results are unsigned even when an element spans
		// extra bytes.
		BigInteger mask = BigInteger.ONE.shiftLeft(bitWidth).subtract(BigInteger.ONE);
		for (int done = 0; done < count; done += perChunk) {
			int n = Math.min(perChunk, count - done);
			short[] request = new short[6];
			// Addresses count in units, not bytes: a chunk starts at addr + done * units, and the
			// 2-byte length asks for n * units units. Both are sent low byte first, whatever the
			// target's byte order.
			putNumber(request, 0, 4, addr + (long) done * units);
			putNumber(request, 4, 2, n * units);
			short[] reply = transceive(SV_GET_RAM, request);
			// A reply of the wrong size throws rather than leaving null entries in values.
			if (reply.length != n * elemBytes) {
				throw new IOException("RAM read: " + reply.length + " bytes received, " + n * elemBytes + " expected");
			}
			for (int i = 0; i < n; i++) {
				// Each element is decoded in the target's byte order.
				values[done + i] = toNumber(reply, i * elemBytes, elemBytes, processorInfo.isLittleEndian()).and(mask);
			}
		}
		return values;
	}

	private void writeRam(long addr, BigInteger[] values, int bitWidth) throws Exception {
		int units = getUnits(bitWidth);
		int elemBytes = units * processorInfo.getDataWidth() / 8;
		int perChunk = Math.max(1, getMaxChunk() / elemBytes);
		BigInteger mask = BigInteger.ONE.shiftLeft(bitWidth).subtract(BigInteger.ONE);
		for (int done = 0; done < values.length; done += perChunk) {
			int n = Math.min(perChunk, values.length - done);
			// The request is the 4-byte address, low byte first, followed by n elements of
			// elemBytes each.
			short[] request = new short[4 + n * elemBytes];
			putNumber(request, 0, 4, addr + (long) done * units);
			for (int i = 0; i < n; i++) {
				BigInteger value = values[done + i].and(mask);
				for (int b = 0; b < elemBytes; b++) {
					// Big-endian targets get the most significant byte first: 0x1234 in 2 bytes
					// goes out as 0x34 0x12 on a little-endian target and as 0x12 0x34 on a
					// big-endian one.
					int shift = 8 * (processorInfo.isLittleEndian() ? b : elemBytes - 1 - b);
					request[4 + i * elemBytes + b] = (short) value.shiftRight(shift).intValue();
					// intValue can carry bits above the lowest byte, so each entry is cut to 8
					// bits after the cast.
					request[4 + i * elemBytes + b] &= 0xFF;
				}
			}
			transceive(SV_PUT_RAM, request);
		}
	}

	/**
	 * Writes value little-endian into the given number of entries; bytes above that count are
	 * dropped.
	 */
	private static void putNumber(short[] buffer, int offset, int bytes, long value) {
		for (int i = 0; i < bytes; i++) {
			buffer[offset + i] = (short) ((value >> (8 * i)) & 0xFF);
		}
	}

	/**
	 * Builds an unsigned number. For little endian it reads from the last entry back, so the most
	 * significant byte is shifted in first.
	 */
	private static BigInteger toNumber(short[] buffer, int offset, int bytes, boolean isLittleEndian) {
		BigInteger value = BigInteger.ZERO;
		for (int i = 0; i < bytes; i++) {
			int b = buffer[offset + (isLittleEndian ? bytes - 1 - i : i)];
			value = value.shiftLeft(8).or(BigInteger.valueOf(b));
		}
		return value;
	}

	// *** Flash **********************************************************************************

	/**
	 * Erases the application sectors the hex file needs, programs its blocks and lets the target start the new
	 * application. The target refuses while it runs with power on.
	 */
	public void flashApplication(HexFile hexFile) throws Exception {
		// Block keys, start and end are in flash units of unitBytes bytes each.
		ProcessorInfo info = processorInfo;
		int unitBytes = info.getFlashDataWidth() / 8;
		TreeMap<BigInteger, short[]> blocks = hexFile.getDataBlocks(unitBytes);
		if (blocks.isEmpty()) {
			throw new Exception("No data in hex file");
		}
		FlashArea area = info.getAppFlashArea();
		long start = info.getAppFlashStart();
		long first = blocks.firstKey().longValue();
		// End is one past the last unit of the last block: last key 0x1000 with 8 bytes and
		// unitBytes 2 gives 0x1004.
		long end = blocks.lastKey().longValue() + blocks.lastEntry().getValue().length / unitBytes;
		// The whole image must lie inside the application area before anything is erased.
		if (first < start || end > start + area.getSize()) {
			throw new Exception(String.format("Application 0x%X..0x%X outside of the application flash 0x%X..0x%X",
					first, end, start, start + area.getSize()));
		}
		// The area returns the sectors to erase for the used length as a hex string. Its bytes are
		// sent least significant first, and a zero mask sends no bytes.
		BigInteger sectorMask = new BigInteger(area.getSectorMask(end - start), 16);
		short[] maskBytes = new short[(sectorMask.bitLength() + 7) / 8];
		for (int i = 0; i < maskBytes.length; i++) {
			maskBytes[i] = (short) (sectorMask.shiftRight(8 * i).intValue() & 0xFF);
		}
		logger.debug("Erasing sector mask {}", sectorMask.toString(16));
		transceive(SV_FLASH_ERASE, maskBytes);

		int align = info.getAlignFlashWrite();
		// Padding is 0xFF when getFlashEraseState is true, otherwise 0x00.
		short fill = (short) (info.getFlashEraseState() ? 0xFF : 0x00);
		// A chunk is the frame's data capacity in units, rounded down to a multiple of align but
		// at least one align. For example, 248 bytes with 2-byte units and align 8 gives 124,
		// which rounds down to 120.
		int chunkUnits = Math.max(align, (getMaxChunk() / unitBytes) / align * align);
		for (Map.Entry<BigInteger, short[]> block : blocks.entrySet()) {
			long addr = block.getKey().longValue();
			// Each block starts at the aligned address below it, with lead fill bytes before its
			// data, and its length rounds up to a multiple of align. For example, addr 0x1003,
			// align 4, unitBytes 2 and 10 data bytes give 0x1000, lead 6 and 8 units.
			long alignedAddr = addr / align * align;
			int lead = (int) (addr - alignedAddr) * unitBytes;
			int units = (lead + block.getValue().length + unitBytes - 1) / unitBytes;
			units = (units + align - 1) / align * align;
			short[] data = new short[units * unitBytes];
			java.util.Arrays.fill(data, fill);
			System.arraycopy(block.getValue(), 0, data, lead, block.getValue().length);
			for (int done = 0; done < units; done += chunkUnits) {
				int n = Math.min(chunkUnits, units - done);
				short[] request = new short[4 + n * unitBytes];
				// The address advances in units, because done counts units.
				putNumber(request, 0, 4, alignedAddr + done);
				System.arraycopy(data, done * unitBytes, request, 4, n * unitBytes);
				transceive(SV_FLASH_PROGRAM, request);
			}
		}
		// Afterwards the device info is read again, which also refreshes processorInfo.
		transceive(SV_FLASH_FINISH, new short[0]);
		getDeviceInfo();
	}

	// *** Frames *********************************************************************************

	/**
	 * Sends one request and returns the data of its reply.
	 */
	protected synchronized short[] transceive(int serviceId, short[] data) throws Exception {
		// The method is synchronized, so one request and its reply never interleave with another
		// thread's on this protocol. len covers service id and data: at most 255 for V5 and 65535
		// for V6.
		int len = data.length + 1;
		if (len >= (1 << (8 * getLengthBytes()))) {
			throw new IOException("Request too long for LNet V" + getVersion() + ": " + len + " bytes");
		}
		int[] frame = new int[3 + getLengthBytes() + len];
		int pos = 0;
		frame[pos++] = getStartByte();
		frame[pos++] = node;
		// The length is sent low byte first.
		for (int i = 0; i < getLengthBytes(); i++) {
			frame[pos++] = (len >> (8 * i)) & 0xFF;
		}
		frame[pos++] = serviceId;
		for (short value : data) {
			// Only the low 8 bits of each data value go out.
			frame[pos++] = value & 0xFF;
		}
		// The checksum is the byte sum, modulo 256, of every frame entry before it.
		frame[pos] = checksum(frame, pos);
		hwInterface.fwrite(frame);

		// The header is start byte, node and length field, and the first two must match this
		// protocol.
		int[] header = hwInterface.fread(2 + getLengthBytes());
		if (header[0] != getStartByte() || header[1] != node) {
			throw new IOException(String.format("Frame error: start 0x%02X node %d", header[0], header[1]));
		}
		int replyLen = 0;
		for (int i = 0; i < getLengthBytes(); i++) {
			replyLen |= header[2 + i] << (8 * i);
		}
		// The length covers at least the service id and status, so a value below 2 is a malformed
		// frame.
		if (replyLen < 2) {
			throw new IOException("Frame error: length " + replyLen);
		}
		// The body is replyLen bytes plus the checksum byte.
		int[] body = hwInterface.fread(replyLen + 1);
		// The checksum covers header and body without the checksum byte. Each part is already
		// reduced modulo 256, so the sum is reduced once more.
		int sum = checksum(header, header.length) + checksum(body, replyLen);
		if ((sum & 0xFF) != body[replyLen]) {
			throw new IOException("Checksum error");
		}
		if (body[0] != serviceId) {
			throw new Exception(String.format("Service Identifier error: sent 0x%02X, received 0x%02X", serviceId,
					body[0]));
		}
		// Status codes beyond ERRORS are shown as unknown error.
		if (body[1] != 0) {
			throw new Exception(String.format("Target error 0x%02X (%s) on service 0x%02X", body[1],
					body[1] < ERRORS.length ? ERRORS[body[1]] : "unknown error", serviceId));
		}
		// The data after service id and status is the reply, and it may be empty.
		short[] reply = new short[replyLen - 2];
		for (int i = 0; i < reply.length; i++) {
			reply[i] = (short) body[2 + i];
		}
		return reply;
	}

	private static int checksum(int[] bytes, int count) {
		int sum = 0;
		for (int i = 0; i < count; i++) {
			sum += bytes[i];
		}
		return sum & 0xFF;
	}

	@Override
	public String toString() {
		return getType() + " V" + getVersion() + ", node " + node + ", " + hwInterface;
	}
}
