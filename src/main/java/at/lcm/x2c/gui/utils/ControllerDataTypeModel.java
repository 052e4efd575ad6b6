package at.lcm.x2c.gui.utils;

import at.lcm.x2c.utils.ControllerDataType;

import javax.swing.DefaultComboBoxModel;

/**
 * Combo box model listing the names of all controller data types.
 */
public class ControllerDataTypeModel extends DefaultComboBoxModel<String> {

	private static final long serialVersionUID = 1L;

	public ControllerDataTypeModel() {
		for (ControllerDataType type : ControllerDataType.values()) {
			addElement(type.getName());
		}
	}
}
