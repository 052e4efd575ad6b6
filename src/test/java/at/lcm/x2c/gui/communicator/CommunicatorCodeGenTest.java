/*
 * Generates code from the Communicator window twice for a model written to a temporary folder.
 * Before each run, the generation switches and the pre- and post-generation shell commands are set
 * in the Settings dialog. generate waits until the log reports the end of generation and returns
 * only the lines added since the call.
 */
package at.lcm.x2c.gui.communicator;

import static at.lcm.x2c.gui.communicator.CommunicatorTestSupport.*;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.swing.JDialog;

import org.junit.Rule;
import org.junit.Test;

/**
 * Generate Code from the toolbar with the switches and the pre-/post-generation scripts set in the
 * Settings dialog; a failing pre-step is reported and generation still goes on.
 */
public class CommunicatorCodeGenTest {

	@Rule
	public CommunicatorTestSupport session = new CommunicatorTestSupport();

	private Communicator comm;

	private void settings(boolean on, String pre, String post) throws Exception {
		// Settings is modal, so its menu item is clicked later and the dialog is then found by its
		// title.
		clickLater(menuItem(comm, "Settings"));
		JDialog dlg = dialog("Settings");
		run(() -> {
			JSettings js = (JSettings) dlg;
			js.chkRtos.setSelected(on);
			js.chkSignals.setSelected(on);
			js.txtPreStep.setText(pre);
			js.txtPostStep.setText(post);
		});
		click(button(dlg, "OK"));
	}

	private String generate() throws Exception {
		int start = log(comm).length();
		click(button(comm.getContentPane(), "Generate code"));
		// Generation has ended once the new part of the log names the post-generation script or a
		// code creation error; an exception while reading the log counts as not yet done.
		waitFor(() -> {
			try {
				String l = log(comm).substring(start);
				return l.contains("Post-generation script") || l.contains("Error creating code");
			} catch (Exception e) {
				return false;
			}
		}, 60000, "code generation");
		idle();
		return log(comm).substring(start);
	}

	@Test
	public void generateWithScriptsAndSwitches() throws Exception {
		File modelFile = writeModel(session.getRoot());
		File code = session.newFolder("code");
		comm = start();
		loadModel(comm, modelFile);
		comm.setModelPath(code);

		File pre = new File(session.getRoot(), "pre.txt");
		File post = new File(session.getRoot(), "post.txt");
		// The pre step leaves pre.txt behind, and the post step lists the code folder into
		// post.txt, so the listing shows what existed when it ran.
		settings(true, "echo pre > " + pre.getPath(), "ls " + code.getPath() + " > " + post.getPath());
		String log = generate();
		assertTrue(log, log.contains("Pre-generation script OK"));
		assertTrue(log, log.contains("Create code successful."));
		assertTrue(log, log.contains("Model XML file write: OK"));
		assertTrue(log, log.contains("Post-generation script OK"));
		assertTrue(pre.exists());
		String listing = new String(Files.readAllBytes(post.toPath()));
		assertTrue("post step ran after the code was written: " + listing, listing.contains("X2C.c"));
		assertTrue(new File(code, "X2C.h").exists());
		assertTrue(new File(code, "TestModel.xml").exists());
		assertTrue(new File(code, "X2CSignals.c").exists());

		// switches off, failing pre-step: reported, code still generated
		File signals = new File(code, "X2CSignals.c");
		// X2CSignals.c is deleted so that its absence after the second run shows the switches off
		// kept it from being written again.
		assertTrue(signals.delete());
		settings(false, "echo broken >&2; exit 3", "true");
		log = generate();
		assertTrue(log, log.contains("Pre-generation script failed with error(s):"));
		assertTrue(log, log.contains("broken"));
		assertTrue(log, log.contains("Create code successful."));
		assertFalse(signals.exists());
	}
}
