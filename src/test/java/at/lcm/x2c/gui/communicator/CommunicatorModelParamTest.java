/*
 * Drives one Communicator through a parameter round trip on the Gain mask parameter of the test
 * model. It sets a value, saves it through the save item's file chooser, overwrites it, loads the
 * file back, and finally restores the value captured right after the model was loaded. Each step
 * waits for its log line before asserting.
 */
package at.lcm.x2c.gui.communicator;

import static at.lcm.x2c.gui.communicator.CommunicatorTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import at.lcm.x2c.core.structure.MaskParameter;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;

/**
 * Model menu parameter items: save the block parameters to a file, load them back after a change,
 * and restore the initial parameters of the model.
 */
public class CommunicatorModelParamTest {

	@Rule
	public CommunicatorTestSupport session = new CommunicatorTestSupport();

	private Communicator comm;

	@Test
	public void saveLoadAndInitialParameters() throws Exception {
		comm = start();
		// Checked before any model is loaded, so the save item must start disabled.
		assertFalse("no model, no parameter items", onEdt(comm.modelParamMgmt.mniSaveParam::isEnabled));
		loadModel(comm, writeModel(session.getRoot()));
		MaskParameter gain = comm.getModel().getControlBlock("Gain1").getMask().getMaskParameter("Gain");
		// Captured before any edit; the initial-parameter load at the end is expected to bring
		// back this exact string.
		String initial = gain.getValue();

		gain.setValue("0.5");
		File prm = new File(session.getRoot(), "params");
		// clickLater is used because the item opens a modal file chooser, and a blocking click on
		// the event thread would not return in time for choose to answer it.
		clickLater(comm.modelParamMgmt.mniSaveParam);
		choose(prm);
		waitForLog(comm, "Parameters saved", 5000);
		// The chosen name params has no extension, so the assertion expects .prm to have been
		// appended.
		assertTrue(new File(session.getRoot(), "params.prm").exists());

		// Changed after saving so that reading 0.5 back proves the load came from the file.
		gain.setValue("0.25");
		clickLater(comm.modelParamMgmt.mniLoadParam);
		choose(new File(session.getRoot(), "params.prm"));
		waitForLog(comm, "1 parameter(s) loaded", 5000);
		assertEquals("0.5", gain.getValue());

		click(comm.modelParamMgmt.mniLoadInitParam);
		waitForLog(comm, "Loading parameters from initial parameters", 5000);
		// Polled rather than asserted once: the value is compared against initial until it matches
		// or five seconds pass.
		waitFor(() -> initial.equals(gain.getValue()), 5000, "initial value");
		idle();
		// After idle, the load item is enabled again and Abort is disabled.
		assertTrue(onEdt(comm.modelParamMgmt.mniLoadParam::isEnabled));
		assertFalse(onEdt(comm.modelParamMgmt.mniAbort::isEnabled));
	}
}
