/*
 * Exercises the LNet Protocol against a TargetBoard that each test starts on free loopback ports,
 * with a fixed model id and a map file in the temporary folder. Protocols are built as the
 * Communicator builds them: Protocol XML with the hardware interface inside is written and read
 * back through Protocol.readXml. open then connects over TCP and keeps the result in the shared
 * protocol field, which stopTarget closes while its device info is non-null. The tests cover
 * versions, device info, DSP state, RAM of each width and long blocks, parameter storage, stale
 * replies, flashing hex files and map file symbols.
 */
package at.lcm.x2c.communication.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import at.lcm.communication.hardware.HwInterface;
import at.lcm.communication.hardware.TCPIP;
import at.lcm.x2c.target.TargetBoard;
import at.lcm.x2c.utils.Address;
import at.lcm.x2c.utils.ControllerDataType;
import at.lcm.x2c.utils.HexFile;
import at.lcm.x2c.utils.IntelHexFile;
import at.lcm.x2c.utils.MapFileData;
import at.lcm.x2c.utils.MotorolaHexFile;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigInteger;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * LNet jobs against the stand-in target board, started in the test on free loopback ports.
 */
public class LNetProtocolTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private TargetBoard board;
	private Protocol protocol;

	@Before
	public void startTarget() throws Exception {
		// -modelId sets the value that readsModelIdentifier expects back, and port 0 lets the
		// system pick free ports, read later with getPort.
		board = new TargetBoard("-port", "0", "-canPort", "0", "-modelId", "0x2A5F17",
				"-map", tmp.newFile("target.map").getPath());
		board.start();
	}

	@After
	public void stopTarget() throws Exception {
		// fclose is skipped when device info is null, which the first test shows to be the state
		// after fclose.
		if (protocol != null && protocol.getDeviceInfoData() != null) {
			protocol.fclose();
		}
		board.close();
	}

	/** Builds the stack the way the Communicator does: from its XML. */
	static Protocol readProtocol(int version, HwInterface hw) throws Exception {
		// The document holds one Protocol element with type, version and node attributes, and
		// hw.obj2xml writes the interface inside it; LNetPcanTest reuses this with a PCAN
		// interface.
		StringWriter xml = new StringWriter();
		XMLStreamWriter writer = XMLOutputFactory.newInstance().createXMLStreamWriter(xml);
		writer.writeStartDocument();
		writer.writeStartElement("Protocol");
		writer.writeAttribute("type", "LNet");
		writer.writeAttribute("version", Integer.toString(version));
		writer.writeAttribute("node", "1");
		hw.obj2xml(writer);
		writer.writeEndElement();
		writer.writeEndDocument();
		XMLStreamReader reader = XMLInputFactory.newInstance().createXMLStreamReader(new StringReader(xml.toString()));
		// One next() moves from the document start to the Protocol start element, which is where
		// readXml is handed it.
		reader.next();
		return Protocol.readXml(reader);
	}

	private Protocol open(int version) throws Exception {
		// The field is assigned before fopen, so stopTarget can close the connection this test
		// opened.
		protocol = readProtocol(version, new TCPIP("localhost", board.getPort()));
		protocol.fopen();
		return protocol;
	}

	@Test
	public void opensAndClosesOverTcpWithEachVersion() throws Exception {
		for (int version : new int[] { 5, 6 }) {
			Protocol p = open(version);
			assertEquals(version, p.getVersion());
			assertNotNull(p.getDeviceInfoData());
			p.fclose();
			// Each pass opens a fresh protocol. Null device info after fclose is the condition
			// that stopTarget relies on.
			assertNull(p.getDeviceInfoData());
		}
	}

	@Test
	public void readsDeviceInfo() throws Exception {
		DeviceInfo info = open(6).getDeviceInfo();
		assertEquals(6, info.getBootloaderVersion());
		assertEquals(0x00FE, info.getApplicationVersion());
		assertEquals(DspState.IDLE, info.getDspState());
		assertNotNull(info.getApplicationCalendar());
		assertEquals("STM32F407", protocol.getProcessorInfoData().getType());
	}

	@Test
	public void readsAndSetsDspState() throws Exception {
		open(5).putDspState(DspState.RUN_POWERON);
		assertEquals(DspState.RUN_POWERON, protocol.getDspState());
		protocol.putDspState(DspState.IDLE);
		assertEquals(DspState.IDLE, protocol.getDspState());
	}

	@Test
	public void readsAndWritesRamOfEachWidth() throws Exception {
		// The writes lie back to back: 2 bytes at offset 0x20, 2 at 0x22, 4 at 0x24, 8 at 0x28 and
		// the pointer at 0x30. None overlaps another, so each read-back checks only its own write.
		open(6).putRAMBlock8Bit(0x20000020L, new short[] { 0x12, 0xFE });
		protocol.putRAMBlock16Bit(0x20000022L, 0xBEEF);
		protocol.putRAMBlock32Bit(0x20000024L, 0xDEADBEEFL);
		protocol.putRAMBlock64Bit(0x20000028L, new BigInteger("FEDCBA9876543210", 16));
		protocol.putRAMBlockPtr(0x20000030L, 0x20000040L);
		assertArrayEquals(new short[] { 0x12, 0xFE }, protocol.getRAMBlock8Bit(0x20000020L, 2));
		assertEquals(0xBEEF, protocol.getRAMBlock16Bit(0x20000022L));
		assertEquals(0xDEADBEEFL, protocol.getRAMBlock32Bit(0x20000024L));
		assertEquals(new BigInteger("FEDCBA9876543210", 16), protocol.getRAMBlock64Bit(0x20000028L));
		assertEquals(0x20000040L, protocol.getRAMBlockPtr(0x20000030L));
		// little endian: the low byte of the 16-bit value comes first
		assertEquals(0xEF, protocol.getRAMBlock8Bit(0x20000022L));
	}

	@Test
	public void splitsRamTransfersLargerThanAV5Frame() throws Exception {
		// The values are i·211, for example 0, 211, 422. The largest, 299·211 = 63089, still fits
		// in an unsigned 16 bits, and the 600 bytes go in one call at version 5.
		int[] values = new int[300];
		for (int i = 0; i < values.length; i++) {
			values[i] = i * 211;
		}
		open(5).putRAMBlock16Bit(0x20000100L, values);
		assertArrayEquals(values, protocol.getRAMBlock16Bit(0x20000100L, values.length));
	}

	@Test
	public void savesAndLoadsParameterDataById() throws Exception {
		// Parameter and mask parameter data under the same id 3 are kept apart. Id 4 was never
		// saved, so loading it must fail with "unknown id".
		open(6).saveParameter(3, new short[] { 1, 2, 255 });
		protocol.saveMaskParameter(3, new short[] { 9 });
		assertArrayEquals(new short[] { 1, 2, 255 }, protocol.loadParameter(3));
		assertArrayEquals(new short[] { 9 }, protocol.loadMaskParameter(3));
		try {
			protocol.loadParameter(4);
			fail("unknown id loaded");
		} catch (Exception e) {
			assertTrue(e.getMessage(), e.getMessage().contains("unknown id"));
		}
	}

	@Test
	public void readsModelIdentifier() throws Exception {
		assertEquals(Long.valueOf(0x2A5F17), open(6).getModelIdentifier());
	}

	/** Writes the protocol as the Communicator saves it and reads it back. */
	private static Protocol writeAndReadBack(Protocol written) throws Exception {
		StringWriter xml = new StringWriter();
		XMLStreamWriter writer = XMLOutputFactory.newInstance().createXMLStreamWriter(xml);
		writer.writeStartDocument();
		written.writeXml(writer);
		writer.writeEndDocument();
		XMLStreamReader reader = XMLInputFactory.newInstance().createXMLStreamReader(new StringReader(xml.toString()));
		reader.next();
		return Protocol.readXml(reader);
	}

	@Test
	public void writesProtocolToXmlAndReadsItBack() throws Exception {
		// The round trip through writeXml and readXml must keep the version and the TCP port, as
		// the working fopen afterwards shows; the field holds the result so stopTarget closes it.
		protocol = writeAndReadBack(readProtocol(5, new TCPIP("localhost", board.getPort())));
		assertEquals(5, protocol.getVersion());
		assertEquals(board.getPort(), ((TCPIP) protocol.getHwInterface()).getPort());
		protocol.fopen();
		assertEquals(DspState.IDLE, protocol.getDspState());
	}

	@Test
	public void readsBackASerialInterfaceWithoutPort() throws Exception {
		// A Serial interface built without arguments has no port name, and the round trip must
		// still read it back with the baud rate 115200.
		at.lcm.communication.hardware.Serial serial = (at.lcm.communication.hardware.Serial) writeAndReadBack(
				readProtocol(6, new at.lcm.communication.hardware.Serial())).getHwInterface();
		assertEquals("", serial.getPortName());
		assertEquals(115200, serial.getBaudRate());
	}

	@Test
	public void staleReplyGivesServiceIdentifierError() throws Exception {
		open(6);
		// a request whose reply is never read: the next service receives it
		int[] getDspState = { 0x56, 1, 1, 0, 0x02, (0x56 + 1 + 1 + 0x02) & 0xFF };
		// The frame is written straight through the hardware interface. Its last byte is the low
		// byte of the sum of the five before it: 0x56 + 1 + 1 + 0 + 0x02 = 0x5A.
		protocol.getHwInterface().fwrite(getDspState);
		try {
			// The unread reply reaches this call first, so it must be rejected by its service
			// identifier.
			protocol.getModelIdentifier();
			fail("stale reply accepted");
		} catch (Exception e) {
			assertTrue(e.getMessage(), e.getMessage().contains("Service Identifier error"));
		}
	}

	private static short[] pattern(int length, int seed) {
		short[] data = new short[length];
		for (int i = 0; i < length; i++) {
			// The mask keeps each value in 0..255, matching what the 8-bit RAM reads return; seed
			// 1 gives 1, 8, 15, and so on.
			data[i] = (short) ((i * 7 + seed) & 0xFF);
		}
		return data;
	}

	/** Makes the file with one hex class, loads it with another instance as the Communicator does. */
	private HexFile makeHexFile(HexFile writer, HexFile reader, String name, long address, short[] data)
			throws Exception {
		// Splits the data into records of at most 32 bytes at address + pos. For example, 0x300
		// bytes give 24 records, and Math.min shortens a final partial record.
		for (int pos = 0; pos < data.length; pos += 32) {
			short[] record = java.util.Arrays.copyOfRange(data, pos, Math.min(data.length, pos + 32));
			writer.addDataRecord(BigInteger.valueOf(address + pos), record);
		}
		File file = tmp.newFile(name);
		// Separate writer and reader instances ensure that the load sees only what save put in the
		// file.
		writer.save(file);
		reader.load(file);
		return reader;
	}

	@Test
	public void flashesIntelAndMotorolaHexFilesButNotWhileRunningWithPowerOn() throws Exception {
		open(6);
		short[] intel = pattern(0x300, 1);
		protocol.flashApplication(makeHexFile(new IntelHexFile(), new IntelHexFile(1), "app.hex", 0x08008000L, intel));
		assertArrayEquals(intel, protocol.getRAMBlock8Bit(0x08008000L, intel.length));
		assertEquals(DspState.IDLE, protocol.getDeviceInfoData().getDspState());

		short[] motorola = pattern(0x1000, 5);
		HexFile mot = makeHexFile(new MotorolaHexFile(), new MotorolaHexFile(), "app.mot", 0x0800F800L, motorola);
		// In RUN_POWERON the flash must be refused, and the read after the failure shows the Intel
		// image untouched.
		protocol.putDspState(DspState.RUN_POWERON);
		try {
			protocol.flashApplication(mot);
			fail("flashed while running with power on");
		} catch (Exception e) {
			assertTrue(e.getMessage(), e.getMessage().contains("not allowed in the current DSP state"));
		}
		assertArrayEquals(intel, protocol.getRAMBlock8Bit(0x08008000L, intel.length));
		protocol.putDspState(DspState.IDLE);
		protocol.flashApplication(mot);
		assertArrayEquals(motorola, protocol.getRAMBlock8Bit(0x0800F800L, motorola.length));
		// the first application was erased with its sector
		assertEquals(0xFF, protocol.getRAMBlock8Bit(0x08008000L));
	}

	@Test
	public void refusesApplicationOutsideTheApplicationFlash() throws Exception {
		open(6);
		// These 16 bytes start below the application flash, so flashApplication must refuse them,
		// naming the application flash in its message.
		HexFile bootloaderArea = makeHexFile(new IntelHexFile(), new IntelHexFile(1), "boot.hex", 0x08000000L,
				pattern(16, 0));
		try {
			protocol.flashApplication(bootloaderArea);
			fail("bootloader area flashed");
		} catch (Exception e) {
			assertTrue(e.getMessage(), e.getMessage().contains("outside of the application flash"));
		}
	}

	@Test
	public void looksUpSymbolsInTheMapFile() throws Exception {
		open(6);
		String map = board.getMapFile().getPath();
		MapFileData symbols = protocol.getProcessorInfoData().getMapFileContent(map);
		long counter = symbols.getSymbolAddress("TaskCounter").longValue();
		// CPU_Scale must read 32768. Element 3 of an INT32 array lies 3 × 4 = 12 bytes past the
		// array's start, and the expected address assumes this.
		assertEquals(32768, protocol.getRAMBlock16Bit(symbols.getSymbolAddress("CPU_Scale").longValue()));
		assertEquals(0x2000004CL, new Address(protocol, map)
				.getGlobalArrayMemberAddr("TestArray", ControllerDataType.INT32, 3).longValue());

		// the application task counts while the target runs
		protocol.putDspState(DspState.RUN_POWEROFF);
		// The counter is read as 32 bits and must have grown after a 50 ms wait in RUN_POWEROFF.
		long first = protocol.getRAMBlock32Bit(counter);
		Thread.sleep(50);
		assertTrue(protocol.getRAMBlock32Bit(counter) > first);
	}
}
