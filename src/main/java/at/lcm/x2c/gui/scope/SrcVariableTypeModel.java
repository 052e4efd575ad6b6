/*
 * Links the data-type combo box to the source pane's current source. The shown selection is read
 * from that source each time. Picking a type replaces the source with a new variable source of
 * that type. A listener on the source-type combo's model makes this box refresh whenever that
 * model reports changed contents.
 */
package at.lcm.x2c.gui.scope;

import at.lcm.x2c.scope.SourceConfigType;
import at.lcm.x2c.scope.VariableSource;
import at.lcm.x2c.utils.ControllerDataType;

import javax.swing.JOptionPane;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Combo box model for selecting the data type of a variable source; lists the data types as
 * {@link SrcAddrDataTypeModel} does.
 */
class SrcVariableTypeModel extends SrcAddrDataTypeModel {

	private static final long serialVersionUID = 1L;
	private static final Logger logger = LogManager.getLogger(SrcVariableTypeModel.class);

	private JSourcePane gui;

	SrcVariableTypeModel(JSourcePane gui) {
		super(gui);
		this.gui = gui;

		this.gui.mSourceType.getModel().addListDataListener(new ListDataListener() {

			@Override public void intervalAdded(ListDataEvent e) { }
			@Override public void intervalRemoved(ListDataEvent e) { }
			@Override
			public void contentsChanged(ListDataEvent e) {
				// The -1, -1 range points at no particular item, so the combo box just asks
				// getSelectedItem again and shows the type of the new source.
				fireContentsChanged(SrcVariableTypeModel.this, -1, -1);
			}
		});
	}

	@Override
	public Object getSelectedItem() {
		SourceConfigType src = gui.getSource();
		if (src instanceof VariableSource) {
			// The type's name is returned so it matches the entries the model lists. For any other
			// source kind the box shows no selection.
			return src.getDataType().getName();
		}
		return null;
	}

	@Override
	public void setSelectedItem(Object selection) {
		SourceConfigType src = gui.getSource();
		// A selection made while the source is not a variable source is ignored.
		if (src instanceof VariableSource) {
			try {
				// Keeps the variable and swaps only the data type.
				gui.setSource(new VariableSource(gui.mScope, ((VariableSource) src).getName(),
					ControllerDataType.fromName(selection.toString())));
			} catch (Exception ex) {
				// If building the new source fails, the old source stays and the message is shown
				// in a dialog.
				logger.error(ex);
				JOptionPane.showMessageDialog(gui, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
			}
		}
	}
}
