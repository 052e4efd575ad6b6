/*
 * Backs the variable-name combo box, listing the pane's variable names and showing the name of the
 * current variable source. Choosing a name replaces the source with a variable source of that
 * name, keeping the current data type.
 */
package at.lcm.x2c.gui.scope;

import at.lcm.x2c.scope.SourceConfigType;
import at.lcm.x2c.scope.VariableSource;
import at.lcm.x2c.utils.ControllerDataType;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;
import javax.swing.JOptionPane;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SrcVariableNameModel extends AbstractListModel implements
	ComboBoxModel {

	private static final long serialVersionUID = 1L;
	private static final Logger logger = LogManager.getLogger();

	private JSourcePane gui;

	SrcVariableNameModel(JSourcePane gui) {
		this.gui = gui;

		// Follows the source-type list so the shown name is re-read when the pane switches to or
		// from variable sources.
		ListDataListener listener = new ListDataListener() {

			@Override public void intervalAdded(ListDataEvent e) { }
			@Override public void intervalRemoved(ListDataEvent e) { }
			@Override
			public void contentsChanged(ListDataEvent e) {
				fireContentsChanged(SrcVariableNameModel.this, -1, -1);
			}
		};

		this.gui.mSourceType.getModel().addListDataListener(listener);
	}

	@Override
	public Object getElementAt(int index) {
		return gui.mVarNames[index];
	}

	@Override
	public int getSize() {
		// A null name list counts as empty.
		if (gui.mVarNames == null) return 0;
		return gui.mVarNames.length;
	}

	@Override
	public Object getSelectedItem() {
		SourceConfigType src = gui.getSource();
		if(src != null && src instanceof VariableSource) {
			return ((VariableSource) src).getName();
		}

		return null;
	}

	@Override
	public void setSelectedItem(Object selection) {
		SourceConfigType src = gui.getSource();
		// Ignored unless the current source is a variable source. An exception from building the
		// new source is logged and shown in an error dialog.
		if(src != null && src instanceof VariableSource) {
			try {
				ControllerDataType datatype = ((VariableSource) src).getDataType();
				String name = selection.toString();
				gui.setSource(new VariableSource(gui.mScope, name, datatype));
			} catch (Exception ex) {
				logger.error(ex);
				JOptionPane.showMessageDialog(gui, ex.getMessage(), "Error",
					JOptionPane.ERROR_MESSAGE);
			}
		}
	}

}
