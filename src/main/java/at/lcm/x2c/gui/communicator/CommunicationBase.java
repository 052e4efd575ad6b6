/*
 * Abstract frame that holds the state its subclasses share: the protocol, the connection and
 * permission flags, the current model, and the suffixes, descriptions and default names for
 * configuration and model files. It declares no methods, so subclasses read and write these fields
 * directly.
 */
package at.lcm.x2c.gui.communicator;

import at.lcm.x2c.communication.protocol.Protocol;
import at.lcm.x2c.core.structure.Model;

import javax.swing.JFrame;

public abstract class CommunicationBase extends JFrame {

	private static final long serialVersionUID = 1L;
	
	protected final static String COMMCFG_SUFFIX = "ccf";
	protected final static String COMMCFG_DESC = "Communicator Configuration File";
	protected final static String GUICFG_SUFFIX = "gcf";
	protected final static String GUICFG_DESC = "GUI Configuration File";

	/**
	 * Each default name joins a base name and a suffix, so this gives "CommConfig.ccf" and the
	 * next line gives "GuiConfig.gcf".
	 */
	protected final static String COMMCFG_FILENAME = "CommConfig" + "." + COMMCFG_SUFFIX;
	protected final static String GUICFG_FILENAME = "GuiConfig" + "." + GUICFG_SUFFIX;
	
	protected final static String MODEL_SUFFIX = "xml";
	protected final static String MODEL_DESC = "X2C Model File";
	
	protected Protocol protocol;
	protected boolean isConnected = false;
	protected boolean allowFlash = false;
	protected boolean allowScope = false;
	protected boolean autoConnect = false;
	
	protected Model model;
	
}
