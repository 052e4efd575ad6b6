// Stand-in for the Scilab host's Xcos data link (org.scilab.modules.xcos.link.explicit.ExplicitLink, 5.x package): an
// mxCell edge from an output port to an input port.
package org.scilab.modules.xcos.link.explicit;

import com.mxgraph.model.mxCell;

public class ExplicitLink extends mxCell {

	private static final long serialVersionUID = 1L;

	public ExplicitLink() {
		setEdge(true);
	}
}
