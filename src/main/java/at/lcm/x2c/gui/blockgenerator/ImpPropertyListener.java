/*
 * Writes edits of the selected implementation's fields back into the block model. Text fields
 * commit on Enter and on losing focus, the conversion combo box commits when an item becomes
 * selected, and the Advanced button opens a dialog. All three routes lead into one method that
 * picks the edited field by its event source. A failed edit is logged, the form is reloaded from
 * the implementation and an error dialog shows the message.
 */
package at.lcm.x2c.gui.blockgenerator;

import at.lcm.x2c.core.structure.Implementation;
import at.lcm.x2c.core.structure.JavaParameterConversion;
import at.lcm.x2c.core.structure.NoParameterConversion;
import at.lcm.x2c.core.structure.ParameterConversion;
import at.lcm.x2c.core.structure.ScriptParameterConversion;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Fields of the selected implementation, its conversion type and the Advanced settings.
 */
public class ImpPropertyListener implements ActionListener, FocusListener, ItemListener {

	private static final Logger logger = LogManager.getLogger(ImpPropertyListener.class);

	private final BlockGenerator gui;

	public ImpPropertyListener(BlockGenerator gui) {
		this.gui = gui;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		apply(e.getSource(), null);
	}

	/**
	 * Only leaving a field commits its text, so gaining focus needs no action.
	 */
	@Override
	public void focusGained(FocusEvent e) {
	}

	@Override
	public void focusLost(FocusEvent e) {
		apply(e.getSource(), null);
	}

	@Override
	public void itemStateChanged(ItemEvent e) {
		// A combo box change fires DESELECTED for the old item and SELECTED for the new one. Only
		// the latter carries the conversion type to switch to.
		if (e.getStateChange() == ItemEvent.SELECTED) {
			apply(e.getSource(), (ParameterConversion.ConversionType) e.getItem());
		}
	}

	private void apply(Object src, ParameterConversion.ConversionType convType) {
		// nothing to edit while the block has no implementation
		if (gui.mBlock.getExistingImplementationNames().length == 0) {
			return;
		}
		try {
			Implementation imp = gui.getSelectedImp();
			// The rename runs only when the text differs from the current name, so losing focus
			// without an edit does nothing.
			if (src == gui.mImpName && !gui.mImpName.getText().equals(imp.getName())) {
				String name = gui.mImpName.getText();
				boolean isDefault = imp == gui.mBlock.getDefaultImplementation();
				imp.setName(name);
				// The name is compared after setName to detect a name that setName did not take
				// over.
				if (!imp.getName().equals(name)) {
					throw new Exception("Invalid or existing implementation name '" + name + "'");
				}
				// The block's default is set by name, so it is pointed at the new name when the
				// renamed implementation was the default.
				if (isDefault) {
					gui.mBlock.setDefaultImplementation(name);
				}
				// The block info is refreshed first so the implementation combo box holds the new
				// name before it is selected and its info is reloaded.
				gui.refreshBlockInfo();
				gui.mImplementations.setSelectedItem(name);
				gui.refreshImpInfo();
			} else if (src == gui.impFriendlyName) {
				imp.setFriendlyName(gui.impFriendlyName.getText());
			} else if (src == gui.mImpDescription) {
				imp.setDescription(gui.mImpDescription.getText());
			} else if (src == gui.mImpId) {
				// A non-numeric ID throws NumberFormatException, which the handler below reports.
				imp.setId(Integer.parseInt(gui.mImpId.getText().trim()));
			} else if (src == gui.mImpAuthor) {
				imp.setAuthor(gui.mImpAuthor.getText());
			} else if (src == gui.mImpRevision) {
				imp.setRevision(gui.mImpRevision.getText());
			} else if (src == gui.mImpConvFnc && convType != null && convType != imp.getConversion().getType()) {
				switch (convType) {
				case Java:
					imp.setConversion(new JavaParameterConversion(imp));
					break;
				case Python:
					imp.setConversion(new ScriptParameterConversion(imp, ScriptParameterConversion.ScriptLanguage.Python));
					break;
				case JavaScript:
					imp.setConversion(new ScriptParameterConversion(imp, ScriptParameterConversion.ScriptLanguage.JavaScript));
					break;
				// Any other conversion type falls back to NoParameterConversion.
				default:
					imp.setConversion(new NoParameterConversion());
				}
			} else if (src == gui.mImpAdvanced) {
				advanced(imp);
			}
		} catch (Exception ex) {
			logger.catching(ex);
			// shows the implementation's values again before the message takes the focus
			gui.refreshImpInfo();
			JOptionPane.showMessageDialog(gui, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
		}
	}

	/** Update function, empty load function and the function link of the implementation. */
	private void advanced(Implementation imp) throws Exception {
		JCheckBox update = new JCheckBox("", imp.isUpdateEnabled());
		update.setName("updateEnabled");
		JCheckBox emptyLoad = new JCheckBox("", imp.isEmptyLoadFunctionAllowed());
		emptyLoad.setName("emptyLoad");
		JTextField linkBlock = BlockPropertyListener.field("linkBlock", imp.hasFunctionLink() ? imp.getFunctionLinkBlockname() : "");
		JTextField linkImp = BlockPropertyListener.field("linkImp", imp.hasFunctionLink() ? imp.getFunctionLinkImplementationName() : "");
		// Nothing is written unless the dialog is confirmed.
		if (BlockPropertyListener.form(gui, "Advanced", "Update function:", update, "Allow empty load function:", emptyLoad,
				"Function link block:", linkBlock, "Function link implementation:", linkImp)) {
			imp.setUpdateEnabled(update.isSelected());
			imp.allowEmptyLoadFunction(emptyLoad.isSelected());
			// An empty block name clears the link, even if an implementation name was typed.
			if (linkBlock.getText().trim().isEmpty()) {
				imp.clearFunctionLink();
			} else {
				imp.setFunctionLink(linkBlock.getText().trim(), linkImp.getText().trim());
			}
		}
	}
}
