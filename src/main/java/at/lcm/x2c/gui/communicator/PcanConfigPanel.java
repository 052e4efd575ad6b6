/*
 * Edits PCAN settings. Three combo boxes list every constant of the channel, bit rate and mode
 * enums, and two text fields hold the receive and transmit IDs as hex. update() copies an existing
 * PCAN interface into the controls and locks or unlocks them. getHwInterface() builds a new PCAN
 * from the current selection.
 */
package at.lcm.x2c.gui.communicator;

import at.lcm.communication.hardware.HwInterface;
import at.lcm.communication.hardware.PCAN;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;
import peak.can.basic.TPCANBaudrate;
import peak.can.basic.TPCANHandle;
import peak.can.basic.TPCANMode;

/**
 * Channel, bit rate, mode and CAN identifiers of a PCAN interface.
 */
class PcanConfigPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	final JComboBox<TPCANHandle> cmbChannel = new JComboBox<>(TPCANHandle.values());
	final JComboBox<TPCANBaudrate> cmbBaudrate = new JComboBox<>(TPCANBaudrate.values());
	final JComboBox<TPCANMode> cmbMode = new JComboBox<>(TPCANMode.values());
	final JTextField txtRxId = new JTextField(8);
	final JTextField txtTxId = new JTextField(8);

	PcanConfigPanel() {
		super(new MigLayout("wrap 2", "[][grow,fill]"));
		add(new JLabel("Channel:"));
		add(cmbChannel);
		add(new JLabel("Baudrate:"));
		add(cmbBaudrate);
		add(new JLabel("Mode:"));
		add(cmbMode);
		add(new JLabel("Rx ID (hex):"));
		add(txtRxId);
		add(new JLabel("Tx ID (hex):"));
		add(txtTxId);
	}

	void update(PCAN hw, boolean editable) {
		cmbChannel.setSelectedItem(hw.getChannelHandle());
		cmbBaudrate.setSelectedItem(hw.getBaudrate());
		cmbMode.setSelectedItem(hw.getMode());
		// IDs are shown in upper-case hex without a prefix, so 2021 shows as "7E5".
		txtRxId.setText(Integer.toHexString(hw.getRxId()).toUpperCase());
		txtTxId.setText(Integer.toHexString(hw.getTxId()).toUpperCase());
		cmbChannel.setEnabled(editable);
		cmbBaudrate.setEnabled(editable);
		cmbMode.setEnabled(editable);
		txtRxId.setEditable(editable);
		txtTxId.setEditable(editable);
	}

	HwInterface getHwInterface() {
		try {
			// The text is trimmed and parsed in base 16, so " 7e5 " gives 2021. A "0x" prefix,
			// empty text or a value above 7FFFFFFF fails to parse.
			return new PCAN((TPCANHandle) cmbChannel.getSelectedItem(),
					(TPCANBaudrate) cmbBaudrate.getSelectedItem(), (TPCANMode) cmbMode.getSelectedItem(),
					Integer.parseInt(txtRxId.getText().trim(), 16), Integer.parseInt(txtTxId.getText().trim(), 16));
		} catch (Exception e) {
			// Any failure, from parsing or from the PCAN constructor, is rethrown with a "PCAN
			// interface:" prefix and the original exception as its cause.
			throw new IllegalStateException("PCAN interface: " + e.getMessage(), e);
		}
	}
}
