package at.lcm.x2c.gui.communicator;

import at.lcm.x2c.core.structure.MaskComboBox;
import at.lcm.x2c.core.structure.MaskDataType;
import at.lcm.x2c.gui.utils.GuiUtils;

import java.awt.Component;

import javax.swing.AbstractCellEditor;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.TableCellEditor;

/**
 * Edits a mask parameter value: a drop-down of the items of a combo box parameter, a text field
 * for all other types. The edited value is the value text.
 */
class MaskDataTypeCellEditor extends AbstractCellEditor implements TableCellEditor {

	private static final long serialVersionUID = 1L;

	private JComponent component;

	@Override
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row,
			int column) {
		MaskDataType dataType = (MaskDataType) value;
		if (dataType instanceof MaskComboBox) {
			JComboBox<String> comboBox = new JComboBox<>(((MaskComboBox) dataType).getItemNames());
			comboBox.setSelectedItem(dataType.getValue());
			component = comboBox;
		} else {
			JTextField textField = new JTextField(dataType.getValue());
			textField.addActionListener(e -> stopCellEditing());
			component = textField;
		}
		component.setFont(component.getFont().deriveFont((float) GuiUtils.SCALED_FONT_SIZE));
		return component;
	}

	@Override
	public Object getCellEditorValue() {
		if (component instanceof JComboBox) {
			return ((JComboBox<?>) component).getSelectedItem();
		}
		return ((JTextField) component).getText();
	}
}
