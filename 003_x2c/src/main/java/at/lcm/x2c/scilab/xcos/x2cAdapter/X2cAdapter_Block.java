package at.lcm.x2c.scilab.xcos.x2cAdapter;

import at.lcm.x2c.core.EvaluationException;
import at.lcm.x2c.core.X2cBlock;
import at.lcm.x2c.core.X2cBlockParameterSimple;
import at.lcm.x2c.core.librarymanager.X2cLibraryManager;
import at.lcm.x2c.core.structure.Block;
import at.lcm.x2c.core.structure.ControlBlock;
import at.lcm.x2c.core.structure.IoBlock;
import at.lcm.x2c.core.structure.Mask;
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
		x2cBlock.setUsedImplementation(exprs.getImplementation());

		Mask mask = x2cBlock.getMask();
		for (String mpn : mask.getMaskParameterNames()) {
			// the data type of an IoBlock is its implementation (see above)
			if ((x2cBlock.getBlock() instanceof IoBlock) && mpn.equals("DataType")) {
				continue;
			}
			X2cBlockParameterSimple param = exprs.getParameter(mpn);
			param.setMaskParameterDataType(mask.getMaskParameter(mpn).getMaskDataType());
			x2cBlock.setBlockParameter(param);
		}
		if (x2cBlock.getBlock() instanceof ControlBlock) {
			x2cBlock.setCoT(exprs.isCoT());
		}
		if (exprs.isStaticParamId()) {
			x2cBlock.setStaticParamId(exprs.getStaticParamId());
		} else {
			x2cBlock.clearStaticParamId();
		}
		x2cBlock.evaluateParameters();
		try {
			x2cBlock.evalStaticParamId();
		} catch (EvaluationException e) {
			logger.error("{}: static parameter id: {}", xcosAdapter, e.getMessage());
		}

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
