// Stand-in for the Scilab host's org.scilab.modules.xcos.port.command.CommandPort (5.x API).
package org.scilab.modules.xcos.port.command;

import org.scilab.modules.xcos.port.BasicPort;

public class CommandPort extends BasicPort {

	private static final long serialVersionUID = 1L;

	public CommandPort(String name, int ordering) {
		super(name, ordering);
	}
}
