/*
 * Edits the host and port of a TCP/IP interface. update copies them from an existing TCPIP object
 * and locks or unlocks the fields. getHwInterface builds a new TCPIP from the trimmed host text
 * and the spinner value.
 */
package at.lcm.x2c.gui.communicator;

import at.lcm.communication.hardware.HwInterface;
import at.lcm.communication.hardware.TCPIP;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

import net.miginfocom.swing.MigLayout;

/**
 * Host and port of a TCP/IP interface.
 */
class TcpIpConfigPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	final JTextField txtHost = new JTextField(15);
	/**
	 * Ports 1 to 65535, default 12666. The "#" editor set below drops digit grouping, so the port
	 * is not shown with a separator, as in 12,666.
	 */
	final JSpinner spnPort = new JSpinner(new SpinnerNumberModel(12666, 1, 65535, 1));

	TcpIpConfigPanel() {
		super(new MigLayout("wrap 2", "[][grow,fill]"));
		spnPort.setEditor(new JSpinner.NumberEditor(spnPort, "#"));
		add(new JLabel("Host:"));
		add(txtHost);
		add(new JLabel("Port:"));
		add(spnPort);
	}

	void update(TCPIP hw, boolean editable) {
		txtHost.setText(hw.getHost());
		spnPort.setValue(hw.getPort());
		txtHost.setEditable(editable);
		spnPort.setEnabled(editable);
	}

	HwInterface getHwInterface() {
		return new TCPIP(txtHost.getText().trim(), ((Number) spnPort.getValue()).intValue());
	}
}
