/*
 * Builds a two-column form of combo boxes for the port and line settings of a serial interface. It
 * reads those settings back as a new Serial object. update copies an existing Serial into the
 * boxes and locks or unlocks them, and getHwInterface reads the current choices. The selected
 * items must therefore be of the types the Serial constructor takes.
 */
package at.lcm.x2c.gui.communicator;

import at.lcm.communication.hardware.HwInterface;
import at.lcm.communication.hardware.Serial;
import at.lcm.communication.hardware.Serial.Databits;
import at.lcm.communication.hardware.Serial.FlowControl;
import at.lcm.communication.hardware.Serial.Parity;
import at.lcm.communication.hardware.Serial.Stopbits;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * Port and line settings of a serial interface.
 */
class SerialConfigPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	/**
	 * Offered baud rates. The box is editable, so any typed number is also accepted when
	 * getHwInterface parses it.
	 */
	private static final Integer[] BAUDRATES = {9600, 19200, 38400, 57600, 115200, 230400, 460800, 921600};

	final JComboBox<String> cmbPort = new JComboBox<>(Serial.getPortNames());
	final JComboBox<Integer> cmbBaudrate = new JComboBox<>(BAUDRATES);
	final JComboBox<Databits> cmbDatabits = new JComboBox<>(Databits.values());
	final JComboBox<Parity> cmbParity = new JComboBox<>(Parity.values());
	final JComboBox<Stopbits> cmbStopbits = new JComboBox<>(Stopbits.values());
	final JComboBox<FlowControl> cmbFlowControl = new JComboBox<>(FlowControl.values());

	SerialConfigPanel() {
		super(new MigLayout("wrap 2", "[][grow,fill]"));
		// Port and baud rate can be typed in, so values outside the lists are allowed. The port
		// list is taken from Serial.getPortNames once, when the panel is built.
		cmbPort.setEditable(true);
		cmbBaudrate.setEditable(true);
		cmbBaudrate.setSelectedItem(115200);
		cmbDatabits.setSelectedItem(Databits.BITS_8);
		add(new JLabel("Port:"));
		add(cmbPort);
		add(new JLabel("Baudrate:"));
		add(cmbBaudrate);
		add(new JLabel("Data bits:"));
		add(cmbDatabits);
		add(new JLabel("Parity:"));
		add(cmbParity);
		add(new JLabel("Stop bits:"));
		add(cmbStopbits);
		add(new JLabel("Flow control:"));
		add(cmbFlowControl);
	}

	void update(Serial hw, boolean editable) {
		cmbPort.setSelectedItem(hw.getPortName());
		cmbBaudrate.setSelectedItem(hw.getBaudRate());
		cmbDatabits.setSelectedItem(hw.getDatabits());
		cmbParity.setSelectedItem(hw.getParity());
		cmbStopbits.setSelectedItem(hw.getStopbits());
		cmbFlowControl.setSelectedItem(hw.getFlowControl());
		cmbPort.setEnabled(editable);
		cmbBaudrate.setEnabled(editable);
		cmbDatabits.setEnabled(editable);
		cmbParity.setEnabled(editable);
		cmbStopbits.setEnabled(editable);
		cmbFlowControl.setEnabled(editable);
	}

	HwInterface getHwInterface() {
		try {
			Object port = cmbPort.getSelectedItem();
			// The baud rate goes through toString because a typed entry is a String rather than an
			// Integer. A null port becomes an empty string. Any failure, such as the baud text
			// "abc", is rethrown as IllegalStateException with the cause kept.
			return new Serial(Integer.parseInt(cmbBaudrate.getSelectedItem().toString().trim()),
					(Databits) cmbDatabits.getSelectedItem(), (Parity) cmbParity.getSelectedItem(),
					(Stopbits) cmbStopbits.getSelectedItem(), port == null ? "" : port.toString().trim(),
					(FlowControl) cmbFlowControl.getSelectedItem());
		} catch (Exception e) {
			throw new IllegalStateException("Serial interface: " + e.getMessage(), e);
		}
	}
}
