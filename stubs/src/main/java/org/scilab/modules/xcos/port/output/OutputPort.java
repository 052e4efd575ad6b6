// Stand-in for the Scilab host's org.scilab.modules.xcos.port.output.OutputPort (5.x API).
package org.scilab.modules.xcos.port.output;

import org.scilab.modules.xcos.port.BasicPort;

public abstract class OutputPort extends BasicPort {

	private static final long serialVersionUID = 1L;

	protected OutputPort(String name, int ordering) {
		super(name, ordering);
	}
}
