/*
 * Turns the hex text of the address field into a new address source when the user presses Enter or
 * leaves the field. The new source keeps the old data type.
 */
package at.lcm.x2c.gui.scope;

import at.lcm.x2c.scope.AddressSource;
import at.lcm.x2c.scope.SourceConfigType;
import at.lcm.x2c.utils.ControllerDataType;

import java.awt.AWTEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.math.BigInteger;

import javax.swing.JTextField;

public class SrcAddrListener implements ActionListener, FocusListener {

	private JSourcePane gui;

	protected SrcAddrListener(JSourcePane gui) {
		this.gui = gui;
	}

	@Override
	public void focusGained(FocusEvent e) {
	}

	@Override
	public void focusLost(FocusEvent e) {
		doWork(e);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		doWork(e);
	}

	/**
	 * Works only when the event comes from a JTextField. Parsing is base 16 with no prefix, so
	 * "1A" gives 26, but "0x1A" or an empty field throws, and the field is reset to the current
	 * address in hex.
	 */
	private void doWork(AWTEvent ev) {
		SourceConfigType src = gui.getSource();
		JTextField txtAddress = (JTextField) ev.getSource();

		if (src != null && src instanceof AddressSource) {
			ControllerDataType datatype = ((AddressSource) src).getDataType();
			try {
				BigInteger address = new BigInteger(txtAddress.getText(), 16);
				gui.setSource(new AddressSource(gui.mScope, address, datatype));
			} catch (NumberFormatException nfEx) {
				txtAddress.setText(src.getAddress().toString(16));
			}
		}
	}

}
