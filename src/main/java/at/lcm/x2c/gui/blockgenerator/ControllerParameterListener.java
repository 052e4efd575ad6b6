/*
 * Handles the add, remove and modify buttons of the selected implementation's controller parameter
 * list. Add and modify share one dialog, which loads the parameter's values into fields and writes
 * them back only on OK. Afterwards the implementation info is refreshed so the list shows the
 * change. Any exception is logged, the view is reloaded from the model and the message is shown in
 * an error dialog.
 */
package at.lcm.x2c.gui.blockgenerator;

import at.lcm.bu21.general.dtypes.TNumeric;
import at.lcm.x2c.core.structure.ControllerParameter;
import at.lcm.x2c.core.structure.Implementation;
import at.lcm.x2c.gui.utils.ControllerDataTypeModel;
import at.lcm.x2c.utils.ControllerDataType;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Adds, removes and modifies the controller parameters of the selected implementation.
 */
public class ControllerParameterListener implements ActionListener {

	private static final Logger logger = LogManager.getLogger(ControllerParameterListener.class);

	private final BlockGenerator gui;

	public ControllerParameterListener(BlockGenerator gui) {
		this.gui = gui;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		try {
			Implementation imp = gui.getSelectedImp();
			String selected = gui.mCtrlParameterList.getSelectedValue();
			if (e.getSource() == gui.mAddCtrlParam) {
				ControllerParameter param = new ControllerParameter();
				// A new parameter is added only if the dialog was confirmed, so Cancel leaves the
				// implementation unchanged.
				if (edit(param, true)) {
					imp.addControllerParameter(param);
				}
			} else if (e.getSource() == gui.mRemoveCtrlParam && selected != null) {
				imp.removeControllerParameter(selected);
			} else if (e.getSource() == gui.mModifyCtrlParam && selected != null) {
				edit(imp.getControllerParameter(selected), false);
			}
			// This runs even when no branch matched, for example when remove is pressed with
			// nothing selected.
			gui.refreshImpInfo();
		} catch (Exception ex) {
			logger.catching(ex);
			gui.refreshImpInfo();
			JOptionPane.showMessageDialog(gui, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
		}
	}

	/** Shows the parameter's fields; on OK they are written into the parameter. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private boolean edit(ControllerParameter param, boolean isNew) throws Exception {
		JTextField name = BlockPropertyListener.field("name", isNew ? "" : param.getName());
		// The name can be typed only for a new parameter, because remove and modify look
		// parameters up by it.
		name.setEditable(isNew);
		JTextField description = BlockPropertyListener.field("description", isNew ? "" : param.getDescription());
		JComboBox type = new JComboBox(new ControllerDataTypeModel());
		type.setName("type");
		// A new parameter starts as INT16 with the value 0.
		type.setSelectedItem(isNew ? ControllerDataType.INT16.getName() : param.getDataType().getName());
		JTextField value = BlockPropertyListener.field("value", isNew ? "0" : param.getData().toFullString());
		if (!BlockPropertyListener.form(gui, isNew ? "Add Controller Parameter" : "Modify Controller Parameter",
				"Name:", name, "Description:", description, "Data type:", type, "Value:", value)) {
			return false;
		}
		if (isNew) {
			param.setName(name.getText().trim());
		}
		// If fromName or the TNumeric parse throws, the fields already written stay changed, and
		// the exception reaches the error handler in actionPerformed. A new parameter is then not
		// added.
		param.setDescription(description.getText());
		param.setDataType(ControllerDataType.fromName(type.getSelectedItem().toString()));
		param.setValue(new TNumeric(value.getText().trim()));
		param.updateData();
		return true;
	}
}
