/*
 * Keeps the data-type combo boxes of the controller inport and outport lists in step with the
 * selection. Each settled selection change looks up the named port in the implementation the
 * editor has selected and puts the name of that port's data type into the combo box beside the
 * list.
 */
package at.lcm.x2c.gui.blockgenerator;

import at.lcm.x2c.core.structure.Implementation;

import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Shows the data type of the selected controller inport or outport in its combo box.
 */
public class ControllerListListener implements ListSelectionListener {

	private static final Logger logger = LogManager.getLogger(ControllerListListener.class);

	private final BlockGenerator gui;

	public ControllerListListener(BlockGenerator gui) {
		this.gui = gui;
	}

	@Override
	public void valueChanged(ListSelectionEvent e) {
		JList<?> list = (JList<?>) e.getSource();
		Object name = list.getSelectedValue();
		// Events fired while the selection is still changing are ignored, and so is a cleared
		// selection. The lookup runs once for each settled choice.
		if (e.getValueIsAdjusting() || name == null) {
			return;
		}
		try {
			Implementation imp = gui.getSelectedImp();
			if (list == gui.mCtrlInportList) {
				select(gui.mCtrlInportDataType, imp.getControllerInport(name.toString()).getDataType().getName());
			} else if (list == gui.mCtrlOutportList) {
				select(gui.mCtrlOutportDataType, imp.getControllerOutport(name.toString()).getDataType().getName());
			}
		} catch (Exception ex) {
			logger.catching(ex);
		}
	}

	/**
	 * The combo box is raw because the inport and outport boxes are passed in through this single
	 * helper.
	 */
	@SuppressWarnings("unchecked")
	private void select(@SuppressWarnings("rawtypes") JComboBox combo, String typeName) {
		combo.setSelectedItem(typeName);
	}
}
