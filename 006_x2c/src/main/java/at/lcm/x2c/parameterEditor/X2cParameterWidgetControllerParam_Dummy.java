/*
 * Read-only panel that shows a controller parameter's description, name and value as three labels
 * in one row. Only the value label is kept as a field, because updateGUI rewrites just that text
 * from the parameter, both at the end of construction and on later calls.
 */
package at.lcm.x2c.parameterEditor;

import at.lcm.x2c.core.structure.ControllerParameter;

import javax.swing.JLabel;

import net.miginfocom.swing.MigLayout;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class X2cParameterWidgetControllerParam_Dummy extends X2cParameterWidgetControllerParam {

	private static final long serialVersionUID = 1L;
	/**
	 * This logger hides the base class logger, so code in this class logs under this class name.
	 */
	protected final static Logger logger = LogManager.getLogger(X2cParameterWidgetControllerParam_Dummy.class);

	private JLabel wgLblParameterValue;

	public X2cParameterWidgetControllerParam_Dummy(ControllerParameter controllerParameter) {
		super(controllerParameter);

		// The description column grows and the value column is 100 px wide.
		setLayout(new MigLayout("", "[grow][][100px]", "[]"));

		JLabel wgLblParameterDescription = new JLabel(this.controllerParameter.getDescription());
		wgLblParameterDescription.setToolTipText(this.controllerParameter.getDescription());
		add(wgLblParameterDescription, "growx,wmin 10");

		JLabel wgLblParameterName = new JLabel(this.controllerParameter.getName());
		add(wgLblParameterName, "");

		wgLblParameterValue = new JLabel();
		add(wgLblParameterValue, "alignx right");

		// Runs last so the value label exists before its text is set.
		updateGUI();
	}

	@Override
	public void updateGUI() {
		wgLblParameterValue.setText(controllerParameter.getValue());
	}
}
