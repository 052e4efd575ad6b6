/*
 * Handles the add, remove and modify buttons of the block mask's parameter list. Add and modify
 * share one dialog. For a new parameter every field is editable, and the parameter is built and
 * added on OK. For an existing one the name, data type and combo items are locked, and only the
 * value, prompt, description and the two flags are written back. The block info is refreshed after
 * each action, and also after an error before the message is shown.
 */
package at.lcm.x2c.gui.blockgenerator;

import at.lcm.x2c.core.structure.MaskComboBox;
import at.lcm.x2c.core.structure.MaskDouble;
import at.lcm.x2c.core.structure.MaskParameter;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Adds, removes and modifies mask parameters (double or combo box).
 */
public class MaskParameterListener implements ActionListener {

	private static final Logger logger = LogManager.getLogger(MaskParameterListener.class);

	private final BlockGenerator gui;

	public MaskParameterListener(BlockGenerator gui) {
		this.gui = gui;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		try {
			String selected = gui.mMaskParameterList.getSelectedValue();
			if (e.getSource() == gui.mAddMaskParam) {
				// A null argument makes edit create a new parameter instead of changing one.
				edit(null);
			} else if (e.getSource() == gui.mRemoveMaskParam && selected != null) {
				gui.mBlock.getMask().removeMaskParameter(selected);
			} else if (e.getSource() == gui.mModifyMaskParam && selected != null) {
				edit(gui.mBlock.getMask().getMaskParameter(selected));
			}
			gui.refreshBlockInfo();
		} catch (Exception ex) {
			logger.catching(ex);
			gui.refreshBlockInfo();
			JOptionPane.showMessageDialog(gui, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
		}
	}

	/** Shows the fields of a new (param null) or existing parameter and applies them on OK. */
	private void edit(MaskParameter param) throws Exception {
		boolean isNew = param == null;
		JTextField name = BlockPropertyListener.field("name", isNew ? "" : param.getName());
		name.setEditable(isNew);
		JTextField prompt = BlockPropertyListener.field("prompt", isNew ? "" : param.getPrompt());
		JTextField description = BlockPropertyListener.field("description", isNew ? "" : param.getDescription());
		// The type starts at the double entry, the first in the list. An existing combo box
		// parameter switches it to the combo entry and shows its items joined by commas.
		JComboBox<String> type = new JComboBox<String>(new String[] { MaskDouble.DATATYPE, MaskComboBox.DATATYPE });
		type.setName("type");
		type.setEnabled(isNew);
		JTextField items = BlockPropertyListener.field("items", "");
		if (!isNew && param.getMaskDataType() instanceof MaskComboBox) {
			type.setSelectedItem(MaskComboBox.DATATYPE);
			items.setText(String.join(",", ((MaskComboBox) param.getMaskDataType()).getItemNames()));
		}
		items.setEditable(isNew);
		JTextField value = BlockPropertyListener.field("value", isNew ? "0" : param.getValue());
		// New parameters start out visible and changeable.
		JCheckBox visible = new JCheckBox("", isNew || param.isVisible());
		visible.setName("visible");
		JCheckBox changeable = new JCheckBox("", isNew || param.isChangeable());
		changeable.setName("changeable");
		if (!BlockPropertyListener.form(gui, isNew ? "Add Mask Parameter" : "Modify Mask Parameter " + param.getName(),
				"Name:", name, "Prompt:", prompt, "Description:", description, "Data type:", type,
				"Combo box items (comma separated):", items, "Value:", value, "Visible:", visible, "Changeable:", changeable)) {
			// On Cancel nothing is created or changed.
			return;
		}
		String strValue = value.getText().trim();
		if (isNew) {
			if (MaskComboBox.DATATYPE.equals(type.getSelectedItem())) {
				MaskComboBox combo = new MaskComboBox();
				// Items are split at commas and trimmed, and blank pieces are dropped. For
				// example, "a, ,b," gives the two items a and b.
				for (String item : items.getText().split(",")) {
					if (!item.trim().isEmpty()) {
						combo.addItem(item.trim());
					}
				}
				// The typed value becomes both the current and the default value of the combo box.
				combo.setValue(strValue);
				combo.setDefaultValue(strValue);
				param = new MaskParameter(name.getText().trim(), combo, visible.isSelected(), changeable.isSelected(),
						prompt.getText(), description.getText());
			} else {
				// The double type also receives the typed text for both of its arguments.
				param = new MaskParameter(name.getText().trim(), new MaskDouble(strValue, strValue), visible.isSelected(),
						changeable.isSelected(), prompt.getText(), description.getText());
			}
			// The parameter is added to the mask only after it has been fully built.
			gui.mBlock.getMask().addMaskParameter(param);
		} else {
			param.setValue(strValue);
			// updateData is called on the data type after the new value has been set.
			param.getMaskDataType().updateData();
			param.setPrompt(prompt.getText());
			param.setDescription(description.getText());
			param.setVisible(visible.isSelected());
			param.setChangeable(changeable.isSelected());
		}
	}
}
