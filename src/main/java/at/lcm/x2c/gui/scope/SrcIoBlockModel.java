/*
 * Backs the I/O block combo box and maps its selection to and from the current I/O block source.
 * It lists either the inport or the outport mask names, chosen by that source's type. Selecting a
 * name keeps the current I/O type and only swaps the block name.
 */
package at.lcm.x2c.gui.scope;

import at.lcm.x2c.scope.IoBlockSource;
import at.lcm.x2c.scope.SourceConfigType;

import java.util.Arrays;
import java.util.Comparator;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;
import javax.swing.JOptionPane;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

class SrcIoBlockModel extends AbstractListModel implements ComboBoxModel {

	private static final long serialVersionUID = 1L;
	private static final Logger logger = LogManager.getLogger();

	private JSourcePane gui;

	SrcIoBlockModel(JSourcePane gui) {
		this.gui = gui;

		// Fires when the I/O type list changes, so the name list is re-read for the new type.
		// updateUI reinstalls the name combo's UI delegate so it redraws with the new entries.
		ListDataListener listener = new ListDataListener() {

			@Override public void intervalRemoved(ListDataEvent e) { }
			@Override public void intervalAdded(ListDataEvent e) { }

			@Override
			public void contentsChanged(ListDataEvent e) {
				fireContentsChanged(SrcIoBlockModel.this, -1, -1);
				SrcIoBlockModel.this.gui.mIoBlockName.updateUI();
			}
		};

		this.gui.mIoType.getModel().addListDataListener(listener);
	}

	@Override
	public Object getElementAt(int index) {
		return getPortNames()[index];
	}

	@Override
	public int getSize() {
		// If the source is not an I/O block source, or its type is neither inport nor outport, the
		// port list is null and counts as an empty list.
		if (getPortNames() == null) return 0;
		return getPortNames().length;
	}

	@Override
	public Object getSelectedItem() {
		SourceConfigType src = gui.getSource();
		if(src != null && src instanceof IoBlockSource) {
			return ((IoBlockSource) src).getName();
		}
		return null;
	}

	@Override
	public void setSelectedItem(Object item) {
		try {
			SourceConfigType src = gui.getSource();
			// Does nothing when the current source is not an I/O block source.
			if(src != null && src instanceof IoBlockSource) {
				gui.setSource(new IoBlockSource(
					gui.mScope,
					item.toString(),
					((IoBlockSource) src).getType()));
			}
		} catch (Exception ex) {
			logger.error(ex);
			JOptionPane.showMessageDialog(gui, ex.getMessage(), "Error",
				JOptionPane.ERROR_MESSAGE);
		}
	}

	/** get sorted array of port names for the current I/O type */
	private String[] getPortNames() {
		SourceConfigType src = gui.getSource();
		if(src instanceof IoBlockSource) {
			String[] portNames;
			switch(((IoBlockSource) src).getType()) {
				case INPORT:
					portNames = gui.mScope.getModel().getInportMaskNames();
					break;
				case OUTPORT:
					portNames = gui.mScope.getModel().getOutportMaskNames();
					break;
				default:
					return null;
			}

			// Sorts case-insensitively, so "inB", "InA" become "InA", "inB". getElementAt and
			// getSize each rebuild and re-sort the list, so an index refers to the same name
			// across calls.
			Arrays.sort(portNames, new Comparator<String>() {
				@Override
				public int compare(String o1, String o2) {
					return o1.toLowerCase().compareTo(o2.toLowerCase());
				}
			});

			return portNames;
		}

		return null;
	}

}
