// Stand-in for the Scilab host's Xcos port (org.scilab.modules.xcos.port.BasicPort, 5.x API) on jgraphx's mxCell: a
// child cell of a block; its value is the port name, its ordering the 1-based port number of its kind.
package org.scilab.modules.xcos.port;

import com.mxgraph.model.mxCell;
import com.mxgraph.model.mxGeometry;

public abstract class BasicPort extends mxCell {

	private static final long serialVersionUID = 1L;

	private int ordering;

	protected BasicPort(String name, int ordering) {
		super(name, new mxGeometry(0, 0, 8, 8), null);
		setVertex(true);
		this.ordering = ordering;
	}

	public int getOrdering() {
		return ordering;
	}
}
