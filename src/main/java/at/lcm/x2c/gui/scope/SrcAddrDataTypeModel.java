/*
 * Combo box model that lists every ControllerDataType name and keeps its selection in the panel's
 * source rather than in the model. Reading the selection returns the AddressSource's type name;
 * choosing a name gives the panel a new AddressSource with the same address and the chosen type.
 */
package at.lcm.x2c.gui.scope;

import at.lcm.x2c.scope.AddressSource;
import at.lcm.x2c.scope.SourceConfigType;
import at.lcm.x2c.utils.ControllerDataType;

import java.math.BigInteger;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;
import javax.swing.JOptionPane;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Combo box model for selecting the data type of an address source
 */

class SrcAddrDataTypeModel extends AbstractListModel implements ComboBoxModel {

	private static final long serialVersionUID = 1L;

	private static final Logger logger = LogManager.getLogger();

	private JSourcePane srcPanel;
	
	SrcAddrDataTypeModel(JSourcePane srcPanel) {
		this.srcPanel = srcPanel;
	}

	// AbstractListModel
	@Override
	public Object getElementAt(int index) {
		// Same order as ControllerDataType.values(), so index i shows the name of the i-th type.
		return ControllerDataType.values()[index].getName();
	}

	@Override
	public int getSize() {
		return ControllerDataType.values().length;
	}

	// ComboBoxModel
	@Override
	public Object getSelectedItem() {
		SourceConfigType src = srcPanel.getSource();

		// Any non-address source shows no selection.
		if (src != null && src instanceof AddressSource) {
			return ((AddressSource) src).getDataType().getName();
		} else {
			return null;
		}
	}

	// ComboBoxModel
	@Override
	public void setSelectedItem(Object selection) {
		SourceConfigType src = srcPanel.getSource();

		try {
			if (src != null && src instanceof AddressSource) {
				BigInteger address = ((AddressSource) src).getAddress();
				ControllerDataType datatype = ControllerDataType
						.fromName(selection.toString());

				// Replaces the source rather than changing it; an unknown name throws and lands in
				// the error dialog.
				srcPanel.setSource(new AddressSource(address, datatype));
			}
		} catch (Exception e) {
			logger.error(e);
			JOptionPane.showMessageDialog(srcPanel, e.getMessage(), "Error",
					JOptionPane.ERROR_MESSAGE);
		}
	}

}
