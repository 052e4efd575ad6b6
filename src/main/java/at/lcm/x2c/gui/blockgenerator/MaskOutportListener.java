/*
 * Handles the add, remove and modify buttons of the mask outport list. Add asks for a name and
 * description and hands a new outport to the block. Remove and modify need a selected entry, and
 * modify changes only the description, since the name identifies the outport. The block and
 * implementation views are refreshed afterwards so the implementation's controller outports
 * reflect the change.
 */
package at.lcm.x2c.gui.blockgenerator;

import at.lcm.x2c.core.structure.MaskOutport;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;
import javax.swing.JTextField;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Adds, removes and modifies mask outports; the block gives each implementation the matching
 * controller outport.
 */
public class MaskOutportListener implements ActionListener {

	private static final Logger logger = LogManager.getLogger(MaskOutportListener.class);

	private final BlockGenerator gui;

	public MaskOutportListener(BlockGenerator gui) {
		this.gui = gui;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		try {
			String selected = gui.mMaskOutportList.getSelectedValue();
			if (e.getSource() == gui.mAddMaskOutport) {
				JTextField name = BlockPropertyListener.field("name", "");
				JTextField description = BlockPropertyListener.field("description", "");
				if (BlockPropertyListener.form(gui, "Add Mask Outport", "Name:", name, "Description:", description)) {
					MaskOutport outport = new MaskOutport();
					outport.setName(name.getText().trim());
					outport.setDescription(description.getText());
					// Like removal, this goes through the block and not through the mask.
					gui.mBlock.addMaskOutport(outport);
				}
			} else if (e.getSource() == gui.mRemoveMaskOutport && selected != null) {
				gui.mBlock.removeMaskOutport(selected);
			} else if (e.getSource() == gui.mModifyMaskOutport && selected != null) {
				MaskOutport outport = gui.mBlock.getMask().getMaskOutport(selected);
				JTextField description = BlockPropertyListener.field("description", outport.getDescription());
				// Cancel leaves the description as it was.
				if (BlockPropertyListener.form(gui, "Modify Mask Outport " + selected, "Description:", description)) {
					outport.setDescription(description.getText());
				}
			}
			gui.refreshBlockInfo();
			gui.refreshImpInfo();
		} catch (Exception ex) {
			// The views are not refreshed here, so after a failure they keep showing the state
			// from before the action.
			logger.catching(ex);
			JOptionPane.showMessageDialog(gui, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
		}
	}
}
