/*
 * Wraps an Xcos graph model and walks its cells to fill a shared X2cAdapter_Model. The model comes
 * from a superblock's child diagram, a whole diagram, a bare mxGraphModel or a Scilab mlist.
 * walk() first collects the blocks from the model's cell map. It then recurses into each
 * superblock through a new adapter that shares the same X2cAdapter_Model and model identification.
 * Each basic block that XcosAdapter_Block reports as an X2C block gets a unique label, is renamed,
 * and its M2cBlock is added to the shared model. Call setModelIdentification before walk so every
 * nested diagram and block receives it.
 */
package at.lcm.x2c.scilab.xcos.xcosAdapter;

import at.lcm.x2c.core.structure.M2cBlock;
import at.lcm.x2c.scilab.xcos.x2cAdapter.X2cAdapter_Block;
import at.lcm.x2c.scilab.xcos.x2cAdapter.X2cAdapter_Model;

import com.mxgraph.model.mxGraphModel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.scilab.modules.types.ScilabMList;
import org.scilab.modules.xcos.block.BasicBlock;
import org.scilab.modules.xcos.block.SuperBlock;
import org.scilab.modules.xcos.graph.XcosDiagram;
import org.scilab.modules.xcos.io.scicos.DiagramElement;
import org.scilab.modules.xcos.io.scicos.ScicosFormatException;
import org.scilab.modules.xcos.link.commandcontrol.CommandControlLink;
import org.scilab.modules.xcos.link.explicit.ExplicitLink;
import org.scilab.modules.xcos.port.command.CommandPort;
import org.scilab.modules.xcos.port.control.ControlPort;
import org.scilab.modules.xcos.port.input.ExplicitInputPort;
import org.scilab.modules.xcos.port.output.ExplicitOutputPort;

/**
 * reads a Xcos model.
 */
public class XcosAdapter_Diagram {
	private final static Logger logger = LogManager
			.getLogger(XcosAdapter_Diagram.class);
	private XcosDiagram xcos_diagram;
	private mxGraphModel xcos_model;
	private BasicBlock xcos_block;
	/**
	 * Shared target of walk: X2C blocks are added here and the same instance is handed to every
	 * nested adapter, so it must be non-null when the diagram holds superblocks or X2C blocks.
	 */
	private X2cAdapter_Model x2c_model;
	/**
	 * Stays null until setModelIdentification is called; walk passes it to nested adapters and
	 * writes it into every X2C block it finds.
	 */
	private String modelIdentification = null;

	private XcosAdapter_Diagram() {
	}

	/**
	 * Takes the cells from the superblock's child diagram; unlike the diagram constructor, it does
	 * not set the model name.
	 */
	public XcosAdapter_Diagram(SuperBlock block, X2cAdapter_Model x2c_model) throws Exception {
		logger.entry();
		this.x2c_model = x2c_model;

		// use the child diagram of the superblock
		xcos_block = (BasicBlock) block;
		xcos_diagram = ((SuperBlock) xcos_block).getChild();
		xcos_model = (mxGraphModel) xcos_diagram.getModel();
		logger.exit();
	}

	public XcosAdapter_Diagram(SuperBlock block) throws Exception {
		this(block, null);
	}

	/**
	 * Besides taking the diagram's graph model, it tries to copy the diagram title into the M2c
	 * model name; any failure there, including a null x2c_model from the one-argument overload, is
	 * logged and swallowed so construction still succeeds.
	 */
	public XcosAdapter_Diagram(XcosDiagram xcos_diagram, X2cAdapter_Model x2c_model) throws Exception {
		logger.entry();
		this.x2c_model = x2c_model;
		xcos_block = null;
		this.xcos_diagram = xcos_diagram;
		this.xcos_model = (mxGraphModel) this.xcos_diagram.getModel();
		try {
			x2c_model.getM2cModel().setModelName(xcos_diagram.getTitle());
		} catch (Exception e) {
			logger.catching(e);
		}
		logger.exit();
	}

	public XcosAdapter_Diagram(XcosDiagram xcos_diagram) throws Exception {
		this(xcos_diagram, null);
	}

	/**
	 * No diagram is kept; every scanning method reads only xcos_model's cell map.
	 */
	public XcosAdapter_Diagram(mxGraphModel xcos_model, X2cAdapter_Model x2c_model) {
		logger.entry();
		this.x2c_model = x2c_model;
		xcos_block = null;
		xcos_diagram = null;
		this.xcos_model = xcos_model;
		logger.exit();
	}

	public XcosAdapter_Diagram(mxGraphModel xcos_model) {
		this(xcos_model, null);
	}

	/**
	 * Decodes the Scilab mlist into a new XcosDiagram through DiagramElement; a malformed list
	 * ends construction with ScicosFormatException.
	 */
	public XcosAdapter_Diagram(ScilabMList diagram_Mlist, X2cAdapter_Model x2c_model) throws ScicosFormatException {
		logger.entry();
		this.x2c_model = x2c_model;

		xcos_block = null;
		DiagramElement scilabDiagElem = new DiagramElement();
		xcos_diagram = scilabDiagElem.decode(diagram_Mlist, null);

		xcos_model = (mxGraphModel) xcos_diagram.getModel();

		logger.exit();
	}

	public XcosAdapter_Diagram(ScilabMList diagram_Mlist) throws ScicosFormatException {
		this(diagram_Mlist, null);
	}

	/**
	 * Copies the cell map's values into a set, so the map's order is not kept.
	 */
	public Set<Object> getAllCells() {
		logger.entry();
		Set<Object> blockset = new HashSet<Object>();
		for (Object xcos_cell : xcos_model.getCells().values()) {
			blockset.add(xcos_cell);
		}
		return logger.exit(blockset);
	}

	/**
	 * Matches the exact runtime class name, so subclasses are excluded, unlike the Class overload
	 * below; passing the BasicBlock class name does not return SuperBlock cells.
	 */
	public Set<Object> getAllCellsWithType(String className) {
		logger.entry();
		Set<Object> blockset = new HashSet<Object>();
		for (Object xcos_cell : xcos_model.getCells().values()) {
			if (className.equals(xcos_cell.getClass().getName())) {
				blockset.add(xcos_cell);
			}
			else {
				logger.debug("skipping");				
			}
		}
		return logger.exit(blockset);
	}

	/**
	 * Uses isInstance, so cells of any subclass of cl are included.
	 */
	public Set<Object> getAllCellsWithType(Class<?> cl) {
		Set<Object> blockset = new HashSet<Object>();
		for (Object xcos_cell : xcos_model.getCells().values()) {
			if (cl.isInstance(xcos_cell)) {
				blockset.add(xcos_cell);
			}
		}
		return logger.exit(blockset);
	}


	@Deprecated
	public Set<BasicBlock> getAllBasicBlocks() {
		logger.entry();
		Set<BasicBlock> blockset = new HashSet<BasicBlock>();
		for (Object xcos_cell : xcos_model.getCells().values()) {
			if (xcos_cell instanceof BasicBlock) {
				BasicBlock xcos_block = (BasicBlock) xcos_cell;
				logger.debug("BasicBlock: " + xcos_block.toString());
				logger.info("{} -- {}", xcos_block.getClass().getName(),
						xcos_block.getInterfaceFunctionName());
				logger.debug("BasicBlock: id:{}; BlockType:{}; InterfaceFunctionName:{}; DependsOnT:{}; isDependsOnU:{}",
						xcos_block.getId(), xcos_block.getBlockType(),
						xcos_block.getInterfaceFunctionName(),
						xcos_block.isDependsOnT(), xcos_block.isDependsOnU());
				blockset.add(xcos_block);
			}
			else
			{
				logger.debug("skipping: {}", xcos_cell);
			}
		}
		return logger.exit(blockset);
	}

	@Deprecated
	public Set<BasicBlock> getAllBasicBlocks_X2c() {
		logger.entry();
		// Starts from every BasicBlock and removes the ones that fail the checks below.
		Set<BasicBlock> blockset = getAllBasicBlocks();

		// Iterates over a copy because removing from the set being iterated would throw
		// ConcurrentModificationException.
		for (BasicBlock xcos_block : new HashSet<BasicBlock>(blockset)) {
			Object exprs[] = xcos_block.getExprsFormat();
			logger.debug("Exprs: " + xcos_block.getExprs().toString());
			// A block needs at least five exprs entries whose first entry is "X2C BLOCK"; a first
			// entry that is not a String raises ClassCastException at the cast.
			if (exprs.length < 5) {
				blockset.remove(xcos_block);
				logger.debug("skipping BasicBlock (exprs < 5): {}", xcos_block);
				continue;
			}
			if (!((String) xcos_block.getExprsFormat()[0])
					.contentEquals("X2C BLOCK")) {
				blockset.remove(xcos_block);
				logger.debug("skipping BasicBlock (!= \"X2C BLOC\"): {}",
						xcos_block);
				continue;
			}
			logger.info("{} -- {}", xcos_block.getClass().getName(),
					xcos_block.getInterfaceFunctionName());
		}
		return logger.exit(blockset);
	}

	/**
	 * Top-level entry: a walk with no superblock prefix.
	 */
	public void walk() throws Exception {
		logger.entry();
		walk(null);
		logger.exit();
	}

	/**
	 * Works in two passes, so renaming and recursion run only after the iteration over the live
	 * cell map has ended; superBlockPreFix is the valid label of the enclosing superblock, or null
	 * at the top.
	 */
	private void walk(String superBlockPreFix) throws Exception
	{
		logger.entry(superBlockPreFix);
		ArrayList<Object> objList = new ArrayList<Object>();
		for (Object xcos_cell : xcos_model.getCells().values())
		{
			// A cell whose toString throws NullPointerException is skipped in both passes.
			try
			{
				logger.debug("forloop: xcos_cell: " + xcos_cell.toString());
			} catch (NullPointerException e) {
				logger.debug("forloop: xcos_cell: ????");
				continue;
			}
			if (xcos_cell instanceof SuperBlock) {
				objList.add(xcos_cell);
			} else if (xcos_cell instanceof BasicBlock) {
				objList.add(xcos_cell);
			} else if ((xcos_cell instanceof ExplicitLink)
					|| (xcos_cell instanceof ExplicitInputPort)
					|| (xcos_cell instanceof ExplicitOutputPort)
					|| (xcos_cell instanceof ControlPort)
					|| (xcos_cell instanceof CommandPort)
					|| (xcos_cell instanceof CommandControlLink)) {
				// links and ports are ignored silently
			} else {
				logger.debug("cell: skip because other type: " + xcos_cell.toString());
			}
		}
		
		for (Object xcos_cell : objList)
		{
			try
			{
				logger.debug("forloop: xcos_cell: " + xcos_cell.toString());
			} catch (NullPointerException e) {
				continue;
			}
			// SuperBlock is tested before BasicBlock because the cast in the superblock
			// constructor shows SuperBlock is a BasicBlock; reversing the order would treat
			// superblocks as plain blocks.
			if (xcos_cell instanceof SuperBlock) {
				logger.debug("cell is SuperBlock");
				SuperBlock superBlock = (SuperBlock) xcos_cell;
				XcosAdapter_Block xcosBlock = new XcosAdapter_Block(superBlock);
				String superBlockPreFix_ = xcosBlock.getXcosBlockLabel();
				// Makes the superblock's label valid relative to the parent prefix, renames the
				// superblock, and uses that label as the prefix for its children.
				superBlockPreFix_ = x2c_model.generateValidSuperBlockLabel(superBlockPreFix, superBlockPreFix_);
				xcosBlock.renameBlock(superBlockPreFix_, null);
				logger.debug("SuperBlock label: {}", superBlockPreFix_);
				// The nested adapter shares x2c_model and the model identification, so blocks from
				// every depth end up in the same model.
				XcosAdapter_Diagram xcosModelAdapter = new XcosAdapter_Diagram(superBlock, x2c_model);
				xcosModelAdapter.setModelIdentification(modelIdentification);
				xcosModelAdapter.walk(superBlockPreFix_);
			} else if (xcos_cell instanceof BasicBlock) {
				BasicBlock xcosBlock = (BasicBlock) xcos_cell;
				logger.debug("BasicBlock: " + xcosBlock.toString());
				logger.debug("{} -- {}", xcosBlock.getClass().getName(),
						xcosBlock.getInterfaceFunctionName());
				logger.debug("BasicBlock: id:{}; BlockType:{}; InterfaceFunctionName:{}; DependsOnT:{}; isDependsOnU:{}",
						xcosBlock.getId(), xcosBlock.getBlockType(),
						xcosBlock.getInterfaceFunctionName(),
						xcosBlock.isDependsOnT(), xcosBlock.isDependsOnU());
				XcosAdapter_Block xcosBlockAdapt = new XcosAdapter_Block(xcosBlock);
				if (xcosBlockAdapt.isX2cBlock()) {
					logger.debug("BasicBlock == X2C block: {}", xcosBlockAdapt.toString());
					// Stamps the current model identification into the block before it is
					// converted.
					xcosBlockAdapt.updateModelIdentification(modelIdentification);
					String blockLabel = xcosBlockAdapt.getX2cBlockLabel();
					// The label is made valid within the prefix to give the full label, the prefix
					// is stripped to give the short label, and the block is renamed with short
					// then full.
					String blockLabel_new = x2c_model.generateValidLabel(blockLabel, superBlockPreFix);
					String blockLabel_new_wo = x2c_model.removeSuperblockPrefixFromLabel(blockLabel_new, superBlockPreFix);
					xcosBlockAdapt.renameBlock(blockLabel_new_wo, blockLabel_new);
					// Re-read after renaming so the log shows the label actually stored.
					blockLabel = xcosBlockAdapt.getX2cBlockLabel();
					X2cAdapter_Block x2cBlockAdapter;
					x2cBlockAdapter = new X2cAdapter_Block(xcosBlockAdapt, x2c_model);
					at.lcm.x2c.core.structure.M2cBlock x2c_block = x2cBlockAdapter.getM2cBlock();
					// Registers the converted M2cBlock together with its Xcos block.
					x2c_model.addBlock(x2c_block, xcosBlock);
					logger.info("block added: {}", blockLabel);
				} else {
					logger.debug("block is not a X2C block: >" + xcosBlockAdapt.toString());
				}
			} else {
				logger.debug("cell: skip bacause other type: " + xcos_cell.toString());
			}
		}
	}
	
	/**
	 * null is stored as an empty string, so after this call nested adapters and blocks receive ""
	 * rather than null.
	 */
	public void setModelIdentification(String modelIdentification) {
		if (modelIdentification == null) {
			modelIdentification = new String("");
		}
		this.modelIdentification = modelIdentification;
	}
}
