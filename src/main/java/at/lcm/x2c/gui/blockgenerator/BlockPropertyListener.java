package at.lcm.x2c.gui.blockgenerator;

import at.lcm.x2c.core.structure.Implementation;

import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Block fields (name, prompt, description, ID, author, revision), license selection and editing,
 * adding and removing implementations.
 */
public class BlockPropertyListener implements ActionListener, FocusListener {

	private static final Logger logger = LogManager.getLogger(BlockPropertyListener.class);

	private final BlockGenerator gui;

	public BlockPropertyListener(BlockGenerator gui) {
		this.gui = gui;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		apply(e.getSource());
	}

	@Override
	public void focusGained(FocusEvent e) {
	}

	@Override
	public void focusLost(FocusEvent e) {
		apply(e.getSource());
	}

	private void apply(Object src) {
		try {
			if (src == gui.mBlockName) {
				gui.mBlock.setName(gui.mBlockName.getText());
			} else if (src == gui.mBlockPrompt) {
				gui.mBlock.setPrompt(gui.mBlockPrompt.getText());
			} else if (src == gui.mBlockDescription) {
				gui.mBlock.setDescription(gui.mBlockDescription.getText());
			} else if (src == gui.mBlockId) {
				gui.mBlock.setId(Integer.parseInt(gui.mBlockId.getText().trim()));
			} else if (src == gui.mBlockAuthor) {
				gui.mBlock.setAuthor(gui.mBlockAuthor.getText());
			} else if (src == gui.mBlockRevision) {
				gui.mBlock.setRevision(gui.mBlockRevision.getText());
			} else if (src == gui.mLicenseType) {
				LicenseTypeComboBoxEntry entry = (LicenseTypeComboBoxEntry) gui.mLicenseType.getSelectedItem();
				if (entry != null) {
					gui.licenseTypeComboBoxEntry = entry;
					gui.mBlock.setLicense(entry.getLicense());
				}
			} else if (src == gui.mLicenseEdit) {
				editLicense();
			} else if (src == gui.mAddImp) {
				String name = JOptionPane.showInputDialog(gui, "Name of the new implementation:", "Add Implementation",
						JOptionPane.QUESTION_MESSAGE);
				if (name != null) {
					Implementation imp = new Implementation();
					imp.setName(name);
					if (!imp.getName().equals(name)) {
						throw new Exception("Invalid implementation name '" + name + "'");
					}
					gui.mBlock.addImplementation(imp);
					refresh(name);
				}
			} else if (src == gui.mRemoveImp) {
				Implementation imp = gui.getSelectedImp();
				if (JOptionPane.showConfirmDialog(gui, "Remove implementation '" + imp.getName() + "'?", "Remove Implementation",
						JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
					gui.mBlock.removeImplementation(imp.getName());
					refresh(null);
				}
			}
		} catch (Exception ex) {
			logger.catching(ex);
			// shows the block's values again before the message takes the focus
			gui.refreshBlockInfo();
			JOptionPane.showMessageDialog(gui, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
		}
	}

	/** Edits the text of the selected license; the block keeps it as its own license. */
	private void editLicense() {
		LicenseTypeComboBoxEntry entry = (LicenseTypeComboBoxEntry) gui.mLicenseType.getSelectedItem();
		JTextArea text = new JTextArea(entry.getLicense().getText(), 20, 80);
		text.setName("licenseText");
		if (form(gui, "Edit License", "License text:", new JScrollPane(text))) {
			entry.getLicense().setText(text.getText());
			gui.mBlock.setLicense(entry.getLicense());
		}
	}

	/** Shows the block again and selects the named implementation (or the first one). */
	private void refresh(String impName) {
		gui.refreshBlockInfo();
		if (impName != null) {
			gui.mImplementations.setSelectedItem(impName);
		}
		gui.refreshImpInfo();
	}

	/**
	 * Shows an OK/Cancel form of labels and fields.
	 * @param labelsAndFields label text followed by its field, repeated
	 * @return true for OK
	 */
	static boolean form(Component parent, String title, Object... labelsAndFields) {
		JPanel pane = new JPanel(new GridLayout(0, 2, 5, 5));
		for (int i = 0; i < labelsAndFields.length; i += 2) {
			pane.add(new JLabel((String) labelsAndFields[i]));
			pane.add((JComponent) labelsAndFields[i + 1]);
		}
		return JOptionPane.showConfirmDialog(parent, pane, title, JOptionPane.OK_CANCEL_OPTION,
				JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION;
	}

	/** A text field with a component name, so that it can be found. */
	static JTextField field(String name, String text) {
		JTextField field = new JTextField(text, BlockGenerator.TEXTELEMENT_WIDTH);
		field.setName(name);
		return field;
	}
}
