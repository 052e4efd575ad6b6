/*
 * Displays the properties of the Communicator's current model as caption and value label pairs,
 * with a nested panel for the IDs and the scope flag that starts hidden. update() reads
 * gui.getModel() and fills every value label. updateAdvanced() only toggles the nested panel, and
 * hidemode 3 makes the hidden panel take no room in the layout.
 */
package at.lcm.x2c.gui.communicator;

import at.lcm.x2c.core.structure.Model;

import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * Properties of the Communicator's model; model identifiers and flags are advanced settings.
 */
class ModelPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	private final Communicator gui;

	final JLabel lblName = new JLabel();
	final JLabel lblSampleTime = new JLabel();
	final JLabel lblCreated = new JLabel();
	final JLabel lblChanged = new JLabel();
	final JLabel lblModelId = new JLabel();
	final JLabel lblAuxModelId = new JLabel();
	final JLabel lblScope = new JLabel();
	private final JPanel pnlAdvanced = new JPanel(new MigLayout("wrap 2, insets 0", "[][grow]"));

	ModelPanel(Communicator gui) {
		super(new MigLayout("wrap 2, hidemode 3", "[][grow]"));
		this.gui = gui;
		add(new JLabel("Name:"));
		add(lblName);
		add(new JLabel("Sample time:"));
		add(lblSampleTime);
		add(new JLabel("Created:"));
		add(lblCreated);
		add(new JLabel("Last change:"));
		add(lblChanged);
		pnlAdvanced.add(new JLabel("Model ID:"));
		pnlAdvanced.add(lblModelId);
		pnlAdvanced.add(new JLabel("Aux. Model ID:"));
		pnlAdvanced.add(lblAuxModelId);
		pnlAdvanced.add(new JLabel("Scope used:"));
		pnlAdvanced.add(lblScope);
		pnlAdvanced.setVisible(false);
		add(pnlAdvanced, "span 2");
	}

	void update() {
		Model model = gui.getModel();
		// Without a model the labels keep whatever text they last showed, which is empty before
		// the first model.
		if (model == null) {
			return;
		}
		lblName.setText(model.getName());
		lblSampleTime.setText(model.getSampleTime() + " s");
		lblCreated.setText(model.getDateCreated());
		lblChanged.setText(model.getDateLastChange());
		lblModelId.setText(toHex(model.getModelId()));
		lblAuxModelId.setText(toHex(model.getAuxModelId()));
		lblScope.setText(Boolean.toString(model.isScopeUsed()));
	}

	void updateAdvanced(boolean show) {
		pnlAdvanced.setVisible(show);
	}

	/**
	 * A null ID shows as "-". Otherwise the value is unsigned hex in upper case: 255 gives "0xFF",
	 * and -1 gives "0xFFFFFFFFFFFFFFFF".
	 */
	private static String toHex(Long id) {
		return id == null ? "-" : "0x" + Long.toHexString(id.longValue()).toUpperCase();
	}
}
