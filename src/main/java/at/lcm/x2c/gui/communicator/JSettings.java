/*
 * Modal dialog over the Communicator for editing a Settings object. It copies the object's fields
 * into check boxes and text fields, lays them out in a code generation section and a Communicator
 * section, and blocks in the constructor until it is closed. OK copies every control back into the
 * same Settings object before disposing. Cancel disposes without touching it, so the caller sees
 * edited values only after OK.
 */
package at.lcm.x2c.gui.communicator;

import at.lcm.x2c.gui.utils.GuiUtils;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

/**
 * Modal dialog editing the Communicator {@link Settings}; OK stores the values, Cancel drops them.
 */
class JSettings extends JDialog {

	private static final long serialVersionUID = 1L;

	private final Settings settings;

	final JCheckBox chkHotInt = new JCheckBox("Create HotInt code");
	final JCheckBox chkRtos = new JCheckBox("Create RTOS code");
	final JCheckBox chkSignals = new JCheckBox("Create signal files");
	final JCheckBox chkOptimizer = new JCheckBox("Enable Code For Speed Optimizer");
	final JCheckBox chkScope = new JCheckBox("Use Scope");
	final JCheckBox chkStartupConnect = new JCheckBox("Connect on startup");
	final JCheckBox chkModelIdWarning = new JCheckBox("Show Model ID mismatch warning");
	final JTextField txtPreStep = new JTextField(40);
	final JTextField txtPostStep = new JTextField(40);
	final JButton bttOk = new JButton("OK");

	JSettings(Communicator owner, Settings settings) {
		super(owner, "Settings", true);
		this.settings = settings;

		chkHotInt.setSelected(settings.createHotIntCode);
		chkRtos.setSelected(settings.createRtosCode);
		chkSignals.setSelected(settings.createSignalsCode);
		chkOptimizer.setSelected(settings.enableOptimizer);
		chkScope.setSelected(settings.useScope);
		chkStartupConnect.setSelected(settings.startupConnect);
		chkModelIdWarning.setSelected(settings.showModelIdWarning);
		// A null script is shown as an empty field, and store turns an empty field back into null,
		// so the two stay consistent.
		txtPreStep.setText(settings.preStep == null ? "" : settings.preStep);
		txtPostStep.setText(settings.postStep == null ? "" : settings.postStep);

		JPanel pnl = new JPanel(new MigLayout("wrap 2", "[][grow,fill]"));
		pnl.add(new JLabel("Code generation"), "span 2");
		pnl.add(chkRtos, "span 2");
		pnl.add(chkHotInt, "span 2");
		pnl.add(chkSignals, "span 2");
		pnl.add(chkOptimizer, "span 2");
		pnl.add(new JLabel("Pre-generation script:"));
		pnl.add(txtPreStep);
		pnl.add(new JLabel("Post-generation script:"));
		pnl.add(txtPostStep);
		pnl.add(new JLabel("Communicator"), "span 2, gaptop 10");
		pnl.add(chkScope, "span 2");
		pnl.add(chkStartupConnect, "span 2");
		pnl.add(chkModelIdWarning, "span 2");

		JButton bttCancel = new JButton("Cancel");
		bttOk.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// The controls are read into the settings before the dialog is disposed.
				store();
				dispose();
			}
		});
		bttCancel.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});
		pnl.add(bttOk, "span 2, split 2, right, gaptop 10");
		pnl.add(bttCancel);

		setContentPane(pnl);
		// Rescaling comes before pack so the packed size is computed from the rescaled components.
		GuiUtils.rescaleContainer(this);
		pack();
		setLocationRelativeTo(owner);
		// The dialog is modal, so this call returns only after OK or Cancel has disposed it.
		setVisible(true);
	}

	private void store() {
		settings.createHotIntCode = chkHotInt.isSelected();
		settings.createRtosCode = chkRtos.isSelected();
		settings.createSignalsCode = chkSignals.isSelected();
		settings.enableOptimizer = chkOptimizer.isSelected();
		settings.useScope = chkScope.isSelected();
		settings.startupConnect = chkStartupConnect.isSelected();
		settings.showModelIdWarning = chkModelIdWarning.isSelected();
		settings.preStep = emptyToNull(txtPreStep.getText());
		settings.postStep = emptyToNull(txtPostStep.getText());
	}

	/**
	 * Surrounding spaces are trimmed, so "  script.sh " becomes "script.sh" and "   " becomes
	 * null.
	 */
	private static String emptyToNull(String text) {
		return text.trim().isEmpty() ? null : text.trim();
	}
}
