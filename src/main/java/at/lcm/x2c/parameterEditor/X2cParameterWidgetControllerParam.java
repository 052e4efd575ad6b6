/*
 * Base panel for controller parameter widgets; it holds the controller parameter for subclasses to
 * read.
 */
package at.lcm.x2c.parameterEditor;

import at.lcm.x2c.core.NotImplementedException;
import at.lcm.x2c.core.structure.ControllerParameter;

import javax.swing.JPanel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class X2cParameterWidgetControllerParam extends JPanel {
	private static final long serialVersionUID = 1L;
	protected static final Logger logger = LogManager.getLogger(X2cParameterWidgetControllerParam.class);

	protected ControllerParameter controllerParameter;

	public X2cParameterWidgetControllerParam(ControllerParameter controllerParameter) {
		this.controllerParameter = controllerParameter;
	}

	/**
	 * This base version always logs and throws NotImplementedException, so any subclass that may
	 * be refreshed must override it.
	 */
	public void updateGUI() {
		NotImplementedException e = new NotImplementedException("not implemented");
		logger.throwing(e);
		throw e;
	}
}
