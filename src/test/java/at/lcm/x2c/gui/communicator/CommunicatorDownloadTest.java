/*
 * Downloads the same 64 bytes to a target board started by the session, first as an Intel hex file
 * and then as Motorola S-records, both built here at APP_START. Between the two, downloading is
 * tried in RUN - Power on. Answering No or closing the Target State question leaves that state
 * unchanged, and only Yes lets the download complete.
 */
package at.lcm.x2c.gui.communicator;

import static at.lcm.x2c.gui.communicator.CommunicatorTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import at.lcm.x2c.communication.protocol.DspState;
import at.lcm.x2c.target.TargetBoard;

import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.swing.JDialog;
import javax.swing.JRadioButton;

import org.junit.Rule;
import org.junit.Test;

/**
 * Download settings (binary plus the MAP file of the same name) and Download application of an
 * Intel hex and a Motorola file into the stand-in target's flash; the download is refused while
 * the target runs with power on unless the user lets it go to IDLE.
 */
public class CommunicatorDownloadTest {

	private static final long APP_START = 0x08008000L;

	@Rule
	public CommunicatorTestSupport session = new CommunicatorTestSupport();

	private Communicator comm;

	/**
	 * Two upper-case hex digits per value; masking with 0xFF prints a negative byte in two's
	 * complement, so -7 becomes F9.
	 */
	private static String hex(int... bytes) {
		StringBuilder sb = new StringBuilder();
		for (int b : bytes) {
			sb.append(String.format("%02X", b & 0xFF));
		}
		return sb.toString();
	}

	/**
	 * Writes an extended linear address record holding the upper address bits (0x0800), one
	 * 16-byte data record per chunk at the lower 16 bits, and the end-of-file record. data.length
	 * must be a multiple of 16, or the last chunk reads past the array.
	 */
	private static File intelHex(File file, byte[] data) throws Exception {
		StringBuilder sb = new StringBuilder();
		int upper = (int) (APP_START >> 16);
		int[] ela = {2, 0, 0, 4, upper >> 8, upper & 0xFF};
		sb.append(':').append(hex(ela)).append(hex(checksum(ela))).append('\n');
		for (int off = 0; off < data.length; off += 16) {
			int addr = (int) (APP_START & 0xFFFF) + off;
			int[] rec = new int[4 + 16];
			rec[0] = 16;
			rec[1] = addr >> 8;
			rec[2] = addr & 0xFF;
			rec[3] = 0;
			for (int i = 0; i < 16; i++) {
				rec[4 + i] = data[off + i];
			}
			sb.append(':').append(hex(rec)).append(hex(checksum(rec))).append('\n');
		}
		sb.append(":00000001FF\n");
		Files.write(file.toPath(), sb.toString().getBytes());
		return file;
	}

	/**
	 * Two's complement of the byte sum: for the record {2, 0, 0, 4, 0x08, 0x00} the sum is 14,
	 * giving 0xF2.
	 */
	private static int checksum(int[] rec) {
		int sum = 0;
		for (int b : rec) {
			sum += b & 0xFF;
		}
		return (-sum) & 0xFF;
	}

	/**
	 * Each S3 record has count 21 (4 address bytes, 16 data bytes, checksum), the address most
	 * significant byte first, and the ones' complement of the sum's low byte as checksum; negative
	 * data bytes leave that low byte unchanged.
	 */
	private static File motorola(File file, byte[] data) throws Exception {
		StringBuilder sb = new StringBuilder("S00600004844521B\n");
		for (int off = 0; off < data.length; off += 16) {
			long addr = APP_START + off;
			int[] rec = new int[1 + 4 + 16];
			rec[0] = 4 + 16 + 1;
			for (int i = 0; i < 4; i++) {
				rec[1 + i] = (int) (addr >> (24 - 8 * i)) & 0xFF;
			}
			for (int i = 0; i < 16; i++) {
				rec[5 + i] = data[off + i];
			}
			int sum = 0;
			for (int b : rec) {
				sum += b;
			}
			sb.append("S3").append(hex(rec)).append(hex(~sum & 0xFF)).append('\n');
		}
		sb.append("S7050800800072\n");
		Files.write(file.toPath(), sb.toString().getBytes());
		return file;
	}

	private void selectBinary(File binary) throws Exception {
		clickLater(button(comm.getContentPane(), "Download settings"));
		JDialog dlg = dialog("Download settings");
		clickLater(button(dlg, "Select application binary"));
		choose(binary);
		idle();
		click(button(dlg, "OK"));
		idle();
	}

	/** Downloads and returns the log lines it wrote. */
	private String download() throws Exception {
		int start = log(comm).length();
		click(button(comm.getContentPane(), "Download application to target"));
		waitFor(() -> {
			try {
				return log(comm).substring(start).contains("Application Update complete");
			} catch (Exception e) {
				return false;
			}
		}, 30000, "download");
		return log(comm).substring(start);
	}

	@Test
	public void downloadIntelHexAndMotorola() throws Exception {
		TargetBoard board = session.startTarget();
		comm = start();
		connect(comm, board);
		byte[] data = new byte[64];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) (i * 7);
		}
		File hex = intelHex(session.newFile("app.hex"), data);
		// The settings pick the MAP file that has the binary's name, so the target's map is copied
		// next to it as app.map.
		Files.copy(new File(session.getRoot(), "target.map").toPath(), new File(session.getRoot(), "app.map").toPath(),
				StandardCopyOption.REPLACE_EXISTING);

		selectBinary(hex);
		assertEquals(hex, comm.getApplicationBinary());
		assertEquals("app.map", comm.getApplicationMapFile().getName());

		// refused in RUN - Power on when the user keeps the state
		click(find(comm.getContentPane(), JRadioButton.class, r -> "Run - Power on".equals(r.getText())));
		assertEquals(DspState.RUN_POWERON, comm.protocol.getDspState());
		click(button(comm.getContentPane(), "Download application to target"));
		answer("No");
		waitForLog(comm, "Application Download aborted by user", 10000);
		assertEquals(DspState.RUN_POWERON, comm.protocol.getDspState());

		// closing the question refuses as well
		idle();
		// Clearing the log first lets waitForLog find the second abort message rather than the
		// first one.
		click(button(comm.getContentPane(), "Clear"));
		click(button(comm.getContentPane(), "Download application to target"));
		JDialog question = dialog("Target State");
		idle();
		// WINDOW_CLOSING is dispatched on the event thread, as if the user closed the question.
		run(() -> question.dispatchEvent(new WindowEvent(question, WindowEvent.WINDOW_CLOSING)));
		waitForLog(comm, "Application Download aborted by user", 10000);
		assertEquals(DspState.RUN_POWERON, comm.protocol.getDspState());

		// accepted after switching to IDLE
		click(button(comm.getContentPane(), "Download application to target"));
		answer("Yes");
		waitForLog(comm, "Application Update complete", 30000);
		assertTrue(log(comm), log(comm).contains("Application Download OK"));
		idle();

		// Motorola S-records
		selectBinary(motorola(session.newFile("app.mot"), data));
		String log;
		try {
			log = download();
		} catch (AssertionError e) {
			// On failure the whole log becomes the error message, showing what the download
			// reported.
			throw new AssertionError(log(comm), e);
		}
		assertTrue(log, log.contains("Application Download OK"));
	}
}
