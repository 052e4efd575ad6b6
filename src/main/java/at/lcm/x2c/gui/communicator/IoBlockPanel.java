/*
 * Panel of labels showing an inport or outport block's mask name, direction, data type and
 * parameter ID. setBlock fills all four labels. The parameter ID sits in a sub-panel that starts
 * hidden and, because of hidemode 3, takes no space until something makes it visible.
 */
package at.lcm.x2c.gui.communicator;

import at.lcm.x2c.core.structure.IoBlock;

import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * Properties of an inport or outport block; the parameter ID is an advanced setting.
 */
class IoBlockPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	final JLabel lblName = new JLabel();
	final JLabel lblKind = new JLabel();
	final JLabel lblDataType = new JLabel();
	final JLabel lblParameterId = new JLabel();
	final JPanel pnlAdvanced = new JPanel(new MigLayout("wrap 2, insets 0", "[][grow]"));

	IoBlockPanel() {
		super(new MigLayout("wrap 2, hidemode 3", "[][grow]"));
		add(new JLabel("Name:"));
		add(lblName);
		add(new JLabel("Kind:"));
		add(lblKind);
		add(new JLabel("Data type:"));
		add(lblDataType);
		pnlAdvanced.add(new JLabel("Parameter ID:"));
		pnlAdvanced.add(lblParameterId);
		// The sub-panel starts hidden, and with hidemode 3 the row it sits in takes no space.
		pnlAdvanced.setVisible(false);
		add(pnlAdvanced, "span 2");
	}

	void setBlock(IoBlock block) {
		lblName.setText(block.getMaskName());
		lblKind.setText(block.isInport() ? "Inport" : "Outport");
		lblDataType.setText(block.getDataType().getName());
		// The ID is filled in even while hidden, so showing the advanced panel needs no further
		// call to setBlock.
		lblParameterId.setText(Integer.toString(block.getParameterId()));
	}
}
