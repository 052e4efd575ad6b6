// Stand-in for the Scilab host's Xcos event link (org.scilab.modules.xcos.link.commandcontrol.CommandControlLink, 5.x
// package): an mxCell edge from a command port to a control port.
package org.scilab.modules.xcos.link.commandcontrol;

import com.mxgraph.model.mxCell;

public class CommandControlLink extends mxCell {

	private static final long serialVersionUID = 1L;

	public CommandControlLink() {
		setEdge(true);
	}
}
