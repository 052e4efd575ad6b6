/*
 * Shows one double-valued block parameter as a prompt label, an expression text field and a number
 * spinner, and writes every edit back into the block parameter. While the panel is enabled,
 * exactly one of the two inputs can be edited. A double click in the spinner's text switches to
 * force mode, where the spinner value is stored as the parameter value. A double click in the
 * expression leaves force mode, so the expression decides the value. Each commit goes through
 * updateParameter, which stores the inputs and evaluates them. It then pushes the result into the
 * mask parameter and the spinner, converts the block's parameters, notifies the communicator when
 * it is online, and shows any collected errors as status text.
 */
package at.lcm.x2c.parameterEditor;

import at.lcm.bu21.general.dtypes.TData;
import at.lcm.bu21.general.dtypes.TNumeric;
import at.lcm.x2c.core.X2cBlockParameterSimple;
import at.lcm.x2c.core.structure.Block;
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

	/**
	 * When true, the spinner value is stored as the parameter value and spinner changes commit.
	 * When false, the stored value is cleared so the evaluated expression governs. The constructor
	 * takes the initial mode from the stored value.
	 */
	private boolean forceIsEnabled = false;
	private JTextField wgParameterExpression;	
	private SpinnerDouble wgParameterValue;
	
	public X2cParameterWidgetBlockParam_Double(X2cParameterEditor x2cParameterEditor, MaskParameter maskParameter,
			X2cBlockParameterSimple blockParameter) throws Exception {
		super(x2cParameterEditor,maskParameter,blockParameter);
		
		setLayout(new MigLayout("fill"));

		// determine prompt that will be used as label
		String txt;
		String prompt = this.maskParameter.getPrompt();
		// Falls back to the mask parameter's name when the prompt is null or "".
		if (prompt==null || prompt.isEmpty()) {
			txt = this.maskParameter.getName();
		} else {
			txt = prompt;
		}
		JLabel lblPrompt = new JLabel(txt);
		
		// add tooltip for prompt
		String mpDesc = maskParameter.getDescription();
		if (!mpDesc.isEmpty()) lblPrompt.setToolTipText(mpDesc);
		add(lblPrompt, "growx, wrap");
		
		wgParameterExpression = new JTextField(this.blockParameter.getExpression());
		add(wgParameterExpression, "split 2, growx");
		// Pressing Enter in the field and leaving it both commit the expression.
		wgParameterExpression.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				X2cParameterWidgetBlockParam.logger.debug(X2cParameterWidgetBlockParam.LISTENER_MARKER, e);
				updateParameter();
			}
		});
		wgParameterExpression.addFocusListener(new FocusAdapter() {
			public void focusLost(FocusEvent e) {
				X2cParameterWidgetBlockParam.logger.debug(X2cParameterWidgetBlockParam.LISTENER_MARKER, e);
				updateParameter();
			}
		});
		wgParameterExpression.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent event) {
				X2cParameterWidgetBlockParam.logger.debug(X2cParameterWidgetBlockParam.LISTENER_MARKER, event);
				// A double click leaves force mode, which makes the expression field editable
				// again.
				if (event.getClickCount() == 2) {
					X2cParameterWidgetBlockParam.logger.debug("parameterExpression double clicked, removing force");
					updateForceStatus(false);
				}
			}
		});

				
		// The spinner is built from the stored format, and updateParameter stores getConfigAsXML()
		// back as the format, so the spinner setup carries over between sessions.
		wgParameterValue  = new SpinnerDouble(this.blockParameter.getFormat());
		TData val = this.blockParameter.getParameterValue();
		// Only element (0,0) of a numeric value seeds the spinner. A non-numeric value leaves the
		// spinner at its initial value.
		if (val instanceof TNumeric) {
			TNumeric valN = (TNumeric) val;
			double v = valN.getReal(0,0);
			wgParameterValue.getModel().setValue(Double.valueOf(v));
		}

		add(wgParameterValue, "width 100px");
		// updateParameter itself writes the evaluated value into this model, so in force mode a
		// change here can lead back into updateParameter.
		wgParameterValue.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				X2cParameterWidgetBlockParam.logger.debug(X2cParameterWidgetBlockParam.LISTENER_MARKER, e);
				// ingore event when force is disabled
				if (forceIsEnabled) {
					updateParameter();
				}
			}
		});
		((JSpinner.DefaultEditor)wgParameterValue.getEditor()).getTextField().addFocusListener(new FocusListener() {
			@Override
			public void focusGained(FocusEvent e) {
				X2cParameterWidgetBlockParam.logger.debug(X2cParameterWidgetBlockParam.LISTENER_MARKER, e);
			}

			@Override
			public void focusLost(FocusEvent e) {
				X2cParameterWidgetBlockParam.logger.debug(X2cParameterWidgetBlockParam.LISTENER_MARKER, e);
				updateParameter();
			}
		});
		((JSpinner.DefaultEditor)wgParameterValue.getEditor()).getTextField().addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent event) {
				X2cParameterWidgetBlockParam.logger.debug(X2cParameterWidgetBlockParam.LISTENER_MARKER, event);
				// A double click on the spinner's text enters force mode, which disables the
				// expression field.
				if (event.getClickCount() == 2) {
					X2cParameterWidgetBlockParam.logger.debug("parameterValue double clicked, setting force");
					updateForceStatus(true);
				}
			}
		});

		// disable editing of ts_fact
		if (maskParameter.getName().equals("ts_fact")) {
			// This must run before updateForceStatus(), because that method disables both inputs
			// whenever the panel itself is disabled.
			setEnabled(false);
		}
		

		// initiate force status
		updateForceStatus();

		// initialize content (visual)
		updateParameter();
	}
	
	/**
	 * Takes force mode from the stored value: null or "" means the expression governs, and any
	 * other string, such as "2.5", means the value is forced.
	 */
	public void updateForceStatus() {
		String val = blockParameter.getValue();
		if (val==null || val.isEmpty()) {
			forceIsEnabled = false;
		} else {
			forceIsEnabled = true;
		}
		updateForceStatus(forceIsEnabled);
	}
	/**
	 * Applies the mode to both inputs and commits it at once. A disabled panel keeps both inputs
	 * disabled whatever the mode.
	 */
	private void updateForceStatus(boolean force) {
		forceIsEnabled = force;
		
		// specify visibility of widgets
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
	 * Stores expression, force value and format before eval(), so the evaluation uses the widget's
	 * current state. Each step that fails adds " :: message" to the status and does not stop the
	 * later steps. One commit can therefore show, for example, " :: evalError :: sendError".
	 */
	private void updateParameter() {
		X2cParameterWidgetBlockParam.logger.entry();
		final StringBuilder statusText = new StringBuilder();
		
		String expr = this.getExpression();
		blockParameter.setExpression(expr);
		
		if (forceIsEnabled) {
			Double v = (Double) wgParameterValue.getModel().getValue();
			// Stored as Double.toString, e.g. 2.5 becomes "2.5" and 0.0000001 becomes "1.0E-7".
			blockParameter.setValue(v.toString());
		} else {
			// remove force
			blockParameter.setValue(null);
		}
		
		// store the current spinner configuration as format
		blockParameter.setFormat(wgParameterValue.getConfigAsXML());
		
		// calculate the parameter value(s)
		blockParameter.eval();
		String evalResultStr = blockParameter.getEvaluationResultStr();
		String evalParameterValueStr  = blockParameter.getParameterValueStr();
		// Stays 0.0 when evaluation yields no numeric value. Only element (0,0) is shown.
		double evalParameterValue = 0.0;
		TData tmp = blockParameter.getParameterValue();
		if (tmp instanceof TNumeric) {
			TNumeric v = (TNumeric) tmp;
			evalParameterValue = v.getReal(0, 0); 
		}
		if (!blockParameter.isValid()) {
			statusText.append(" :: ");
			statusText.append(blockParameter.getEvaluationErrorMessage());
		}
		
		// show the evaluation result as tooltip of the expression
		wgParameterExpression.setToolTipText("value = " + evalResultStr);

		
		// set parameter to mask
		try {
			// The mask parameter gets the full string form of the result. The spinner gets only
			// element (0,0), or 0.0 for a non-numeric result.
			maskParameter.setValue(evalParameterValueStr);		
			wgParameterValue.getModel().setValue(evalParameterValue);
		} catch (Exception e) {
			X2cParameterWidgetBlockParam.logger.catching(e);
			statusText.append(" :: ");
			statusText.append(e.getLocalizedMessage());
		}
				
		// Conversion and the remote notification run even after an evaluation or mask error, and
		// each adds its own message.
		updateParameter_convertParameters(statusText);
		updateParameter_sendChange2Communicator(statusText, evalParameterValueStr);

		// update status
		try {
			// a null gui is valid
			if (x2cParameterEditor.gui != null) x2cParameterEditor.gui.setStatusText( statusText.toString() );
		} catch (Exception e) {
			logger.catching(e);
		}
		
		logger.exit(evalParameterValueStr);
	}
	
	/**
	 * Converts all parameters of the block. Errors during the conversion are
	 * appended to the status text.
	 * 
	 * @param statusText
	 */
	private void updateParameter_convertParameters(StringBuilder statusText) {
		try {
			x2cParameterEditor.x2cBlock.convertParameters();
		} catch (Exception e) {
			logger.catching(e);
			statusText.append(" :: ");
			statusText.append(e.getLocalizedMessage());
		}
	}
	
	/**
	 * Sends the evaluated string only while the communicator is online. The parameter is named by
	 * block name, system path, mask name and parameter name.
	 */
	private void updateParameter_sendChange2Communicator(StringBuilder statusText, String evalParameterValueStr) {
		try {
			if (x2cParameterEditor.isCommunicatorOnline()) {
				Block block = maskParameter.getDedicatedBlock();

				x2cParameterEditor.x2cManager.notifyLocalChange2Remote_BlockMaskParameter(
						block.getName(),
						block.getSystem().asSystemNames(true),
						block.getMaskName(),
						maskParameter.getName(),
						evalParameterValueStr);						
			}
		} catch (Exception e) {
			logger.catching(e);
			statusText.append(" :: ");
			statusText.append(e.getLocalizedMessage());
		}
	}
	
	/**
	 * Builds a readable key, e.g. mask "PI", parameter "kp", library "Lib" and block "B1" give
	 * "PI::kp (Lib.B1.double)".
	 */
	public String identifyParameter() {
		StringBuilder str = new StringBuilder();
		Block block = maskParameter.getDedicatedBlock();
		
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
		return "X2cParameterWidgetBlockParam_Double " + identifyParameter() + " [wgParameterExpression=" + wgParameterExpression
				+ ", wgParameterValue=" + wgParameterValue + ", wgParameterValue_model=" + wgParameterValue.getModel() + ", forceIsEnabled=" + forceIsEnabled + "]";
	}
}
