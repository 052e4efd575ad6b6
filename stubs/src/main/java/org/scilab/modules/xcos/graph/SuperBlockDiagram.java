// Stand-in for the Scilab host's org.scilab.modules.xcos.graph.SuperBlockDiagram (5.x API): the inner diagram of a superblock.
package org.scilab.modules.xcos.graph;

import org.scilab.modules.xcos.block.SuperBlock;

public class SuperBlockDiagram extends XcosDiagram {

	private final SuperBlock container;

	public SuperBlockDiagram(SuperBlock container) {
		this.container = container;
	}

	public SuperBlock getContainer() {
		return container;
	}
}
