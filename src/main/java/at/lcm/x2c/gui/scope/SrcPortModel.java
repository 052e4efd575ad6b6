/*
 * Backs the port combo box by listing the ports of the block in the current block-port source. A
 * chosen port is written back as a new source on the same block. Because it follows the block
 * combo, choosing a block refreshes this list, and that choice resets the port to the block's
 * first one.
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

class SrcPortModel extends AbstractListModel implements ComboBoxModel {

	private static final long serialVersionUID = 1L;
	private static final Logger logger = LogManager.getLogger();

	private JSourcePane gui;

	SrcPortModel(JSourcePane gui) {
		this.gui = gui;

		// Registered on the block combo's model. updateUI on the port combo makes it redraw with
		// the new block's port names.
		ListDataListener listener = new ListDataListener() {

			@Override public void intervalRemoved(ListDataEvent e) { }
			@Override public void intervalAdded(ListDataEvent e) { }
			
			@Override
			public void contentsChanged(ListDataEvent e) {
				fireContentsChanged(SrcPortModel.this, -1, -1);
				SrcPortModel.this.gui.mPortName.updateUI();
			}
		};

		SrcPortModel.this.gui.mBlockName.getModel().addListDataListener(listener);
	}

	/** Get names of the ports */
	private String[] getPortNames() {
		SourceConfigType src = gui.getSource();
		if(src != null && src instanceof BlockPortSource) {
			return Utils.getPortNames(((BlockPortSource) src).getBlock());
		}

		return null;
	}

	@Override
	public int getSize() {
		String[] portNames = getPortNames();
		return portNames != null ? portNames.length : 0;
	}

	@Override
	public Object getElementAt(int index) {
		String[] portNames = getPortNames();
		if (portNames != null) {
			return portNames[index];
		}
		return null;
	}

	/** selection was changed, write it to the source config */
	@Override
	public void setSelectedItem(Object selection) {
		try {
			SourceConfigType src = gui.getSource();
			// Keeps the block name of the current source. Nothing changes if the source is of
			// another kind.
			if(src != null && src instanceof BlockPortSource) {
				String blockName = ((BlockPortSource) src).getBlockName();
				gui.setSource(new BlockPortSource(
					gui.mScope, blockName, selection.toString()));
			}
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
			return ((BlockPortSource) src).getPortName();
		}
		return null;
	}

}
