package at.lcm.x2c.scilab.xcos;

import at.lcm.x2c.scilab.xcos.x2cAdapter.X2cAdapter_Model;
import at.lcm.x2c.scilab.xcos.xcosAdapter.XcosAdapter_Diagram;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.scilab.modules.xcos.graph.XcosDiagram;

/**
 * Turns an Xcos diagram into an X2C model: blocks (also inside superblocks), sample time of the
 * clock, links and converted parameters.
 */
public class ModelTransformation {

	private static final Logger logger = LogManager.getLogger(ModelTransformation.class);

	public static X2cAdapter_Model transform(XcosDiagram diagram, String modelIdentification) throws Exception {
		logger.entry(diagram, modelIdentification);

		X2cAdapter_Model x2cModel = new X2cAdapter_Model();
		XcosAdapter_Diagram xcosDiagram = new XcosAdapter_Diagram(diagram, x2cModel);
		// the blocks' exprs get the identification while the diagram is walked
		xcosDiagram.setModelIdentification(modelIdentification);
		xcosDiagram.walk();

		if (x2cModel.getXcosClock() != null) {
			x2cModel.updateSampletime();
		} else {
			logger.warn("no time dependent block: the model's sample time is not set by a clock");
		}
		x2cModel.generateX2cLinks();
		x2cModel.convertParameters();

		return logger.exit(x2cModel);
	}
}
