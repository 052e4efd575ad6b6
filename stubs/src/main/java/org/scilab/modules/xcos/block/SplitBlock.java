// Stand-in for the Scilab host's org.scilab.modules.xcos.block.SplitBlock: a link split point (SPLIT_f or CLKSPLIT_f).
package org.scilab.modules.xcos.block;

public class SplitBlock extends BasicBlock {

	private static final long serialVersionUID = 1L;

	public SplitBlock(String interfaceFunctionName) {
		super(interfaceFunctionName);
	}
}
