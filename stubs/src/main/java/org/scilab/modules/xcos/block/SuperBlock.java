// Stand-in for the Scilab host's org.scilab.modules.xcos.block.SuperBlock (5.x API): a block holding an inner diagram.
package org.scilab.modules.xcos.block;

import org.scilab.modules.xcos.graph.SuperBlockDiagram;

public class SuperBlock extends BasicBlock {

	private static final long serialVersionUID = 1L;

	private final transient SuperBlockDiagram child = new SuperBlockDiagram(this);

	public SuperBlock() {
		super("SUPER_f");
	}

	public SuperBlockDiagram getChild() {
		return child;
	}
}
