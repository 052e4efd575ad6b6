/*
 * Connects to a test target and drives the Status tab. Each DSP state radio button is clicked, and
 * the target's state is then read back through the protocol. Next, a MAP file is chosen in the
 * Download settings dialog, and Update fills the status bar. Status bar fields are read by
 * component index, so the test depends on the order of the labels in JStatusBar.
 */
package at.lcm.x2c.gui.communicator;

import static at.lcm.x2c.gui.communicator.CommunicatorTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import at.lcm.x2c.communication.protocol.DspState;
import at.lcm.x2c.target.TargetBoard;

import java.io.File;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JRadioButton;

import org.junit.Rule;
import org.junit.Test;

/**
 * Status tab: DSP state buttons set the target state, Update reads error state and CPU load (MAP
 * file symbols chosen in the Download settings dialog), Clear empties the log.
 */
public class CommunicatorStatusTest {

	@Rule
	public CommunicatorTestSupport session = new CommunicatorTestSupport();

	private Communicator comm;

	/**
	 * Queries the connected target through the Communicator's protocol, so the result reflects the
	 * board rather than which button is selected.
	 */
	private DspState targetState() throws Exception {
		return comm.protocol.getDspState();
	}

	/**
	 * Reads the text of the status bar child at index; the cast fails if that child is not a
	 * JLabel.
	 */
	private String statusField(int index) throws Exception {
		return onEdt(() -> ((JLabel) find(comm.getContentPane(), JStatusBar.class, s -> true).getComponent(index))
				.getText());
	}

	@Test
	public void dspStateUpdateAndClear() throws Exception {
		TargetBoard board = session.startTarget();
		comm = start();
		connect(comm, board);

		// Each pair maps a radio button's text to the DspState constant expected on the target
		// after the click. The last step leaves the target in Idle, which Update must report
		// later.
		for (String[] step : new String[][] {{"Init", "INIT"}, {"Run - Power off", "RUN_POWEROFF"},
				{"Run - Power on", "RUN_POWERON"}, {"Idle", "IDLE"}}) {
			click(find(comm.getContentPane(), JRadioButton.class, r -> step[0].equals(r.getText())));
			assertEquals(DspState.valueOf(step[1]), targetState());
		}

		// Download settings dialog: choose the target's MAP file
		clickLater(button(comm.getContentPane(), "Download settings"));
		JDialog dlg = dialog("Download settings");
		clickLater(button(dlg, "Select application MAP file"));
		choose(new File(session.getRoot(), "target.map"));
		idle();
		click(button(dlg, "OK"));
		assertEquals("target.map", comm.getApplicationMapFile().getName());

		click(button(comm.getContentPane(), "Update"));
		waitForLog(comm, "Updating target state OK", 5000);
		assertEquals("- no error", statusField(3));
		// Field 7 holds the CPU load, for example 12.5 % or 12,5 %; the character class accepts
		// either decimal separator.
		assertTrue(statusField(7), statusField(7).matches("\\d+[.,]\\d %"));
		assertTrue(onEdt(() -> find(comm.getContentPane(), JRadioButton.class, r -> "Idle".equals(r.getText()))
				.isSelected()));

		click(button(comm.getContentPane(), "Clear"));
		// Clear replaces the whole log with one line, so the trimmed text equals that line
		// exactly.
		assertEquals("Log cleared", log(comm).trim());
	}
}
