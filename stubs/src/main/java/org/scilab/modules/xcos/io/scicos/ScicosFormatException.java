// Stand-in for the Scilab host's org.scilab.modules.xcos.io.scicos.ScicosFormatException: a Scilab value that is not a
// valid scicos structure.
package org.scilab.modules.xcos.io.scicos;

public class ScicosFormatException extends Exception {

	private static final long serialVersionUID = 1L;

	public ScicosFormatException(String message) {
		super(message);
	}
}
