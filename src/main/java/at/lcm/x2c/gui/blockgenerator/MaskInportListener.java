/*
 * Handles the add, remove and modify buttons of the mask inport list. Add asks for a name and
 * description and passes a new inport to the block. Remove and modify act on the selected entry,
 * and modify edits only the description because the name is the lookup key. Both views are
 * refreshed afterwards so the selected implementation's controller inports show the change as
 * well.
 */
package at.lcm.x2c.gui.blockgenerator;

import at.lcm.x2c.core.structure.MaskInport;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;
import javax.swing.JTextField;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Adds, removes and modifies mask inports; the block gives each implementation the matching
 * controller inport.
 */
public class MaskInportListener implements ActionListener {

	private static final Logger logger = LogManager.getLogger(MaskInportListener.class);

	private final BlockGenerator gui;

	public MaskInportListener(BlockGenerator gui) {
		this.gui = gui;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		try {
			String selected = gui.mMaskInportList.getSelectedValue();
			if (e.getSource() == gui.mAddMaskInport) {
				JTextField name = BlockPropertyListener.field("name", "");
				JTextField description = BlockPropertyListener.field("description", "");
				if (BlockPropertyListener.form(gui, "Add Mask Inport", "Name:", name, "Description:", description)) {
					MaskInport inport = new MaskInport();
					inport.setName(name.getText().trim());
					inport.setDescription(description.getText());
					// The inport is added through the block rather than its mask.
					gui.mBlock.addMaskInport(inport);
				}
			} else if (e.getSource() == gui.mRemoveMaskInport && selected != null) {
				gui.mBlock.removeMaskInport(selected);
			} else if (e.getSource() == gui.mModifyMaskInport && selected != null) {
				MaskInport inport = gui.mBlock.getMask().getMaskInport(selected);
				JTextField description = BlockPropertyListener.field("description", inport.getDescription());
				// The description is written only when the dialog is confirmed.
				if (BlockPropertyListener.form(gui, "Modify Mask Inport " + selected, "Description:", description)) {
					inport.setDescription(description.getText());
				}
			}
			gui.refreshBlockInfo();
			gui.refreshImpInfo();
		} catch (Exception ex) {
			// No refresh is done on error, so the views keep what they showed before the failed
			// action.
			logger.catching(ex);
			JOptionPane.showMessageDialog(gui, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
		}
	}
}
