/*
 * Backs the I/O type combo box, offering every IoType value and showing the type of the current
 * I/O block source. Choosing a type replaces the source with an I/O block source on the first mask
 * name of that type. That name is taken in the order the model returns, without the sort the I/O
 * block list applies.
 */
package at.lcm.x2c.gui.scope;

import at.lcm.x2c.core.structure.Model;
import at.lcm.x2c.scope.IoBlockSource;
import at.lcm.x2c.scope.SourceConfigType;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;
import javax.swing.JOptionPane;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

class SrcIoTypeModel extends AbstractListModel implements ComboBoxModel {

	private static final long serialVersionUID = 1L;
	private static final Logger logger = LogManager.getLogger();

	private JSourcePane gui;

	SrcIoTypeModel(JSourcePane gui) {
		this.gui = gui;

		// Follows the source-type list so the shown type is re-read when the pane switches source
		// kind.
		ListDataListener listener = new ListDataListener() {

			@Override public void intervalRemoved(ListDataEvent e) { }
			@Override public void intervalAdded(ListDataEvent e) { }

			@Override
			public void contentsChanged(ListDataEvent e) {
				fireContentsChanged(SrcIoTypeModel.this, -1, -1);
			}
		};

		this.gui.mSourceType.getModel().addListDataListener(listener);
	}

	@Override
	public Object getElementAt(int index) {
		return IoBlockSource.IoType.values()[index].toString();
	}

	@Override
	public int getSize() {
		return IoBlockSource.IoType.values().length;
	}

	@Override
	public Object getSelectedItem() {
		SourceConfigType src = gui.getSource();
		if(src != null && src instanceof IoBlockSource) {
			return ((IoBlockSource) src).getType().toString();
		}
		return null;
	}

	@Override
	public void setSelectedItem(Object item) {
		try {
			SourceConfigType src = gui.getSource();
			Model mdl = gui.mScope.getModel();
			if(src != null && src instanceof IoBlockSource) {
				// A type with no ports of its kind, or any other item, leaves the source alone and
				// returns before firing, so the combo keeps the old type. The renderer greys out
				// the same empty cases.
				if (item.toString().equals(IoBlockSource.IoType.INPORT.toString()) &&
					mdl.getInportMaskNames().length > 0) {

					gui.setSource(new IoBlockSource(
						gui.mScope,
						mdl.getInportMaskNames()[0],
						IoBlockSource.IoType.INPORT));
				} else if (item.toString().equals(IoBlockSource.IoType.OUTPORT.toString()) &&
					mdl.getOutportMaskNames().length > 0) {

					gui.setSource(new IoBlockSource(
						gui.mScope,
						mdl.getOutportMaskNames()[0],
						IoBlockSource.IoType.OUTPORT));
				} else {
					return;
				}
			}

			// Also reached when the current source is not an I/O block source; then only the
			// change event fires.
			fireContentsChanged(this, -1, -1);
		} catch (Exception ex) {
			logger.error(ex);
			JOptionPane.showMessageDialog(gui, ex.getMessage(), "Error",
				JOptionPane.ERROR_MESSAGE);
		}
	}

}
