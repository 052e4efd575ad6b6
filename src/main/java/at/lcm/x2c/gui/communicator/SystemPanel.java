/*
 * Shows the name, description, subsystem count and block count of one system as a two-column label
 * form. setSystem refreshes all four labels from the given system.
 */
package at.lcm.x2c.gui.communicator;

import at.lcm.x2c.core.structure.XSystem;

import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * Properties of a (sub)system of the model.
 */
class SystemPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	final JLabel lblName = new JLabel();
	final JLabel lblDescription = new JLabel();
	final JLabel lblSystems = new JLabel();
	final JLabel lblBlocks = new JLabel();

	SystemPanel() {
		super(new MigLayout("wrap 2", "[][grow]"));
		add(new JLabel("Name:"));
		add(lblName);
		add(new JLabel("Description:"));
		add(lblDescription);
		add(new JLabel("Subsystems:"));
		add(lblSystems);
		add(new JLabel("Blocks (all levels):"));
		add(lblBlocks);
	}

	void setSystem(XSystem system) {
		lblName.setText(system.getName());
		// A null description is shown as an empty label. The block count below passes true, unlike
		// the one-level getBlocks(false) used by the tree.
		lblDescription.setText(system.getDescription() == null ? "" : system.getDescription());
		lblSystems.setText(Integer.toString(system.getSystems().length));
		lblBlocks.setText(Integer.toString(system.getBlocks(true).length));
	}
}
