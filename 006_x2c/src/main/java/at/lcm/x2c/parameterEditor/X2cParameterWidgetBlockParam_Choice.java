/*
 * Panel that edits one block mask parameter whose mask data type is a combo box, with a label, an
 * expression text field and a combo box of the mask's item names. A force flag decides which of
 * the two fields counts: when it is on, the combo selection is stored as the block parameter's
 * value and the expression field is disabled. When it is off, the stored value is cleared and the
 * expression applies. Double-clicking either field switches the mode, and every change runs
 * updateParameter. That method writes the parameter, evaluates it, updates the mask and combo box,
 * notifies the remote side when online, and shows errors on the editor GUI.
 */
package at.lcm.x2c.parameterEditor;

import at.lcm.bu21.general.dtypes.TData;
import at.lcm.bu21.general.dtypes.TString;
import at.lcm.x2c.core.NotImplementedException;
import at.lcm.x2c.core.X2cBlockParameterSimple;
import at.lcm.x2c.core.structure.MaskComboBox;
import at.lcm.x2c.core.structure.MaskDataType;
import at.lcm.x2c.core.structure.MaskParameter;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

public class X2cParameterWidgetBlockParam_Choice extends X2cParameterWidgetBlockParam {
	private static final long serialVersionUID = 1L;

	/**
	 * When true, the combo selection overrides the expression as the parameter's value.
	 */
	private boolean forceIsEnabled;

	private MaskComboBox maskParameterData;
	/**
	 * Item names copied from the MaskComboBox; the combo box model is built from this list.
	 */
	private final ArrayList<String> choiceItems;

	private JTextField wgParameterExpression;

	private JComboBox wgParameterValue;
	private ComboBoxModel wgParameterValue_model; // DefaultComboBoxModel


	/**
	 * Create the panel.
	 * 
	 * @throws Exception
	 */
	public X2cParameterWidgetBlockParam_Choice(X2cParameterEditor x2cParameterEditor, MaskParameter maskParameter,
			X2cBlockParameterSimple blockParameter) throws Exception {
		super(x2cParameterEditor, maskParameter, blockParameter);
		logger.entry();

		this.choiceItems = new ArrayList<String>();

		MaskDataType mdt = this.maskParameter.getMaskDataType();
		// Precondition: the mask parameter must carry a MaskComboBox, otherwise construction
		// fails.
		if (!(mdt instanceof MaskComboBox)) {
			Exception e = new Exception("Wrong MaskDataType, expected MaskComboBox but got "
					+ mdt.getClass().getName());
			logger.throwing(e);
			throw e;
		}
		maskParameterData = (MaskComboBox) mdt;
		for (String item : maskParameterData.getItemNames()) {
			choiceItems.add(item);
		}

		// Two columns: the label spans both in row 0, and row 1 holds the growing expression field
		// and the 100px combo box.
		setLayout(new MigLayout("", "[10px:100px,grow][100px:100px,shrink 0]", "[][]"));

		String name = this.maskParameter.getName();
		String prompt = this.maskParameter.getPrompt();
		String txt;

		// A prompt that already starts with the name is shown as is; otherwise, e.g. name "Gain"
		// and prompt "Factor" give "Gain: Factor", and a null prompt gives "Gain: null".
		if (prompt != null && prompt.startsWith(name)) {
			txt = prompt;
		} else {
			txt = name + ": " + prompt;
		}
		JLabel lblPrompt = new JLabel(txt);
		lblPrompt.setToolTipText(this.maskParameter.getDescription());
		add(lblPrompt, "cell 0 0 2 1");

		wgParameterExpression = new JTextField();
		wgParameterExpression.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent me) {
				logger.debug(LISTENER_MARKER, me);
				if (me.getClickCount() == 2) {
					logger.debug("parameterExpression double clicked, removing force");
					updateForceStatus(false);
				}
			}
		});
		wgParameterExpression.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				logger.debug(LISTENER_MARKER, e);
				updateParameter();
			}
		});

		wgParameterExpression.setText(this.blockParameter.getExpression());
		add(wgParameterExpression, "cell 0 1,growx");

		String val = blockParameter.getValue();

		// A non-empty stored value means a forced choice and starts in force mode. Without one the
		// constructor throws, so a built panel always has a combo box, and the other methods use
		// it without null checks.
		if (val != null && !val.isEmpty()) {
			forceIsEnabled = true;
			wgParameterValue_model = new DefaultComboBoxModel<Object>(choiceItems.toArray());
			wgParameterValue = new JComboBox(wgParameterValue_model);
			wgParameterValue.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent e) {
					if (e.getClickCount() == 2) {
						logger.debug("parameterValue double clicked, setting force");
						updateForceStatus(true);
					}
				}
			});
			wgParameterValue.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					logger.debug(LISTENER_MARKER, e);
					updateParameter();
				}
			});
			add(wgParameterValue, "cell 1 1,growx");
			// When val differs from the model's current selection, the model change makes the
			// combo box fire its action listener, so updateParameter can already run here.
			wgParameterValue_model.setSelectedItem(val);
			logger.debug("setSelectedItem: {}", val);
			logger.debug("getSelectedItem: {}", wgParameterValue_model.getSelectedItem());

			// disable fields if it is the DataType
			if (this.maskParameter.getName().equals("DataType")) {
				logger.debug("disable fields, use implementation");
				wgParameterValue.setEnabled(false);
				wgParameterExpression.setEnabled(false);
			} else {
				wgParameterValue.setEnabled(forceIsEnabled);
				wgParameterExpression.setEnabled(!forceIsEnabled);
			}
		} else {
			forceIsEnabled = false;
			throw new NotImplementedException();
		}

		logger.exit();
	}

	/**
	 * Re-derives the force flag from the stored value, then reapplies enabling and re-evaluates.
	 */
	public void updateForceStatus() {
		String val = blockParameter.getValue();
		if (val != null && !val.isEmpty()) {
			forceIsEnabled = true;
		} else {
			forceIsEnabled = false;
		}
		updateForceStatus(forceIsEnabled);
	}

	private void updateForceStatus(boolean force) {

		forceIsEnabled = force;
		// A disabled panel keeps both fields disabled even in force mode.
		if (isEnabled()) {
			wgParameterValue.setEnabled(forceIsEnabled);
			wgParameterExpression.setEnabled(!forceIsEnabled);
		} else {
			wgParameterValue.setEnabled(false);
			wgParameterExpression.setEnabled(false); // this widget must not be
													 // activated!!!
		}
		updateParameter();
	}

	private String getExpression() {
		return wgParameterExpression.getText();
	}

	private void updateParameter() {
		logger.entry();

		StringBuilder statusText = new StringBuilder();
		String expr = getExpression();

		// The expression is always written, even in force mode, so leaving force mode keeps the
		// typed expression.
		blockParameter.setExpression(expr);
		if (forceIsEnabled) {
			// combobox-entries are force value
			String v = (String) wgParameterValue_model.getSelectedItem();
			blockParameter.setValue(v);
		} else {
			// expression is set
			blockParameter.setValue(null); // null means remove forced value
		}

		// Evaluation runs only after both expression and forced value are set, so the result
		// reflects the current mode.
		blockParameter.eval();

		String evalResultStr = blockParameter.getEvaluationResultStr();

		String evalParameterValue;
		TData tmp = blockParameter.getParameterValue();
		if (tmp != null) {
			// The evaluated parameter value is read as a string; when there is none, the empty
			// string is used below.
			TString tmp2 = (TString) tmp;
			evalParameterValue = tmp2.getString();
		} else {
			evalParameterValue = "";
		}

		// Messages accumulate with a " :: " prefix, e.g. " :: bad expr :: not connected".
		if (!blockParameter.isValid()) {
			statusText.append(" :: ");
			statusText.append(blockParameter.getEvaluationErrorMessage());
		}

		wgParameterExpression.setToolTipText("value = " + evalResultStr);

		try {
			// Both the mask value and the combo selection follow the evaluated result, so in
			// expression mode the combo shows what the expression produced.
			maskParameter.setValue(evalParameterValue);
			wgParameterValue_model.setSelectedItem(evalParameterValue);
		} catch (Exception e) {
			logger.catching(e);
			statusText.append(" :: ");
			statusText.append(e.getLocalizedMessage());
		}

		try {
			// The remote side is notified only while the communicator is online; a failure is
			// added to the status and does not stop the GUI update.
			if (x2cParameterEditor.isCommunicatorOnline()) {
				x2cParameterEditor.x2cManager.notifyLocalChange2Romete_BlockMaskParameter(
						maskParameter.getDedicatedBlock().getName(),
						maskParameter.getDedicatedBlock().getMaskName(),
						maskParameter.getName(),
						evalParameterValue);
			}
		} catch (Exception e) {
			logger.catching(e);
			statusText.append(" :: ");
			statusText.append(e.getLocalizedMessage());
		}

		try {
			// Without an editor GUI the collected status text is dropped.
			if (x2cParameterEditor.gui != null) {
				x2cParameterEditor.gui.setStatusText(statusText.toString());
			}
		} catch (Exception e) {
			logger.catching(e);
		}

		logger.exit(evalParameterValue);
	}

}
