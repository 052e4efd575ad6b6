/*
 * Edits one double-valued block mask parameter through a prompt label, an expression text field
 * and a numeric spinner. The panel is either forced, where the spinner value is stored on the
 * block parameter and the expression field is disabled, or not forced, where the stored value is
 * cleared and only the expression is editable; double-clicking a field switches the mode. Each
 * commit runs updateParameter, which writes the widgets into the block parameter, evaluates it,
 * shows the result, converts the block's parameters, notifies the communicator when online and
 * posts collected errors to the editor status bar.
 */
package at.lcm.x2c.parameterEditor;

import at.lcm.bu21.general.dtypes.TData;
import at.lcm.bu21.general.dtypes.TNumeric;
import at.lcm.x2c.core.X2cBlockParameterSimple;
import at.lcm.x2c.core.structure.M2cBlock;
import at.lcm.x2c.core.structure.MaskParameter;
import at.lcm.x2c.parameterEditor.widget.SpinnerDouble;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import net.miginfocom.swing.MigLayout;

public class X2cParameterWidgetBlockParam_Double extends X2cParameterWidgetBlockParam {
	private static final long serialVersionUID = 1L;

	private JTextField wgParameterExpression;
	private SpinnerDouble wgParameterValue;
	/**
	 * 
	 * <p>
	 * is forced := forceIsEnabled = true <br>
	 * not forced := forceIsEnabled = false
	 */
	private boolean forceIsEnabled = false;

	public X2cParameterWidgetBlockParam_Double(X2cParameterEditor x2cParameterEditor, MaskParameter maskParameter, X2cBlockParameterSimple blockParameter) throws Exception {
		super(x2cParameterEditor, maskParameter, blockParameter);
		/** Initialize GUI_ */
		setLayout(new MigLayout("", "[10px:100px,grow,shrink 99,left][100px:100px:100px,grow 0,shrink 0]", "[][]"));

		String name = this.maskParameter.getName();
		String prompt = this.maskParameter.getPrompt();
		
		String txt;
		// A prompt that already begins with the name is shown as is: name "Kp" with prompt "Kp
		// gain" gives "Kp gain", prompt "gain" gives "Kp: gain", and a null prompt gives "Kp:
		// null".
		if(prompt != null && prompt.startsWith(name)) {
			txt = prompt;
		} else {
			txt = name + ": " + prompt;
		}
		
		JLabel lblPrompt = new JLabel(txt);
		lblPrompt.setToolTipText(this.maskParameter.getDescription());

		add(lblPrompt, "cell 0 0 2 1,alignx left");

		// Add Expression
		wgParameterExpression = new JTextField(this.blockParameter.getExpression());
		add(wgParameterExpression, "cell 0 1,growx");
		// Pressing Enter in the expression field and leaving it both commit the expression.
		wgParameterExpression.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				logger.debug(LISTENER_MARKER, e);
				X2cParameterWidgetBlockParam_Double.this.updateParameter();
			}
		});
		wgParameterExpression.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				logger.debug(LISTENER_MARKER, e);
				X2cParameterWidgetBlockParam_Double.this.updateParameter();
			}
		});
		wgParameterExpression.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent event) {
				logger.debug(LISTENER_MARKER, event);
				// A double-click on the expression switches to not forced, so the expression
				// drives the value again.
				if (event.getClickCount() == 2) {
					logger.debug("parameterExpression double clicked, removing force");
					updateForceStatus(false);
				}
			}
		});

		// Add Value
		wgParameterValue = new SpinnerDouble(this.blockParameter.getFormat());
		// The spinner starts at element (0,0) of the current numeric value; for a non-numeric
		// value it is left as constructed.
		TData val = this.blockParameter.getParameterValue();
		if (val instanceof TNumeric) {
			TNumeric valN = (TNumeric) val;
			double v = valN.getReal(0, 0);
			wgParameterValue.getModel().setValue(v);
		}
		add(wgParameterValue, "cell 1 1,growx");
		wgParameterValue.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				logger.debug(LISTENER_MARKER, e);
				// Only in forced mode does a spinner change commit at once; otherwise the spinner
				// just shows the evaluated result and its changes are not written back.
				if (forceIsEnabled) {
					X2cParameterWidgetBlockParam_Double.this.updateParameter();
				} else {
					// force is not active
					// We do not change the value automatically for block parameters that will be calculated
				}
			}
		});
		((JSpinner.DefaultEditor) wgParameterValue.getEditor()).getTextField().addFocusListener(new FocusListener() {

			@Override
			public void focusGained(FocusEvent e) {
				logger.debug(LISTENER_MARKER, e);

			}

			@Override
			public void focusLost(FocusEvent e) {
				logger.debug(LISTENER_MARKER, e);
				// Leaving the spinner's text field commits in either mode.
				X2cParameterWidgetBlockParam_Double.this.updateParameter();
			}
		});
		((JSpinner.DefaultEditor) wgParameterValue.getEditor()).getTextField().addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent event) {
				logger.debug(LISTENER_MARKER, event);
				// A double-click on the spinner text forces the value.
				if (event.getClickCount() == 2) {
					logger.debug("parameterValue double clicked, setting force");
					X2cParameterWidgetBlockParam_Double.this.updateForceStatus(true);
				}
			}
		});

		/** Check if enabled */
		if (maskParameter.getName().equals("ts_fact")) {
			// This runs before updateForceStatus so that the disabled panel leaves both fields
			// disabled.
			setEnabled(false);
		}
		
		/** Apply force status and initialize parameter */
		updateForceStatus();
		updateParameter();
	}

	/**
	 * A non-null, non-empty stored value means forced, so a value saved earlier restores forced
	 * mode when the widget is built.
	 */
	public void updateForceStatus() {
		String val = this.blockParameter.getValue();
		if (val != null && !val.isEmpty()) {
			forceIsEnabled = true;
		} else {
			forceIsEnabled = false;
		}
		updateForceStatus(forceIsEnabled);
	}

	/**
	 * Enables exactly one of the two fields, or neither when the panel itself is disabled, then
	 * recommits so the block parameter matches the new mode.
	 */
	private void updateForceStatus(boolean force) {
		forceIsEnabled = force;
		if (isEnabled()) {
			wgParameterValue.setEnabled(forceIsEnabled);
			wgParameterExpression.setEnabled(!forceIsEnabled);
		} else {
			wgParameterValue.setEnabled(false);
			wgParameterExpression.setEnabled(false);
		}
		updateParameter();
	}

	private String getExpression() {
		return wgParameterExpression.getText();
	}

	/**
	 * Expression, value and format are set before eval so the evaluation sees the current widget
	 * state; errors from the later steps are appended to one status string instead of stopping the
	 * update.
	 */
	private void updateParameter() {
		logger.entry();

		StringBuilder statusText = new StringBuilder();
		
		String expr = getExpression();
		blockParameter.setExpression(expr);
		if (forceIsEnabled) {
			// The cast requires the spinner model to hold a Double.
			Double v = (Double) wgParameterValue.getModel().getValue();
			blockParameter.setValue(v.toString());
		} else {
			// Clearing the value makes updateForceStatus() read this parameter as not forced next
			// time.
			blockParameter.setValue(null);
		} // end if
		blockParameter.setFormat(wgParameterValue.getConfigAsXML());
		blockParameter.eval();

		String evalResultStr = blockParameter.getEvaluationResultStr();
		String evalParameterValueStr = blockParameter.getParameterValueStr();
		double evalParameterValue;
		TData tmp = blockParameter.getParameterValue();
		// A missing or non-numeric result shows as 0. Only element (0,0) of the numeric result is used.
		if (tmp instanceof TNumeric) {
			TNumeric v = (TNumeric) tmp;
			evalParameterValue = v.getReal(0, 0);
		} else {
			evalParameterValue = 0;
		}
		if (!blockParameter.isValid()) {
			statusText.append(" :: ");
			statusText.append(blockParameter.getEvaluationErrorMessage());
		} // end if

		wgParameterExpression.setToolTipText("value = " + evalResultStr);

		// A failure here is logged and added to the status, and the conversion and notification
		// steps still run.
		try {
			maskParameter.setValue(evalParameterValueStr);
			wgParameterValue.getModel().setValue(evalParameterValue);
		} catch (Exception e) {
			logger.catching(e);
			statusText.append(" :: ");
			statusText.append(e.getLocalizedMessage());
		} // end try-catch

		updateParameter_convertParameters(statusText);
		// An invalid evaluation plus a failed conversion gives the status " :: <eval error> ::
		// <conversion error>".
		updateParameter_sendChange2Communicator(statusText, evalParameterValueStr);

		try {
			// The status bar is set only when the editor has a GUI; failures there are only
			// logged.
			if (x2cParameterEditor.gui != null) {
				x2cParameterEditor.gui.setStatusText(statusText.toString());
			} // end if
		} catch (Exception e) {
			logger.catching(e);
		} // end try-catch
		logger.exit(evalParameterValueStr);
	}

	private void updateParameter_convertParameters(StringBuilder statusText) {
		try {
			x2cParameterEditor.x2cBlock.convertParameters();
		} catch (Exception e) {
			logger.catching(e);
			statusText.append(" :: ");
			statusText.append(e.getLocalizedMessage());
		} // end try-catch
	}

	private void updateParameter_sendChange2Communicator(StringBuilder statusText, String evalParameterValueStr) {
		try {
			// The evaluated value string is sent only while the communicator is online.
			if (x2cParameterEditor.isCommunicatorOnline()) {
				x2cParameterEditor.x2cManager.notifyLocalChange2Romete_BlockMaskParameter(maskParameter.getDedicatedBlock().getName(), maskParameter.getDedicatedBlock().getMaskName(),
						maskParameter.getName(), evalParameterValueStr);
			} // end if
		} catch (Exception e) {
			logger.catching(e);
			statusText.append(" :: ");
			statusText.append(e.getLocalizedMessage());
		} // end try-catch
	}

	/**
	 * Builds a label such as "Mask::Kp (Lib.Block.double)" from the mask name, parameter name,
	 * library name and block name.
	 */
	public String identifyParameter() {
		StringBuilder str = new StringBuilder();

		M2cBlock block = maskParameter.getDedicatedBlock();
		str.append(block.getMaskName());
		str.append("::");
		str.append(maskParameter.getName());

		str.append(" (");
		str.append(block.getLibraryName());
		str.append(".");
		str.append(block.getName());
		str.append(".double)");

		return str.toString();
	}

	@Override
	public String toString() {
		return "X2cParameterWidgetBlockParam_Double " + identifyParameter() + " [wgParameterExpression=" + wgParameterExpression + ", wgParameterValue=" + wgParameterValue + ", wgParameterValue_model="
				+ wgParameterValue.getModel() + ", forceIsEnabled=" + forceIsEnabled + "]";
	}
}
