/*
 * Checks LNet protocol versions 5 and 6 over a real serial link: socat joins two pseudo-terminals
 * in the temporary folder, the host end carries the Serial interface and the board end carries the
 * TargetBoard that startWhenReady launches. For each version the protocol is opened, DSP state
 * INIT is written and read back, and the protocol is closed. The serial-port system property is
 * saved first and restored or cleared in finally. Try-with-resources closes the target before
 * finally kills socat.
 */
package at.lcm.x2c.communication.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import at.lcm.communication.hardware.Serial;
import at.lcm.communication.hardware.USB;
import at.lcm.x2c.target.TargetBoard;

import java.io.File;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * LNet over nrjavaserial to the stand-in target through a pseudo-terminal pair made by socat.
 */
public class LNetSerialTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void opensAndClosesOverSerialWithEachVersion() throws Exception {
		File host = new File(tmp.getRoot(), "ttyUSBHost");
		File board = new File(tmp.getRoot(), "ttyTarget");
		Process socat;
		try {
			socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + host, "pty,raw,echo=0,link=" + board)
					.start();
		} catch (IOException e) {
			// A missing socat binary ends up here, so the assumption below skips the test instead
			// of failing it.
			socat = null;
		}
		assumeTrue("socat makes the pseudo-terminal pair", socat != null);
		// The value is taken before the override so finally can put back exactly what was there,
		// including its absence.
		String ports = System.getProperty("gnu.io.rxtx.SerialPorts");
		try (TargetBoard target = startWhenReady(host, board)) {
			// the driver lists only known device names unless told the port
			System.setProperty("gnu.io.rxtx.SerialPorts", host.getPath());
			for (int version : new int[] { 5, 6 }) {
				Protocol protocol = LNetProtocolTest.readProtocol(version, new Serial(115200, Serial.Databits.BITS_8,
						Serial.Parity.NONE, Serial.Stopbits.STOPBITS_1, host.getPath()));
				assertTrue(protocol.getHwInterface() instanceof Serial);
				protocol.fopen();
				protocol.putDspState(DspState.INIT);
				assertEquals(DspState.INIT, protocol.getDeviceInfo().getDspState());
				protocol.fclose();
			}
			// the USB link keeps a timeout that is set before it is opened
			USB usb = new USB();
			usb.setTimeOut(500);
			usb.fopen();
			assertEquals(500, usb.getTimeOut());
			usb.fclose();
		} finally {
			if (ports == null) {
				System.clearProperty("gnu.io.rxtx.SerialPorts");
			} else {
				System.setProperty("gnu.io.rxtx.SerialPorts", ports);
			}
			socat.destroy();
		}
	}

	private TargetBoard startWhenReady(File host, File board) throws Exception {
		// Waits at most 50 × 100 ms = 5 s for socat to create both links, then starts the target
		// whether or not they exist yet.
		for (int i = 0; i < 50 && !(host.exists() && board.exists()); i++) {
			Thread.sleep(100);
		}
		// newFile creates an empty target.map in the temporary folder.
		TargetBoard target = new TargetBoard("-port", "0", "-canPort", "0", "-serial", board.getPath(), "-map",
				tmp.newFile("target.map").getPath());
		target.start();
		return target;
	}
}
