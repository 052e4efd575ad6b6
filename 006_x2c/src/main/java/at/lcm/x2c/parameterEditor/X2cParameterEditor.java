/*
 * Wraps one X2cBlock for parameter editing. The constructor evaluates the block's parameters, and
 * runGUI builds a GUI around this editor. The GUI reports its outcome through setIsResultValid,
 * and runGUI returns that flag as it stands once gui.runGUI() returns. Both online checks always
 * return false.
 */
package at.lcm.x2c.parameterEditor;

import at.lcm.x2c.core.X2cBlock;
import at.lcm.x2c.core.structure.M2cBlock;
import at.lcm.x2c.core.structure.Mask;
import at.lcm.x2c.core.structure.MaskParameter;
import at.lcm.x2c.scilab.xcos.x2cManager.X2cManager;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class X2cParameterEditor {
	protected static final Logger logger = LogManager.getLogger(X2cParameterEditor.class);
	protected final X2cManager x2cManager = X2cManager.getInstance();

	X2cBlock x2cBlock;
	static boolean send2Target = true;
	static boolean send2TargetOnChange = true;

	private boolean isResultValid = false;
	X2cParameterEditorGUI gui;

	/**
	 * Leaves x2cBlock and gui unset, so methods that use the block need a subclass or a later
	 * assignment.
	 */
	protected X2cParameterEditor() {
	}

	public X2cParameterEditor(X2cBlock block) {
		logger.entry(new Object[] { block });
		this.x2cBlock = block;
		// Parameters are evaluated on every construction, before any GUI exists.
		x2cBlock.evaluateParameter();
		logger.exit();
	}

	public boolean runGUI() throws Exception {
		logger.entry();
		try {
			this.gui = X2cParameterEditorGUI.getNewInstance(this);
			this.gui.runGUI();
		} catch (Exception e) {
			logger.catching(e);
			throw e;
		}
		// Stays false unless the GUI called setIsResultValid(true) before gui.runGUI() returned.
		return (Boolean) logger.exit(isResultValid);
	}

	public X2cBlock getX2cBlock() {
		return this.x2cBlock;
	}

	/**
	 * Package-private, so only classes in this package, such as the GUI, can change the flag.
	 */
	void setIsResultValid(boolean isValid) {
		this.isResultValid = isValid;
	}

	public boolean isResultValid() {
		return (Boolean) logger.exit(isResultValid);
	}

	public boolean isCommunicatorOnline() {
		return false;
	}

	public boolean isTargetOnline() {
		return false;
	}
	
	@Override
	public String toString() {
		return "X2cParameterEditor [x2cBlock=" + x2cBlock + ", isResultValid=" + isResultValid + "]";
	}

	public String identifyBlock() {
		return "X2cParameterEditor [x2cBlock=" + x2cBlock + ", isResultValid=" + isResultValid + "]";
	}

	/**
	 * Writes one line per mask parameter, in the order getMaskParameterNames gives. Any exception
	 * stops the loop, and its message is appended after the lines already written.
	 */
	public String printBlockParameter() {
		StringBuilder ret = new StringBuilder();

		try {
			M2cBlock block = x2cBlock.getM2cBlock();
			Mask mask = block.getMask();

			for (String parameterName : mask.getMaskParameterNames()) {
				MaskParameter maskParameter = mask.getMaskParameter(parameterName);
				ret.append(maskParameter.toString());
				ret.append("\n");
			}
		} catch (Exception e) {
			logger.catching(e);
			ret.append(e.getMessage());
		}

		return ret.toString();
	}

}
