/*
 * Walks one connected Communicator through the Model tab. It reads the tree built from the test
 * model, checks which panel each selection shows, edits the Gain parameter through the block's
 * table, downloads all parameters, saves, and then clears the model. Tree nodes are fetched by
 * child index from the tree model, so the test depends on that child order. The Save step re-reads
 * the written XML with a fresh Model to prove that the accepted 1.5 survived the two rejected
 * edits.
 */
package at.lcm.x2c.gui.communicator;

import static at.lcm.x2c.gui.communicator.CommunicatorTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import at.lcm.x2c.core.structure.Model;
import at.lcm.x2c.target.TargetBoard;

import java.io.File;

import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import org.junit.Rule;
import org.junit.Test;

/**
 * Model menu and tab: load a model file, browse the tree with its block, port, system and model
 * panels (advanced settings too), edit a block parameter (a rejected value keeps the old one)
 * with download to the target, download all parameters, save, clear block cache, clear model.
 */
public class CommunicatorModelTest {

	@Rule
	public CommunicatorTestSupport session = new CommunicatorTestSupport();

	private Communicator comm;

	/**
	 * Selects the node path on the event thread, then uses idle to let queued events finish before
	 * the caller looks up the visible panel.
	 */
	private void select(JTree tree, Object... path) throws Exception {
		run(() -> tree.setSelectionPath(new TreePath(path)));
		idle();
	}

	@Test
	public void modelTreeParametersAndMenu() throws Exception {
		File modelFile = writeModel(session.getRoot());
		TargetBoard board = session.startTarget();
		comm = start();
		connect(comm, board);
		loadModel(comm, modelFile);
		// Index 2 is the tab this test works in. It is enabled once a model is loaded, and the
		// last assertion checks it is disabled again after Clear Model.
		assertTrue(onEdt(() -> comm.tp_MainMenu.isEnabledAt(2)));
		run(() -> comm.tp_MainMenu.setSelectedIndex(2));

		// find returns the first match in depth-first component order, so the first JTree in the
		// content pane is taken as the model tree.
		JTree tree = find(comm.getContentPane(), JTree.class, t -> true);
		TreeModel tm = tree.getModel();
		Object root = tm.getRoot();
		assertEquals(comm.getModel(), root);
		// Root child 1 holds the blocks and child 0 the inports; index 0 under each gives Gain1
		// and In1 for the test model.
		Object blocks = tm.getChild(root, 1);
		Object gain = tm.getChild(blocks, 0);
		Object inports = tm.getChild(root, 0);
		Object in1 = tm.getChild(inports, 0);

		select(tree, root);
		assertTrue(find(comm.getContentPane(), ModelPanel.class, p -> true).isVisible());
		assertEquals("TestModel", find(comm.getContentPane(), ModelPanel.class, p -> true).lblName.getText());
		select(tree, root, inports);
		assertEquals("inports", find(comm.getContentPane(), SystemPanel.class, p -> true).lblName.getText());
		select(tree, root, inports, in1);
		// Kept in a variable because its advanced panel is checked after the settings switch
		// below.
		IoBlockPanel io = find(comm.getContentPane(), IoBlockPanel.class, p -> true);
		assertTrue(io.isVisible());
		assertEquals("Inport", io.lblKind.getText());
		select(tree, root, blocks, gain);
		JBlockParameter blockPanel = find(comm.getContentPane(), JBlockParameter.class, p -> true);
		assertTrue(blockPanel.isVisible());

		// advanced settings
		click(button(comm.getContentPane(), "Show advanced settings"));
		assertTrue(blockPanel.pnlAdvanced.isVisible());
		// A single click on the switch is expected to show the advanced panels of both the block
		// panel and the IO panel.
		assertTrue(io.pnlAdvanced.isVisible());

		// edit the Gain parameter: accepted, then rejected
		JTable table = find(blockPanel, JTable.class, t -> true);
		// Finds the row whose first column reads Gain instead of assuming an index; if no row
		// matches, row stays -1 and the next assertion fails.
		int row = onEdt(() -> {
			for (int r = 0; r < table.getRowCount(); r++) {
				if ("Gain".equals(table.getValueAt(r, 0))) {
					return r;
				}
			}
			return -1;
		});
		assertTrue(row >= 0);
		// Set through the table on the event thread, the way a user edit would arrive; with the
		// target connected, the download of Gain1 is then logged.
		run(() -> table.setValueAt("1.5", row, 1));
		waitForLog(comm, "Block Gain1 downloaded", 5000);
		assertEquals("1.5", comm.getModel().getControlBlock("Gain1").getMask().getMaskParameter("Gain").getValue());
		// invokeLater is used instead of run because a rejected value opens a modal message
		// dialog, which answer then closes with OK.
		SwingUtilities.invokeLater(() -> table.setValueAt("not a number", row, 1));
		answer("OK");
		waitForLog(comm, "Invalid value 'not a number'", 5000);
		// accepted by the mask, rejected by the conversion (out of the FiP16 range)
		SwingUtilities.invokeLater(() -> table.setValueAt("2.5", row, 1));
		answer("OK");
		waitForLog(comm, "Invalid value '2.5'", 5000);
		// Both rejected values leave the mask value at 1.5, the last accepted one.
		assertEquals("1.5", comm.getModel().getControlBlock("Gain1").getMask().getMaskParameter("Gain").getValue());

		// Download all Block Parameters
		clickLater(menuItem(comm, "Download all Block Parameters (Model \u21d2 Target)"));
		// The download asks for confirmation first, and Yes lets it proceed.
		answer("Yes");
		waitForLog(comm, "Download complete", 10000);
		// Download complete alone is not enough; the log must also contain no problem line.
		assertFalse(log(comm).contains("Download problem"));

		// Save Model to File
		File saved = new File(session.getRoot(), "Saved.xml");
		clickLater(menuItem(comm, "Save Model to File"));
		choose(saved);
		waitForLog(comm, "Model XML file write: OK", 5000);
		Model reread = new Model();
		// A separate Model instance reads the file, so the check covers what was written rather
		// than the Communicator's copy in memory.
		reread.readFromXml(saved.getPath());
		assertEquals("1.5", reread.getControlBlock("Gain1").getMask().getMaskParameter("Gain").getValue());

		click(menuItem(comm, "Clear Block Cache"));
		waitForLog(comm, "Block cache cleared", 5000);

		click(menuItem(comm, "Clear Model"));
		waitForLog(comm, "Model cleared", 5000);
		// Clearing leaves getModel null, and the model tab is disabled again.
		assertNull(comm.getModel());
		assertFalse(onEdt(() -> comm.tp_MainMenu.isEnabledAt(2)));
	}
}
