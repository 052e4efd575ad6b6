/*
 * Draws each I/O type entry as a label and greys out a type with no matching ports in the model,
 * with a tooltip saying why. SrcIoTypeModel's setSelectedItem refuses the same cases.
 */
package at.lcm.x2c.gui.scope;

import at.lcm.x2c.core.structure.Model;
import at.lcm.x2c.scope.IoBlockSource;
import at.lcm.x2c.scope.Scope;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.border.EmptyBorder;

public class SrcIoTypeRenderer extends JLabel implements ListCellRenderer {

	private static final long serialVersionUID = 1L;
	private Scope mScope;

	SrcIoTypeRenderer(Scope scope) {
		mScope = scope;
		setOpaque(true);
		setBorder(new EmptyBorder(1, 1, 1, 1));
	}

	/**
	 * One label is reused for every cell, so text, tooltip, enabled state and colours are all set
	 * on each call.
	 */
	@Override
	public Component getListCellRendererComponent(JList list, Object value,
		int index, boolean isSelected, boolean cellHasFocus) {
		boolean isCellSelectable = true;
		setText(value.toString());

		Model mdl = mScope.getModel();

		if(value.toString().equals(IoBlockSource.IoType.INPORT.toString()) &&
			mdl.getInportMaskNames().length == 0) {
			setToolTipText("No inports found in model");
			isCellSelectable = false;

		} else if (value.toString().equals(IoBlockSource.IoType.OUTPORT.toString()) &&
			mdl.getOutportMaskNames().length == 0) {
			setToolTipText("No outports found in model");
			isCellSelectable = false;

		} else {
			setToolTipText(value.toString());
		}

		setEnabled(isCellSelectable);

		// A disabled entry never takes the selection colours, even under the cursor.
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
