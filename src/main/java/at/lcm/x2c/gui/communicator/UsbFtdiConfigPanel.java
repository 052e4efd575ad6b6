package at.lcm.x2c.gui.communicator;

import at.lcm.communication.hardware.HwInterface;
import at.lcm.communication.hardware.USB;

import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * USB-FTDI interface; the first FTDI device found is used, so there is nothing to set.
 */
class UsbFtdiConfigPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	private final JLabel lblDevice = new JLabel("FTDI USB device");

	UsbFtdiConfigPanel() {
		super(new MigLayout());
		add(lblDevice);
	}

	void update(USB hw, boolean editable) {
		lblDevice.setEnabled(editable);
	}

	HwInterface getHwInterface() {
		try {
			return new USB();
		} catch (Exception e) {
			throw new IllegalStateException("USB-FTDI interface: " + e.getMessage(), e);
		}
	}
}
