// Stand-in for the Scilab host's org.scilab.modules.xcos.port.input.InputPort (5.x API).
package org.scilab.modules.xcos.port.input;

import org.scilab.modules.xcos.port.BasicPort;

public abstract class InputPort extends BasicPort {

	private static final long serialVersionUID = 1L;

	protected InputPort(String name, int ordering) {
		super(name, ordering);
	}
}
