/*
 * Checks LNet versions 5 and 6 over the PCAN interface against a TargetBoard. The one test method
 * runs twice. In the JUnit JVM it builds an empty shared library libPCANBasic.so with gcc and
 * starts a second JVM that has that folder as java.library.path and the CHILD property set. In the
 * second JVM the property routes it to connectOverCan, which does the traffic. The parent passes
 * only if the child exits with 0 and JUnit reports one passing test.
 */
package at.lcm.x2c.communication.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.junit.Assume.assumeTrue;

import at.lcm.communication.hardware.PCAN;
import at.lcm.x2c.target.TargetBoard;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * LNet over the PCAN stand-in to the stand-in target. PCAN loads the native library "PCANBasic", whose stand-in is
 * built here with gcc; java.library.path is fixed at JVM start, so the connection runs in a child JVM.
 */
public class LNetPcanTest {

	/**
	 * Marks the child JVM; only the property's presence is tested, not its value.
	 */
	private static final String CHILD = "lnet.pcan.child";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void opensAndClosesOverPcanWithEachVersion() throws Exception {
		if (System.getProperty(CHILD) != null) {
			connectOverCan();
			return;
		}
		File dir = tmp.newFolder("native");
		File source = new File(dir, "PCANBasic.c");
		Files.write(source.toPath(), "/* no code */\n".getBytes(StandardCharsets.UTF_8));
		// gcc stays null when the process cannot be started, and assumeTrue then skips the test
		// instead of failing it, as it also does for a non-zero exit.
		Process gcc;
		try {
			gcc = new ProcessBuilder("gcc", "-shared", "-fPIC", "-o", new File(dir, "libPCANBasic.so").getPath(),
					source.getPath()).inheritIO().start();
		} catch (java.io.IOException e) {
			gcc = null;
		}
		assumeTrue("gcc builds the native library stand-in", gcc != null && gcc.waitFor() == 0);

		// The child reuses the parent's java.home and class path and runs this class through
		// JUnitCore, so only the library path and the CHILD flag differ.
		Process child = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"-Djava.library.path=" + dir.getPath(), "-D" + CHILD + "=1", "-cp",
				System.getProperty("java.class.path"), "org.junit.runner.JUnitCore", getClass().getName())
				.redirectErrorStream(true).start();
		// The output is read before waitFor and serves as the message of both asserts.
		String output = new String(child.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(output, 0, child.waitFor());
		assertTrue(output, output.contains("OK (1 test)"));
	}

	private void connectOverCan() throws Exception {
		try (TargetBoard board = new TargetBoard("-port", "0", "-canPort", "0", "-map",
				tmp.newFile("target.map").getPath())) {
			board.start();
			// The board's CAN port, known only after start, is set before the PCAN instances below
			// are created.
			System.setProperty("peak.can.basic.port", Integer.toString(board.getCanPort()));
			for (int version : new int[] { 5, 6 }) {
				Protocol protocol = LNetProtocolTest.readProtocol(version, new PCAN());
				assertTrue(protocol.getHwInterface() instanceof PCAN);
				protocol.fopen();
				assertNotNull(protocol.getDeviceInfoData());
				assertEquals(DspState.IDLE, protocol.getDspState());
				short[] data = new short[40];
				for (int i = 0; i < data.length; i++) {
					// The 40 bytes follow i·3 + version, for example 5, 8, 11 for version 5, so a
					// write from the earlier pass cannot satisfy the later read.
					data[i] = (short) (i * 3 + version);
				}
				protocol.putRAMBlock8Bit(0x20000040L, data);
				assertArrayEquals(data, protocol.getRAMBlock8Bit(0x20000040L, data.length));
				protocol.fclose();
			}
		}
		try {
			// Try-with-resources has closed the board by now, so a fresh PCAN must fail to open
			// with PCAN_ERROR_ILLHW in the message.
			new PCAN().fopen();
			fail("opened without a reachable bus");
		} catch (IOException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("PCAN_ERROR_ILLHW"));
		}
	}
}
