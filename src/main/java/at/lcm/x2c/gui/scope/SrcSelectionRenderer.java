/*
 * Draws each source-type entry as a label and greys out any type the model cannot currently
 * supply, with a tooltip saying why. The disabled cases match those in which SrcSelectionModel's
 * setSelectedItem returns without switching.
 */
package at.lcm.x2c.gui.scope;

import at.lcm.x2c.core.structure.Model;
import at.lcm.x2c.gui.scope.utils.Utils;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.border.EmptyBorder;

public class SrcSelectionRenderer extends JLabel implements ListCellRenderer {

	private static final long serialVersionUID = 1L;
	private JSourcePane mGui;

	SrcSelectionRenderer(JSourcePane gui) {
		mGui = gui;
		setOpaque(true);
		setBorder(new EmptyBorder(1, 1, 1, 1));
	}

	@Override
	public Component getListCellRendererComponent(JList list, Object value,
		int index, boolean isSelected, boolean cellHasFocus) {
		boolean isCellSelectable = true;

		Model mdl = mGui.mScope.getModel();

		// A combo box with no selection passes null, which is drawn as an empty label.
		if (value == null) {
			value = "";
		}
		setText(value.toString());
		setToolTipText(value.toString());

		if(value.toString().equals(SourceType.IOPORT.toString()) &&
			mdl.getInportMaskNames().length == 0 &&
			mdl.getOutportMaskNames().length == 0) {

			setToolTipText("No I/O ports found in model");
			isCellSelectable = false;
		}
		
		if(value.toString().equals(SourceType.BLOCKPORT.toString()) &&
			Utils.getPortBlocks(mdl).length == 0) {

			setToolTipText("No blocks found in model");
			isCellSelectable = false;
		}
		
		// A null list means variable names are not available at all, while an empty list means
		// none were found; both disable the entry.
		if(value.toString().equals(SourceType.VARNAME.toString())) {
			if (mGui.mVarNames == null) {
				setToolTipText("MAP file not supported for generic targets");
				isCellSelectable = false;
			} else if (mGui.mVarNames.length == 0) {
				setToolTipText("No variables found");
				isCellSelectable = false;
			}
		}
		
		setEnabled(isCellSelectable);

		// The address entry is never disabled, and a disabled entry does not get the selection
		// colours.
		if (isSelected && isCellSelectable) {
			setBackground(list.getSelectionBackground());
			setForeground(list.getSelectionForeground());
		} else {
			setBackground(list.getBackground());
			setForeground(list.getForeground());
		}

		return this;
	}

}
