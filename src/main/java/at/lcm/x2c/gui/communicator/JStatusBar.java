/*
 * Shows a fixed row of labels inside an etched border, one per field, and callers set a field's
 * text by its zero-based index.
 */
package at.lcm.x2c.gui.communicator;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * Status bar with a fixed number of text fields in one row.
 */
class JStatusBar extends JPanel {

	private static final long serialVersionUID = 1L;

	private final JLabel[] fields;

	JStatusBar(int fieldCount) {
		super(new MigLayout("insets 2, gap 2"));
		setBorder(BorderFactory.createEtchedBorder());
		// The field count cannot change later, so setText with an index outside 0..fieldCount-1
		// throws ArrayIndexOutOfBoundsException.
		fields = new JLabel[fieldCount];
		for (int i = 0; i < fieldCount; i++) {
			fields[i] = new JLabel();
			add(fields[i]);
		}
	}

	void setText(int index, String text) {
		fields[index].setText(text);
	}
}
