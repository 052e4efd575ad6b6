/*
 * Base panel for showing one controller parameter: it keeps the parameter for subclasses, and its
 * updateGUI throws NotImplementedException, so a subclass must override it to refresh its display.
 */
package at.lcm.x2c.parameterEditor;

import at.lcm.x2c.core.NotImplementedException;
import at.lcm.x2c.core.structure.ControllerParameter;

import javax.swing.JPanel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class X2cParameterWidgetControllerParam extends JPanel {
	private static final long serialVersionUID = 1L;
	protected final static Logger logger = LogManager.getLogger(X2cParameterWidgetControllerParam.class);

	protected ControllerParameter controllerParameter;

	public X2cParameterWidgetControllerParam(ControllerParameter controllerParameter) {
		this.controllerParameter = controllerParameter;
	}

	/**
	 * Logs the exception as thrown before throwing it.
	 */
	public void updateGUI() {
		NotImplementedException e = new NotImplementedException("not implemented");
		logger.throwing(e);
		throw e;
	}
}
