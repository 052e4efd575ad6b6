/*
 * Shows a controller parameter read-only as two labels: its name, with the description as tooltip
 * when that is not empty, and its current value aligned right.
 */
package at.lcm.x2c.parameterEditor;

import at.lcm.x2c.core.structure.ControllerParameter;

import javax.swing.JLabel;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class X2cParameterWidgetControllerParam_Dummy extends X2cParameterWidgetControllerParam {
	private static final long serialVersionUID = 1L;
	protected static final Logger logger = LogManager.getLogger(X2cParameterWidgetControllerParam_Dummy.class);
	private JLabel wgLblParameterValue;

	public X2cParameterWidgetControllerParam_Dummy(ControllerParameter impParam) {
		super(impParam);

		setLayout(new MigLayout("fill"));
		
		JLabel wgLblParameterName = new JLabel(controllerParameter.getName());
		add(wgLblParameterName, "grow");
		String ipDesc = impParam.getDescription();
		if (!ipDesc.isEmpty()) wgLblParameterName.setToolTipText(ipDesc);
		
		wgLblParameterValue = new JLabel();
		wgLblParameterValue.setHorizontalAlignment(SwingConstants.RIGHT);
		add(wgLblParameterValue, "alignx right");
		
		// Called only after the value label exists, because updateGUI writes into it. The base
		// constructor does not call it.
		updateGUI();
	}

	@Override
	public void updateGUI() {
		// Shows the parameter's current value string. Callers refresh it after the value changes.
		wgLblParameterValue.setText(controllerParameter.getValue());
	}
}
