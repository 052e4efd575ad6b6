/*
 * Non-modal dialog for picking or typing the library name of the edited block. The constructor
 * fills the editable combo box with the known library names, preselects the block's current
 * library and shows itself. OK writes the trimmed name into the block and closes the dialog, while
 * Cancel only closes it.
 */
package at.lcm.x2c.gui.blockgenerator;

import at.lcm.x2c.utils.LibraryUtils;

import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

import net.miginfocom.swing.MigLayout;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Window to choose the library the edited block belongs to.
 */
public class JLibrarySelection extends JDialog {

	private static final long serialVersionUID = 1L;

	private static final Logger logger = LogManager.getLogger(JLibrarySelection.class);

	/** Library names to choose from; a new name may be typed in. */
	final JComboBox<String> libraries = new JComboBox<String>();

	final JButton ok = new JButton("OK");

	public JLibrarySelection(BlockGenerator gui) {
		super(gui, "Library of block '" + gui.mBlock.getName() + "'");
		setLayout(new MigLayout("wrap 2", "[][grow,fill]"));
		try {
			for (String name : LibraryUtils.getLibraryNames()) {
				libraries.addItem(name);
			}
		} catch (Exception ex) {
			logger.catching(ex);
			JOptionPane.showMessageDialog(gui, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
		}
		libraries.setEditable(true);
		libraries.setSelectedItem(gui.mBlock.getLibraryName());
		JButton cancel = new JButton("Cancel");
		ok.addActionListener((ActionEvent e) -> {
			Object name = libraries.getSelectedItem();
			// A blank entry leaves the block's library name unchanged. Otherwise surrounding
			// spaces are stripped, so " motor " is stored as "motor".
			if (name != null && !name.toString().trim().isEmpty()) {
				gui.mBlock.setLibraryName(name.toString().trim());
			}
			dispose();
		});
		cancel.addActionListener((ActionEvent e) -> dispose());
		add(new JLabel("Library:"));
		add(libraries);
		add(ok, "skip, split 2, growx 0");
		add(cancel, "growx 0");
		pack();
		setLocationRelativeTo(gui);
		setVisible(true);
	}
}
