/*
 * Switches the look and feel through the Window menu's radio items, then opens the About dialog
 * and its installation details. The look and feel is global UIManager state, so its class name is
 * recorded at the start and restored in tearDown.
 */
package at.lcm.x2c.gui.communicator;

import static at.lcm.x2c.gui.communicator.CommunicatorTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import javax.swing.JDialog;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JTextArea;
import javax.swing.UIManager;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;

/**
 * Window menu style switch and the About dialog with its installation details.
 */
public class CommunicatorWindowTest {

	@Rule
	public CommunicatorTestSupport session = new CommunicatorTestSupport();

	private Communicator comm;
	private String lookAndFeel;

	/**
	 * Restores only if styleAndAbout got far enough to record a class name; a failure earlier
	 * leaves lookAndFeel null and skips the restore.
	 */
	@After
	public void tearDown() throws Exception {
		if (lookAndFeel != null) {
			UIManager.setLookAndFeel(lookAndFeel);
		}
	}

	@Test
	public void styleAndAbout() throws Exception {
		comm = start();
		lookAndFeel = UIManager.getLookAndFeel().getClass().getName();

		// Window > Style: pick a style other than the current one
		List<JRadioButtonMenuItem> styles = onEdt(() -> findAll(comm.getJMenuBar(), JRadioButtonMenuItem.class,
				i -> true));
		// At least two styles are needed so that one can differ from the current style.
		assertTrue(styles.size() > 1);
		String current = UIManager.getLookAndFeel().getName();
		// Matches by display name, taking the first item whose text differs from the current look
		// and feel's name.
		JRadioButtonMenuItem other = styles.stream().filter(i -> !i.getText().equals(current)).findFirst().get();
		click(other);
		assertEquals(other.getText(), UIManager.getLookAndFeel().getName());
		assertNotEquals(current, UIManager.getLookAndFeel().getName());

		// Help > About X2C, then Installation Details
		clickLater(menuItem(comm, "About X2C"));
		JDialog about = dialog("About X2C");
		clickLater(button(about, "Installation Details"));
		JDialog details = dialog("X2C Installation Details");
		// Joins the text of every text area in the details dialog; the only requirement is that
		// the result is not empty.
		String text = onEdt(() -> findAll(details, JTextArea.class, t -> true).stream()
				.map(JTextArea::getText).reduce("", String::concat));
		assertTrue(text, text.length() > 0);
		click(button(details, "Close"));
		click(button(about, "Close"));
		// Both Close clicks run synchronously, and the wait then covers the About dialog
		// disappearing from the screen.
		waitFor(() -> !about.isShowing(), 5000, "about closed");
	}
}
