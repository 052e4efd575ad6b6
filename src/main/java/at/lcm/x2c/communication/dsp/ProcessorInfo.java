/*
 * Describes a target processor so the tools can place variables in its memory and program its
 * flash. getProcessorInfo maps a device-info id to a configured subclass instance and sets its
 * type name. The address helpers use dataWidth and the per-width alignments: checkNextAddress
 * rounds an address up to the alignment of a width, and getNextBaseAddress advances it by whole
 * address units. A value is placed by aligning first and then advancing past it. Map file parsing
 * is left to the subclasses.
 */
package at.lcm.x2c.communication.dsp;

import at.lcm.x2c.utils.ControllerDataType;
import at.lcm.x2c.utils.MapFileData;

import java.io.IOException;
import java.io.Serializable;

/**
 * Memory layout, flash geometry and map file format of a target processor. Addresses count address units of
 * dataWidth bits; the alignments are given in address units.
 */
public abstract class ProcessorInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * getVendor indexes this array with vendorId, and ids past its end give "Unknown".
	 */
	private static final String[] VENDOR_NAMES = { "Generic", "Texas Instruments", "Microchip", "STMicroelectronics",
			"Freescale", "Renesas" };

	protected boolean isGeneric;

	private String type;
	private short vendorId;
	private short familyId;
	private short addrWidth;
	/**
	 * Bits per address unit. getAddressUnits divides by it, so a layout must be set before
	 * addresses are computed.
	 */
	private short dataWidth;
	/**
	 * Alignments in address units; getAlignment picks one by bit width and falls back to alignPtr.
	 */
	private short align8;
	private short align16;
	private short align32;
	private short align64;
	private short alignPtr;
	private short sizeOfPtr;
	private long appFlashStart;
	private boolean isLittleEndian;
	private FlashArea appFlashArea;
	private boolean flashEraseState;
	/**
	 * Flash write granularity; it stays 1 unless the constructor with alignFlashWrite sets it.
	 */
	private int alignFlashWrite = 1;

	ProcessorInfo() {
	}

	public ProcessorInfo(int coreIdentifier, short addrWidth, short dataWidth, short align8, short align16,
			short align32, short align64, short alignPtr, short sizeOfPtr, boolean isLittleEndian) {
		setLayout(addrWidth, dataWidth, align8, align16, align32, align64, alignPtr, sizeOfPtr, isLittleEndian);
	}

	public ProcessorInfo(short vendorId, short familyId, short typeId, short addrWidth, short dataWidth, short align8,
			short align16, short align32, short align64, short alignPtr, short sizeOfPtr, int eraseSectors,
			long appFlashStart, int totFlashSectors, long addrTableStructPtr, boolean isLittleEndian,
			FlashArea appFlashArea, boolean flashEraseState) {
		this.vendorId = vendorId;
		this.familyId = familyId;
		// Both long constructors share setLayout with the short one, so the address fields are
		// filled the same way.
		setLayout(addrWidth, dataWidth, align8, align16, align32, align64, alignPtr, sizeOfPtr, isLittleEndian);
		this.appFlashStart = appFlashStart;
		this.appFlashArea = appFlashArea;
		this.flashEraseState = flashEraseState;
	}

	public ProcessorInfo(short vendorId, short familyId, short typeId, short addrWidth, short dataWidth, short align8,
			short align16, short align32, short align64, short alignPtr, short sizeOfPtr, int eraseSectors,
			long appFlashStart, int totFlashSectors, long addrTableStructPtr, boolean isLittleEndian,
			FlashArea appFlashArea, boolean flashEraseState, int alignFlashWrite) {
		this(vendorId, familyId, typeId, addrWidth, dataWidth, align8, align16, align32, align64, alignPtr, sizeOfPtr,
				eraseSectors, appFlashStart, totFlashSectors, addrTableStructPtr, isLittleEndian, appFlashArea,
				flashEraseState);
		this.alignFlashWrite = alignFlashWrite;
	}

	private void setLayout(short addrWidth, short dataWidth, short align8, short align16, short align32,
			short align64, short alignPtr, short sizeOfPtr, boolean isLittleEndian) {
		this.addrWidth = addrWidth;
		this.dataWidth = dataWidth;
		this.align8 = align8;
		this.align16 = align16;
		this.align32 = align32;
		this.align64 = align64;
		this.alignPtr = alignPtr;
		this.sizeOfPtr = sizeOfPtr;
		this.isLittleEndian = isLittleEndian;
	}

	public abstract void convertMap2Xml(String mapFile) throws Exception;

	public abstract MapFileData getMapFileContent(String mapFile) throws IOException;

	/**
	 * Processor known by its device-info id: vendor in bits 15..12, family/series in bits 11..8, type in bits 7..0.
	 * Vendor 0 are generic cores (no flash download, no map file).
	 */
	public static ProcessorInfo getProcessorInfo(int processorId) throws Exception {
		ProcessorInfo info;
		FlashArea flash;
		// Cases with flash first build a FlashArea of the application flash segments and then the
		// vendor subclass. The two generic ids 0x0001 and 0x0002 get no flash area. By the bit
		// layout above, 0x3101 is vendor 3, family 1, type 0x01.
		switch (processorId) {
		case 0x0001:
			info = new GenericType(1, (short) 32, (short) 8, (short) 1, (short) 2, (short) 4, (short) 8, (short) 4,
					(short) 32, true);
			// The type name is set only here, after construction, so an instance made any other
			// way makes getType throw.
			info.type = "Generic 32 bit";
			break;
		case 0x0002:
			info = new GenericMicrochip(2, (short) 16, (short) 8, (short) 1, (short) 2, (short) 2, (short) 2,
					(short) 2, (short) 16, true);
			info.type = "Generic dsPIC";
			break;
		case 0x1401:
			flash = new FlashArea(7, false);
			flash.addSegment(0x8000, 8);
			info = new TexasInstruments((short) 4, (short) 1, (short) 32, (short) 16, (short) 1, (short) 1,
					(short) 2, (short) 2, (short) 2, (short) 32, 8, 0x300000L, 8, 0L, true, flash, true);
			info.type = "TMS320F28335";
			break;
		case 0x1701:
			flash = new FlashArea(16, true);
			flash.addSegment(0x400, 240);
			info = new TexasInstruments((short) 7, (short) 1, (short) 32, (short) 8, (short) 1, (short) 2,
					(short) 4, (short) 8, (short) 4, (short) 32, 240, 0x4000L, 256, 0L, true, flash, true, 4);
			info.type = "TM4C123GH6PM";
			break;
		case 0x2101:
			flash = new FlashArea(4, true);
			flash.addSegment(0x400, 84);
			info = new Microchip((short) 1, (short) 1, (short) 16, (short) 8, (short) 1, (short) 2, (short) 2,
					(short) 2, (short) 2, (short) 16, 84, 0x1000L, 88, 0L, true, flash, true);
			info.type = "dsPIC33FJ128MC802";
			break;
		case 0x3101:
			flash = new FlashArea(2, true);
			flash.addSegment(0x4000, 2);
			flash.addSegment(0x10000, 1);
			flash.addSegment(0x20000, 7);
			info = new STMicroelectronics((short) 1, (short) 1, (short) 32, (short) 8, (short) 1, (short) 2,
					(short) 4, (short) 8, (short) 4, (short) 32, 10, 0x08008000L, 12, 0L, true, flash, true);
			info.type = "STM32F407";
			break;
		case 0x4101:
			flash = new FlashArea(2, true);
			flash.addSegment(0x8000, 2);
			flash.addSegment(0x10000, 6);
			info = new Freescale((short) 1, (short) 1, (short) 32, (short) 8, (short) 1, (short) 2, (short) 4,
					(short) 8, (short) 4, (short) 32, 8, 0x10000L, 10, 0L, false, flash, true, 8);
			info.type = "MPC5604P";
			break;
		case 0x5101:
			flash = new FlashArea(0, true);
			flash.addSegment(0x4000, 16);
			info = new Renesas((short) 1, (short) 1, (short) 32, (short) 8, (short) 1, (short) 2, (short) 4,
					(short) 4, (short) 4, (short) 32, 16, 0xFFFC0000L, 16, 0L, true, flash, true);
			info.type = "RX62T";
			break;
		default:
			// The id is shown in hex, so 0x9999 gives "Unknown processor id 0x9999".
			throw new Exception("Unknown processor id 0x" + Integer.toHexString(processorId));
		}
		return info;
	}

	private int getAddressUnits(short bitWidth) {
		// Rounds the bits up to whole address units, at least 1: with dataWidth 16, 8 bits gives
		// 1, 32 gives 2 and 64 gives 4; with dataWidth 8, 32 bits gives 4.
		return Math.max(1, (bitWidth + dataWidth - 1) / dataWidth);
	}

	private short getAlignment(short bitWidth) {
		switch (bitWidth) {
		case 8:
			return align8;
		case 16:
			return align16;
		case 32:
			return align32;
		case 64:
			return align64;
		default:
			// Any width other than 8, 16, 32 or 64 takes the pointer alignment.
			return alignPtr;
		}
	}

	/**
	 * Address after n elements of the given width starting at addr.
	 */
	public long getNextBaseAddress(long addr, short bitWidth, long n) {
		// Example with dataWidth 16: three 32-bit values from 0x100 give 0x100 + 3 * 2 = 0x106.
		return addr + n * getAddressUnits(bitWidth);
	}

	public long getNextBaseAddress(long addr, ControllerDataType type, long n) {
		return getNextBaseAddress(addr, type.getBitWidth(), n);
	}

	/**
	 * First address at or after addr that is aligned for the given width.
	 */
	public long checkNextAddress(long addr, short bitWidth) {
		// An alignment of 0 is raised to 1, which returns the address unchanged.
		long align = Math.max(1, getAlignment(bitWidth));
		// Integer round-up to a multiple: addr 5 with align 4 gives (5 + 3) / 4 * 4 = 8, and addr
		// 8 stays 8.
		return (addr + align - 1) / align * align;
	}

	public long checkNextAddress(long addr, ControllerDataType type) {
		return checkNextAddress(addr, type.getBitWidth());
	}

	public short getAddressWidth() {
		return addrWidth;
	}

	/** Bits per address unit. */
	public short getDataWidth() {
		return dataWidth;
	}

	/** Bits per address unit, the smallest memory access. */
	public short getAddressAlign() {
		return dataWidth;
	}

	/** Bits per address unit of the flash as the hex files address it. */
	public int getFlashDataWidth() {
		return dataWidth;
	}

	public short getSizeOfPtr() {
		return sizeOfPtr;
	}

	public boolean isLittleEndian() {
		return isLittleEndian;
	}

	public boolean isGeneric() {
		return isGeneric;
	}

	public String getVendor() {
		// Looks up vendorId, which comes from the constructor argument, not from the processor id.
		return vendorId < VENDOR_NAMES.length ? VENDOR_NAMES[vendorId] : "Unknown";
	}

	public short getSeriesId() {
		return familyId;
	}

	public String getType() throws Exception {
		if (type == null) {
			throw new Exception("Unknown processor type");
		}
		return type;
	}

	public long getAppFlashStart() {
		return appFlashStart;
	}

	public FlashArea getAppFlashArea() {
		return appFlashArea;
	}

	public boolean getFlashEraseState() {
		return flashEraseState;
	}

	public int getAlignFlashWrite() {
		return alignFlashWrite;
	}
}
