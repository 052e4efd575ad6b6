/*
 * Reacts to the two data type combo boxes of the block generator. When an entry is selected, its
 * text is turned into a ControllerDataType and set on the port selected in the matching inport or
 * outport list of the selected implementation. Any exception is logged and shown in an error
 * dialog.
 */
package at.lcm.x2c.gui.blockgenerator;

import at.lcm.x2c.core.structure.Implementation;
import at.lcm.x2c.utils.ControllerDataType;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JOptionPane;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Sets the data type chosen in a combo box on the selected controller inport or outport.
 */
public class ControllerDataTypeListener implements ItemListener {

	private static final Logger logger = LogManager.getLogger(ControllerDataTypeListener.class);

	private final BlockGenerator gui;

	public ControllerDataTypeListener(BlockGenerator gui) {
		this.gui = gui;
	}

	@Override
	public void itemStateChanged(ItemEvent e) {
		// A combo box change also fires a DESELECTED event for the old item, which is skipped
		// here; with no implementation there is no port to set.
		if (e.getStateChange() != ItemEvent.SELECTED || gui.mBlock.getExistingImplementationNames().length == 0) {
			return;
		}
		try {
			Implementation imp = gui.getSelectedImp();
			ControllerDataType type = ControllerDataType.fromName(e.getItem().toString());
			// If no port is selected in the matching list, nothing is changed.
			if (e.getSource() == gui.mCtrlInportDataType && gui.mCtrlInportList.getSelectedValue() != null) {
				imp.getControllerInport(gui.mCtrlInportList.getSelectedValue()).setDataType(type);
			} else if (e.getSource() == gui.mCtrlOutportDataType && gui.mCtrlOutportList.getSelectedValue() != null) {
				imp.getControllerOutport(gui.mCtrlOutportList.getSelectedValue()).setDataType(type);
			}
		} catch (Exception ex) {
			logger.catching(ex);
			JOptionPane.showMessageDialog(gui, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
		}
	}
}
