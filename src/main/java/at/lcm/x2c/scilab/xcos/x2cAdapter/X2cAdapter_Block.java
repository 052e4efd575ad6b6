package at.lcm.x2c.scilab.xcos.x2cAdapter;

import at.lcm.x2c.core.X2cBlock;
import at.lcm.x2c.core.librarymanager.X2cLibraryManager;
import at.lcm.x2c.core.structure.Block;
import at.lcm.x2c.scilab.xcos.x2cManager.X2cManager;
import at.lcm.x2c.scilab.xcos.xcosAdapter.XcosAdapter_Block;
import at.lcm.x2c.scilab.xcos.xcosAdapter.XcosExprs;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The model block of one X2C block of a diagram: a library block set up from the Xcos block's
 * exprs (label, implementation, parameters, CoT, static parameter id) and, for time dependent
 * blocks, the sample time factor of the clock that drives it.
 */
public class X2cAdapter_Block {

	private static final Logger logger = LogManager.getLogger(X2cAdapter_Block.class);

	private final X2cBlock x2cBlock;

	public X2cAdapter_Block(XcosAdapter_Block xcosAdapter, X2cAdapter_Model x2cModel) throws Exception {
		logger.entry(xcosAdapter);

		XcosExprs exprs = xcosAdapter.getExprs();
		x2cBlock = new X2cBlock(X2cLibraryManager.getInstance().getComponent(exprs.getComponentName()).getNewBlock());
		x2cBlock.setLabel(xcosAdapter.getX2cBlockLabel());
		X2cManager.setBlockParameters(x2cBlock, exprs);

		if (x2cBlock.isTimeDependent()) {
			x2cBlock.setSampleTimeFactor(xcosAdapter.acquireSampleTimeFactor());
			x2cModel.setXcosClock(xcosAdapter.getXcosClock().getXcosBlock());
		}
		logger.exit();
	}

	public Block getBlock() {
		return x2cBlock.getBlock();
	}
}
