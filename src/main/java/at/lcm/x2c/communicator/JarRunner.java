/*
 * Starts RmiCommunicatorManager through JavaUtils.run and shows an error dialog if that call
 * throws an IOException.
 */
package at.lcm.x2c.communicator;

import at.lcm.x2c.gui.communicator.RmiCommunicatorManager;
import at.lcm.x2c.utils.JavaUtils;

import java.io.IOException;

import javax.swing.JOptionPane;

public class JarRunner {
	/**
	 * Starts the RMI communicator manager
	 * 
	 * @param	args
	 */
	public static void main(String[] args) {
		try {
			JavaUtils.run(RmiCommunicatorManager.class, null);
		} catch (IOException e) {
			// With a null parent component the dialog is centred on the screen, and the message
			// carries the exception's toString.
			JOptionPane.showMessageDialog(null, 
					"Error:\n" + e, 
					"ERROR", JOptionPane.ERROR_MESSAGE);
		}
	}
}
