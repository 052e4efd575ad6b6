/*
 * Backs the block combo box of the source pane and lists the blocks that have ports. It reads and
 * writes its selection through the pane's current source and keeps no selection of its own.
 * Picking a block makes a block-port source on that block's first port.
 */
package at.lcm.x2c.gui.scope;

import at.lcm.x2c.gui.scope.utils.Utils;
import at.lcm.x2c.scope.BlockPortSource;
import at.lcm.x2c.scope.SourceConfigType;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;
import javax.swing.JOptionPane;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

class SrcBlockModel extends AbstractListModel implements ComboBoxModel {

	private static final long serialVersionUID = 1L;
	private static final Logger logger = LogManager.getLogger();

	private JSourcePane gui;

	SrcBlockModel(JSourcePane gui) {
		this.gui = gui;

		// Re-fires source-type list changes so this combo re-reads its selection when the type
		// switches. The -1,-1 range marks a selection change rather than changed rows.
		ListDataListener listener = new ListDataListener() {

			@Override public void intervalRemoved(ListDataEvent e) { }
			@Override public void intervalAdded(ListDataEvent e) { }

			@Override
			public void contentsChanged(ListDataEvent e) {
				fireContentsChanged(SrcBlockModel.this, -1, -1);
			}
		};

		this.gui.mSourceType.getModel().addListDataListener(listener);
	}

	/** Selection was changed, write it to the source config */
	@Override
	public void setSelectedItem(Object item) {
		// Any exception, including one from taking port 0 of a block with no ports, is logged and
		// shown in an error dialog, and no change event is fired.
		try {
			gui.setSource(new BlockPortSource(
				gui.mScope,
				item.toString(),
				Utils.getPortNames(gui.mScope.getModel().getBlock(
					item.toString()))[0]));

			fireContentsChanged(this, -1, -1);
		} catch (Exception ex) {
			logger.error(ex);
			JOptionPane.showMessageDialog(gui, ex.getMessage(), "Error",
				JOptionPane.ERROR_MESSAGE);
		}
	}

	/** get the selection from the source config */
	@Override
	public Object getSelectedItem() {
		SourceConfigType src = gui.getSource();
		if(src != null && src instanceof BlockPortSource) {
			return ((BlockPortSource) src).getBlock().getMaskName();
		}
		return null;
	}

	/** get the size of the list of blocks */
	@Override
	public int getSize() {
		return getBlockNames().length;
	}

	/** get the ith element of the list of blocks */
	@Override
	public Object getElementAt(int index) {
		// The list is rebuilt on every call, so size and elements follow the current model.
		return getBlockNames()[index];
	}

	/** get array of port block names */
	private String[] getBlockNames() {
		return Utils.getPortBlockNames(gui.mScope.getModel());
	}

}
