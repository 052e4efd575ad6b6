/*
 * Handles the buttons of the mask visualization list. Two add buttons append a freshly constructed
 * Matlab or Scilab/Xcos visualization, remove deletes the selected one, and modify opens an editor
 * whose fields depend on the visualization's class. Edits are written only when the editor dialog
 * is confirmed. The block info is refreshed afterwards so the list reflects additions and
 * removals.
 */
package at.lcm.x2c.gui.blockgenerator;

import at.lcm.x2c.core.structure.Visualization;
import at.lcm.x2c.core.structure.VisualizationMatlab;
import at.lcm.x2c.core.structure.VisualizationScilabXcos;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Adds, removes and modifies the Matlab and Scilab/Xcos visualizations of the mask.
 */
public class VisualizationListener implements ActionListener {

	private static final Logger logger = LogManager.getLogger(VisualizationListener.class);

	private final BlockGenerator gui;

	public VisualizationListener(BlockGenerator gui) {
		this.gui = gui;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		try {
			String selected = gui.mVisualizationList.getSelectedValue();
			// The add buttons need no selection, while remove and modify are ignored when nothing
			// is selected.
			if (e.getSource() == gui.mAddVisualMatlab) {
				gui.mBlock.getMask().addVisualization(new VisualizationMatlab());
			} else if (e.getSource() == gui.mAddVisualScilabXcos) {
				gui.mBlock.getMask().addVisualization(new VisualizationScilabXcos());
			} else if (e.getSource() == gui.mRemoveVisual && selected != null) {
				gui.mBlock.getMask().removeVisualization(selected);
			} else if (e.getSource() == gui.mModifyVisual && selected != null) {
				modify(gui.mBlock.getMask().getVisualization(selected));
			}
			gui.refreshBlockInfo();
		} catch (Exception ex) {
			logger.catching(ex);
			JOptionPane.showMessageDialog(gui, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
		}
	}

	/** Edits the script text of a visualization. */
	private void modify(Visualization visual) {
		if (visual instanceof VisualizationMatlab) {
			VisualizationMatlab matlab = (VisualizationMatlab) visual;
			JTextArea cmd = area("cmd", matlab.getCmd());
			// Cancel leaves the command unchanged.
			if (BlockPropertyListener.form(gui, "Matlab Visualization", "Command:", new JScrollPane(cmd))) {
				matlab.setCmd(cmd.getText());
			}
		} else if (visual instanceof VisualizationScilabXcos) {
			VisualizationScilabXcos xcos = (VisualizationScilabXcos) visual;
			JTextArea define = area("define", xcos.getScriptDefineSection());
			JTextArea plot = area("plot", xcos.getScriptPlotSection());
			JTextArea style = area("style", xcos.getScriptStyle());
			JTextField size = BlockPropertyListener.field("size", xcos.getBlockIconDefaultSize());
			// All four fields are written together, and only on OK.
			if (BlockPropertyListener.form(gui, "Scilab/Xcos Visualization", "Define section:", new JScrollPane(define),
					"Plot section:", new JScrollPane(plot), "Style:", new JScrollPane(style), "Default icon size:", size)) {
				xcos.setScriptDefineSection(define.getText());
				xcos.setScriptPlotSection(plot.getText());
				xcos.setScriptStyle(style.getText());
				// An empty or blank size field stores null instead of an empty string. Other text
				// is trimmed.
				xcos.setBlockIconDefaultSize(size.getText().trim().isEmpty() ? null : size.getText().trim());
			}
		}
	}

	/**
	 * Text areas are eight rows by forty columns, and the caller wraps them in scroll panes so
	 * long scripts stay inside the dialog. The name is set as on the fields built by
	 * BlockPropertyListener.
	 */
	private static JTextArea area(String name, String text) {
		JTextArea area = new JTextArea(text, 8, 40);
		area.setName(name);
		return area;
	}
}
