// Stand-in for the Scilab host's org.scilab.modules.xcos.port.control.ControlPort (5.x API).
package org.scilab.modules.xcos.port.control;

import org.scilab.modules.xcos.port.BasicPort;

public class ControlPort extends BasicPort {

	private static final long serialVersionUID = 1L;

	public ControlPort(String name, int ordering) {
		super(name, ordering);
	}
}
