/*
 * Backs the source-type combo box, listing every SourceType and deriving the selected one from the
 * class of the current source. Choosing a type installs a default source of that kind and shows
 * only the matching sub-pane. It then fires a selection change, the kind of event the block, I/O
 * type and variable-name models watch for on the source-type combo's model.
 */
package at.lcm.x2c.gui.scope;

import at.lcm.x2c.core.structure.Block;
import at.lcm.x2c.core.structure.Model;
import at.lcm.x2c.gui.scope.utils.Utils;
import at.lcm.x2c.scope.AddressSource;
import at.lcm.x2c.scope.BlockPortSource;
import at.lcm.x2c.scope.IoBlockSource;
import at.lcm.x2c.scope.SourceConfigType;
import at.lcm.x2c.scope.VariableSource;
import at.lcm.x2c.utils.ControllerDataType;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.Comparator;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;
import javax.swing.JOptionPane;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

class SrcSelectionModel extends AbstractListModel implements ComboBoxModel {

	private static final long serialVersionUID = 1L;
	private static final Logger logger = LogManager.getLogger();

	private JSourcePane gui;

	SrcSelectionModel(JSourcePane gui) {
		this.gui = gui;
	}

	@Override
	public Object getElementAt(int index) {
		return SourceType.values()[index].toString();
	}

	@Override
	public int getSize() {
		return SourceType.values().length;
	}

	@Override
	public Object getSelectedItem() {
		// A source of none of the four kinds, including no source at all, is reported in an error
		// dialog and shown as no selection.
		try {
			SourceConfigType src = gui.getSource();
			if(src instanceof AddressSource) {
				return SourceType.ADDRESS.toString();
			} else if (src instanceof BlockPortSource) {
				return SourceType.BLOCKPORT.toString();
			} else if (src instanceof IoBlockSource) {
				return SourceType.IOPORT.toString();
			} else if (src instanceof VariableSource) {
				return SourceType.VARNAME.toString();
			} else {
				throw new Exception("Invalid source type");
			}
		} catch (Exception ex) {
			logger.error(ex);
			JOptionPane.showMessageDialog(gui, ex.getMessage(), "Error",
				JOptionPane.ERROR_MESSAGE);
			return null;
		}
	}

	@Override
	public void setSelectedItem(Object selection) {
		Model mdl = gui.mScope.getModel();
		try {
			// Each type gets a default: address 0 as INT16; the first port of the first port
			// block; the first inport, else the first outport, after a case-insensitive sort; or
			// the first variable name as INT16.
			if(selection.toString().equals(SourceType.ADDRESS.toString())) {
				gui.setSource(new AddressSource(gui.mScope, BigInteger.ZERO,
					ControllerDataType.INT16));
				gui.updateGui();
			} else if(selection.toString().equals(SourceType.BLOCKPORT.toString()) &&
				Utils.getPortBlocks(mdl).length > 0) {
				Block[] blocks = Utils.getPortBlocks(gui.mScope.getModel());
				gui.setSource(new BlockPortSource(
					gui.mScope,
					Utils.getPortBlockNames(gui.mScope.getModel())[0],
					Utils.getPortNames(blocks[0])[0]));
			} else if (selection.toString().equals(SourceType.IOPORT.toString())) {
				String[] inportNames = gui.mScope.getModel().getInportMaskNames();
				Arrays.sort(inportNames, new Comparator<String>() {
					@Override
					public int compare(String o1, String o2) {
						return o1.toLowerCase().compareTo(o2.toLowerCase());
					}
				});

				String[] outportNames = gui.mScope.getModel().getOutportMaskNames();
				Arrays.sort(outportNames, new Comparator<String>() {
					@Override
					public int compare(String o1, String o2) {
						return o1.toLowerCase().compareTo(o2.toLowerCase());
					}
				});

				if (inportNames.length > 0) {
					gui.setSource(new IoBlockSource(gui.mScope, inportNames[0],
						IoBlockSource.IoType.INPORT));
				} else if (outportNames.length > 0) {
					gui.setSource(new IoBlockSource(gui.mScope, outportNames[0],
						IoBlockSource.IoType.OUTPORT));
				} else {
					// With no inports or outports, or with no variable names below, the method
					// returns before switching panes or firing. The combo then keeps showing the
					// previous type, and the renderer greys out these same choices.
					return;
				}
			} else if (selection.toString().equals(SourceType.VARNAME.toString())) {
				if (gui.mVarNames == null || gui.mVarNames.length <= 0) {
					return;
				}

				gui.setSource(new VariableSource(gui.mScope,
					gui.mVarNames[0], ControllerDataType.INT16));
			} else {
				return;
			}

			// Exactly one sub-pane stays visible, the one whose type equals the selection.
			gui.addressPane.setVisible(selection.toString().
				equals(SourceType.ADDRESS.toString()));
			gui.blockportPane.setVisible(selection.toString().
				equals(SourceType.BLOCKPORT.toString()));
			gui.ioBlockPane.setVisible(selection.toString().
				equals(SourceType.IOPORT.toString()));
			gui.varNamePane.setVisible(selection.toString().
				equals(SourceType.VARNAME.toString()));

			// The -1,-1 range signals a selection change, so the combo re-reads getSelectedItem
			// from the new source.
			fireContentsChanged(this, -1, -1);
		} catch (Exception ex) {
			logger.error(ex);
			JOptionPane.showMessageDialog(gui, ex.getMessage(), "Error",
				JOptionPane.ERROR_MESSAGE);
		}
	}

}
