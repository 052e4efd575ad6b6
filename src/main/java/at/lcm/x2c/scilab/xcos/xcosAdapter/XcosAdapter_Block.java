/*
 * Wraps one Xcos BasicBlock together with its parsed expression parameters (XcosExprs) and answers
 * structural questions about it: which ports it has, which block drives a given input, which clock
 * drives its activation, and how it is labelled. Port lookups scan the block's child cells by
 * type, and the single-port variants throw unless exactly one match exists. getSourceOfInPort and
 * acquireSampleTimeFactor walk links backwards through split blocks, superblock boundaries and
 * clock helper blocks until they reach an X2C block or a CLOCK_c. The exprs field is the adapter's
 * working copy of the block parameters; setters change it and then copy it back into the block
 * through updateBlockExprs.
 */
package at.lcm.x2c.scilab.xcos.xcosAdapter;

import com.mxgraph.model.mxCell;
import com.mxgraph.model.mxICell;
import com.mxgraph.util.mxEventObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.scilab.modules.types.ScilabDouble;
import org.scilab.modules.types.ScilabMList;
import org.scilab.modules.types.ScilabType;
import org.scilab.modules.xcos.block.BasicBlock;
import org.scilab.modules.xcos.block.SplitBlock;
import org.scilab.modules.xcos.block.SuperBlock;
import org.scilab.modules.xcos.block.io.ContextUpdate;
import org.scilab.modules.xcos.block.io.EventInBlock;
import org.scilab.modules.xcos.block.io.EventOutBlock;
import org.scilab.modules.xcos.block.io.ExplicitInBlock;
import org.scilab.modules.xcos.graph.SuperBlockDiagram;
import org.scilab.modules.xcos.graph.XcosDiagram;
import org.scilab.modules.xcos.link.commandcontrol.CommandControlLink;
import org.scilab.modules.xcos.link.explicit.ExplicitLink;
import org.scilab.modules.xcos.port.BasicPort;
import org.scilab.modules.xcos.port.command.CommandPort;
import org.scilab.modules.xcos.port.control.ControlPort;
import org.scilab.modules.xcos.port.input.ExplicitInputPort;
import org.scilab.modules.xcos.port.input.InputPort;
import org.scilab.modules.xcos.port.output.ExplicitOutputPort;
import org.scilab.modules.xcos.port.output.OutputPort;

/**
 * @brief This class is an adapter for an Xcos block.
 */
public class XcosAdapter_Block {

	/**
	 * Shared by all instances; most failure paths pass their exception through logger.throwing, so
	 * each exception is logged before it leaves the method.
	 */
	private static Logger logger = LogManager.getLogger(XcosAdapter_Block.class);

	/**
	 * Parsed copy of the block's exprs taken at construction; changes made here reach the Xcos
	 * block only after updateBlockExprs, and renameBlock replaces it with a fresh parse.
	 */
	private XcosExprs exprs;
	/**
	 * Only set by setModelIdentification and compared by isCurrentModel; it is kept apart from the
	 * model identification stored inside exprs.
	 */
	private String modelIdentification;
	BasicBlock xcosBlock;
	/**
	 * Clock found by acquireSampleTimeFactor; it stays null until that method reaches a CLOCK_c,
	 * and getXcosClock uses the null to decide whether to search.
	 */
	XcosAdapter_Block xcosClock;

	/**
	 * Creates the adapter for the given block.
	 * 
	 * @param xcosBlock The block to be adapted.
	 * @throws Exception 
	 */
	public XcosAdapter_Block(BasicBlock xcosBlock) throws Exception {
		this.xcosBlock = xcosBlock;
		// Parsing is eager, so any exception raised by XcosExprs while reading the block's exprs
		// propagates out of the constructor.
		this.exprs = new XcosExprs(this.xcosBlock.getExprs());
	}

	/**
	 * Returns the adapted block.
	 * 
	 * @return block
	 */
	public BasicBlock getXcosBlock() {
		return xcosBlock;
	}

	/**
	 * Collects every direct child cell that is a ControlPort, in child order; the list is empty
	 * when the block has none.
	 */
	public List<ControlPort> getControlPorts() {
		List<ControlPort> ports = new ArrayList<ControlPort>();
		
		for (int i = 0; i < xcosBlock.getChildCount() ; i++) {
			mxICell chld = xcosBlock.getChildAt(i);
			if (chld instanceof ControlPort) {
				ports.add((ControlPort) chld);
			}
		}
		
		return ports;
	}

	public ControlPort getControlPort() throws Exception {

		List<ControlPort> cports = this.getControlPorts();
		
		// Both zero and several control ports fail here, so the control-chain methods built on
		// this can rely on a single activation input.
		if (cports.size() != 1) {
			logger.error(getText() + ": "
					+ "number of controlPort has to be 1 but is "
					+ cports.size());
			throw logger.throwing(new Exception(getText() + ": "
					+ "number of controlPort has to be 1 but is "
					+ cports.size()));
		}
		
		return cports.get(0);
	}


	/**
	 * Each edge of the single control port is cast to CommandControlLink before the count check,
	 * so an edge of another type raises ClassCastException first.
	 */
	public CommandControlLink getControlLink() throws Exception {
		ControlPort cport = getControlPort();
		
		List<CommandControlLink> links = new ArrayList<CommandControlLink>();
			
		for (int i = 0; i < cport.getEdgeCount() ; i++) {
			links.add((CommandControlLink) cport.getEdgeAt(i));
		}

		if (links.size() != 1) {
			logger.error(getText() + ": "
					+ "number of controlLink has to be 1 but is "
					+ links.size());
			throw logger.throwing(new Exception(getText() + ": "
					+ "number of controlLink has to be 1 but is "
					+ links.size()));
		}
		return links.get(0);
	}

	/**
	 * Wraps the parent block of the command port at the far end of this block's control link;
	 * every call builds a new adapter and parses that block's exprs again.
	 */
	public XcosAdapter_Block getControlingBlock() throws Exception {
		return new XcosAdapter_Block((BasicBlock) this.getControlingPort().getParent());
	}


	public CommandPort getControlingPort() throws Exception {
		CommandControlLink link = getControlLink();
		
		// The link direction is not assumed: the source end is tried first and the target end is
		// used when the source is not a CommandPort.
		BasicPort port = (BasicPort)link.getSource();
		if (! (port instanceof CommandPort)) {
			port = (BasicPort)link.getTarget();
		}

		if (! (port instanceof CommandPort)) {
			logger.error(getText() + ": link is not connected to a CommandPort: "
					+ link);
			throw logger.throwing(new Exception(getText() + ": link is not connected to a CommandPort: "
					+ link));
		}
		
		return (CommandPort)port;
	}
	
	/**
	 * Same child scan as getControlPorts but for InputPort children, so every input port subclass
	 * is included.
	 */
	public List<InputPort> getInputPorts() {
		List<InputPort> ports = new ArrayList<InputPort>();
		
		for (int i = 0; i < xcosBlock.getChildCount() ; i++) {
			mxICell chld = xcosBlock.getChildAt(i);
			if (chld instanceof InputPort) {
				ports.add((InputPort) chld);
			}
		}
		
		return ports;
	}


	/**
	 * getSourceOfInPort relies on this for output blocks and split blocks, which are expected to
	 * have exactly one input.
	 */
	public InputPort getInputPort() throws Exception {

		List<InputPort> ports = getInputPorts();
		
		if (ports.size() != 1) {
			logger.error(getText() + ": "
					+ "number of InputPort has to be 1 but is "
					+ ports.size());
			throw logger.throwing(new Exception(getText() + ": "
					+ "number of InputPort has to be 1 but is "
					+ ports.size()));
		}
		
		return ports.get(0);
	}

	/**
	 * OutputPort children in child order; getOutputPort below requires exactly one of them.
	 */
	public List<OutputPort> getOutputPorts() {
		List<OutputPort> ports = new ArrayList<OutputPort>();
		
		for (int i = 0; i < xcosBlock.getChildCount() ; i++) {
			mxICell chld = xcosBlock.getChildAt(i);
			if (chld instanceof OutputPort) {
				ports.add((OutputPort) chld);
			}
		}
		
		return ports;
	}


	public OutputPort getOutputPort() throws Exception {

		List<OutputPort> ports = getOutputPorts();
		
		if (ports.size() != 1) {
			logger.error(getText() + ": "
					+ "number of Output has to be 1 but is "
					+ ports.size());
			throw logger.throwing(new Exception(getText() + ": "
					+ "number of Output has to be 1 but is "
					+ ports.size()));
		}
		
		return ports.get(0);
	}

	


	public String getInterfaceFunctionName() {
		return xcosBlock.getInterfaceFunctionName();
	}
	
	/**
	 * Answers from the exprs parsed at construction or at the last renameBlock, not from a new
	 * read of the block.
	 */
	public boolean isX2cBlock() throws Exception {
		return exprs.isFromX2cBlock();
	}
	
	public String getX2cLibName() throws Exception {
		if (isX2cBlock()) {
			// Re-parses the block's exprs instead of using the cached field, so the name reflects
			// the block's current parameters.
			String libName = (new XcosExprs(xcosBlock.getExprs())).getLibraryName();
			return libName;
		} else {
			Exception ex = new Exception("Block is not a X2C block");
			throw logger.throwing(ex);
		}
	}
	
	public String getX2cBlockName() throws Exception {
		if (isX2cBlock()) {
			String libName = (new XcosExprs(xcosBlock.getExprs())).getComponentName();
			return libName;
		} else {
			Exception ex = new Exception("Block is not a X2C block");
			throw logger.throwing(ex);
		}
	}

	public String getX2cBlockLabel() throws Exception {
		String ret = null;
		if (isX2cBlock()) {
			ret =  new XcosExprs(xcosBlock.getExprs()).getBlockLabel();
			return ret;
		} else {
			throw logger.throwing(new Exception("Block is not a X2C block"));
		}
	}

	public String getX2cBlockLabelFull() throws Exception {
		String ret = null;
		if (isX2cBlock()) {
			ret =  new XcosExprs(xcosBlock.getExprs()).getBlockLabelFull();
			return ret;
		} else {
			throw logger.throwing(new Exception("Block is not a X2C block"));
		}
	}

	/**
	 * Linear search over ExplicitInputPort children comparing each port's value to portName; the
	 * first match wins, and no match raises an exception that names the port.
	 */
	public ExplicitInputPort getInPort(String portName) throws Exception {
		logger.entry(portName);
		ExplicitInputPort portRet = null;
		for (int i = 0; i < xcosBlock.getChildCount() ; i++) {
			mxICell chld = xcosBlock.getChildAt(i);
			if (chld instanceof ExplicitInputPort) {
				ExplicitInputPort port = (ExplicitInputPort) chld;
				if (port.getValue().equals(portName)) {
					portRet = port;
					break;
				}
			}
		}
		if (portRet == null) {
			throw logger.throwing(new Exception("port not found: >" + portName + "<"));
		}
		return logger.exit(portRet);
	}

	public ExplicitOutputPort getSourceOfInPort(String portName) throws Exception {
		ExplicitInputPort port = getInPort(portName);

		return getSourceOfInPort(port);
	}

	/**
	 * Follows the single link into port backwards until it reaches an output port owned by an X2C
	 * block, crossing superblock boundaries and split blocks on the way.
	 */
	public ExplicitOutputPort getSourceOfInPort(InputPort port) throws Exception {

		// An unconnected or multiply connected input is rejected because the upstream source must
		// be unique.
		if (port.getEdgeCount() != 1) {
			IllegalStateException ex = new IllegalStateException("Input port of block " + getXcosBlockLabel() + " shall have 1 edge but has " + port.getEdgeCount());
			throw logger.throwing(ex);
		}
		
		ExplicitLink link = (ExplicitLink)(port.getEdgeAt(0));

		ExplicitOutputPort sourcePort = (ExplicitOutputPort) link.getSource();
		
		if (null == sourcePort) {
			Exception e = new Exception("Invalid link without Outport connection for Block " + this.getXcosBlockLabel() + ", Inport " + port.getValue());
			throw logger.throwing(e);
		}

		
		
		XcosAdapter_Block sourceBlockA = new XcosAdapter_Block((BasicBlock) sourcePort.getParent());

		// Each pass replaces sourcePort and sourceBlockA with the next port and owner further
		// upstream; the loop ends only at an X2C block and throws on any block type it cannot pass
		// through.
		while (! sourceBlockA.isX2cBlock())	{
			// that is the case if it is a Split_f or a Super-Block containing some blocks
			logger.debug("Source port: {} {}", sourcePort.toString(), sourcePort.getId());
			
			// The source is an output of a superblock, so the walk descends into it through the
			// matching inner output block and continues from what feeds that block.
			if (sourceBlockA.getXcosBlock() instanceof SuperBlock) {
				
				SuperBlock superBlock = (SuperBlock) sourceBlockA.getXcosBlock();
				List<BasicBlock> outBlocks = ContextUpdate.IOBlocks.getAllBlocks(superBlock).get(ContextUpdate.IOBlocks.ExplicitOutBlock);
				
				// The superblock port's ordering is matched against each inner output block's
				// value; for example the port with ordering 2 maps to the inner output block whose
				// value is 2.
				int portNo = sourcePort.getOrdering();
				boolean found = false;
				Iterator<BasicBlock> outBlocksIterator = outBlocks.iterator();
				BasicBlock outBlock = null;
				while(!found && outBlocksIterator.hasNext()) {
					outBlock = outBlocksIterator.next();
					int outputPortOrdering = (Integer)outBlock.getValue();
					if (portNo == outputPortOrdering) {
						found = true;
						sourceBlockA = new XcosAdapter_Block(outBlock);
					}
				}
				if (found == false) {
					IllegalStateException ex = new IllegalStateException("OutBlock not found");
					throw logger.throwing(ex);
				}
				// The inner output block has one input whose single link leads to the real
				// producer inside the superblock.
				InputPort inputPort = sourceBlockA.getInputPort();
				
				if (inputPort.getEdgeCount() != 1) {
					IllegalStateException ex = new IllegalStateException("Input port edge of block " + getXcosBlockLabel() + " shall have 1 instead of " + (inputPort.getEdgeCount()));
					throw logger.throwing(ex);
				}
		
				sourcePort = (ExplicitOutputPort) ((ExplicitLink) inputPort.getEdgeAt(0)).getSource();
				sourceBlockA = new XcosAdapter_Block((BasicBlock) sourcePort.getParent());


			} else if (sourceBlockA.getXcosBlock() instanceof ExplicitInBlock)	{
				//if the source is a ExplicitInBlock, the outside ExplicitInputPort has to be found
				ExplicitInBlock inputBlock = (ExplicitInBlock) sourceBlockA.getXcosBlock();
				
				// The inner input block's value is the number of the superblock input port it
				// stands for.
				int portNr = (Integer)inputBlock.getValue();


				// Climbs one level out: the input block's diagram is a superblock diagram whose
				// container owns the matching external input port.
				SuperBlock superBlock = ((SuperBlockDiagram) inputBlock.getParentDiagram()).getContainer();
				Map<ContextUpdate.IOBlocks, List<mxICell>> sBPortsMap = ContextUpdate.IOBlocks.getAllPorts(superBlock);
				List<mxICell> explicitInBlocks = sBPortsMap.get(ContextUpdate.IOBlocks.ExplicitInBlock);
				
				InputPort inputPort = null;
				boolean found = false;
				Iterator<mxICell> explicitInBlocksIterator = explicitInBlocks.iterator();
				while(!found && explicitInBlocksIterator.hasNext()) {
					inputPort = (InputPort) explicitInBlocksIterator.next();
					int inputPortOrdering = inputPort.getOrdering();
					if (inputPortOrdering == portNr) {
						found = true;
					}
				}
				if (found == false) {
					IllegalStateException ex = new IllegalStateException("Input port with ordering value '" + portNr + "' of block " + getXcosBlockLabel() + " not found");
					throw logger.throwing(ex);
				}
				if (inputPort.getEdgeCount() != 1) {
					IllegalStateException ex = new IllegalStateException("EdgeCount != 1");
					throw logger.throwing(ex);
				}
		
				// Continuing from the link on that outer input port resumes the search in the
				// diagram that contains the superblock.
				sourcePort = (ExplicitOutputPort) ((ExplicitLink) inputPort.getEdgeAt(0)).getSource();
				sourceBlockA = new XcosAdapter_Block((BasicBlock) sourcePort.getParent());

			} else if (sourceBlockA.getXcosBlock() instanceof SplitBlock) {
				// Recursing on the split's single input resolves the whole chain behind the split,
				// so the port returned already belongs to an X2C block and the loop ends.
				sourcePort = sourceBlockA.getSourceOfInPort(sourceBlockA.getInputPort());
				sourceBlockA = new XcosAdapter_Block((BasicBlock) sourcePort.getParent());
				
			} else {
				Exception ex = new Exception("Block ist not an X2C block");
				throw logger.throwing(ex);
			}
		}
		return sourcePort;
	}
	
	/**
	 * Follows the activation chain upstream from this block to a CLOCK_c, multiplying the divisors
	 * of the frequency dividers it passes, then stores the product and caches the clock. For
	 * example, two freq_div blocks with divisors 2 and 5 give 2 * 5 = 10, and a clock wired
	 * directly gives 1.
	 */
	public Integer acquireSampleTimeFactor() throws Exception {
		logger.entry(this.toString());
		
		int sampleTimeFactor = 1;
		
		// sourcePort always tracks the command port that drives sourceBlockA; the superblock
		// branch needs it to know which event output the chain arrived through.
		CommandPort sourcePort = this.getControlingPort();
		XcosAdapter_Block sourceBlockA = this.getControlingBlock();
		
		// No visited set is kept; every branch either moves to a block further upstream, returns
		// at the clock, or throws.
		while (true) {
			logger.debug(sourceBlockA.toString());

			if ((sourceBlockA.getXcosBlock() instanceof SplitBlock)&& (sourceBlockA.getInterfaceFunctionName().equals("CLKSPLIT_f"))) {
				
				sourcePort = sourceBlockA.getControlingPort();
				sourceBlockA = sourceBlockA.getControlingBlock();
				
				
			} else if ((sourceBlockA.getXcosBlock() instanceof BasicBlock)&& (sourceBlockA.getInterfaceFunctionName().equals("freq_div"))) {

				// A freq_div block's real parameters hold an inner diagram, and the Modulo_Count
				// block in it carries the division factor.
				XcosAdapter_Diagram xcosDiagram =  new XcosAdapter_Diagram((ScilabMList) sourceBlockA.getXcosBlock().getRealParameters());
				Set<Object> blocks = xcosDiagram.getAllCellsWithType(BasicBlock.class);
				
				BasicBlock moduloCount = null;
				// When several Modulo_Count blocks are present, the last one iterated is used.
				for (Object block : blocks) {
					BasicBlock b = (BasicBlock) block;
					if ("Modulo_Count".equals(b.getInterfaceFunctionName())) {
						moduloCount = b;
					}
				}
				if (moduloCount == null) {
					throw logger.throwing(new Exception("did not find Modulo_Count in block"));
				}
				ScilabDouble ipar = (ScilabDouble) moduloCount.getIntegerParameters();
				// The first entry of the integer parameters is taken as the divisor and truncated
				// to int before it is multiplied in.
				Double stfd = ipar.getRealPart()[0][0];
				
				sampleTimeFactor = sampleTimeFactor * stfd.intValue();
				sourcePort = sourceBlockA.getControlingPort();
				sourceBlockA = sourceBlockA.getControlingBlock();
				
			} else if (sourceBlockA.getInterfaceFunctionName().equals("CLOCK_c")) {
				// The clock
				// FINISH: set sample time of this clock as requested sampleTimeFactor
				xcosClock = sourceBlockA;
				logger.debug("clock: {}", sourceBlockA);
				
				// Storing the factor updates exprs and then the Xcos block, so this search also
				// changes the block's parameters as a side effect.
				this.setSampleTimeFactor(sampleTimeFactor);
				return logger.exit(sampleTimeFactor);
			
			
			} else if (sourceBlockA.getInterfaceFunctionName().equals("CLKGOTO")) {
				logger.debug("Clock-Goto: {}", sourceBlockA);

				//TODO find Clock-from...

				sourcePort = sourceBlockA.getControlingPort();
				sourceBlockA = sourceBlockA.getControlingBlock();
				
				
				
				
			} else if (sourceBlockA.getInterfaceFunctionName().equals("CLKFROM")) {
				// continue from the controlling block of the CLKGOTO with the same object parameters
				logger.debug("Clock-From: {}", sourceBlockA);

				BasicBlock blk = sourceBlockA.getXcosBlock();
				ScilabType opar = blk.getObjectsParameters();
				
				// The matching CLKGOTO is searched only in the CLKFROM's own parent diagram,
				// matched by equal object parameters, and the first match is used.
				XcosAdapter_Diagram xcosDiagram =  new XcosAdapter_Diagram(sourceBlockA.getXcosBlock().getParentDiagram());
				Set<Object> blocks = xcosDiagram.getAllCellsWithType(BasicBlock.class);
				Boolean found = false;
				for (Object block : blocks) {
					BasicBlock b = (BasicBlock) block;
					if ((b.getInterfaceFunctionName().equals("CLKGOTO"))&& (opar.equals(b.getObjectsParameters()))) {
						XcosAdapter_Block adapterBlk = new XcosAdapter_Block(b);
						sourcePort = adapterBlk.getControlingPort();
						sourceBlockA = adapterBlk.getControlingBlock();
						found = true;
						break;
					}
				}
				if (!found) {
					throw logger.throwing(new Exception("No matching CLKGOTO/CLKFROM pair found"));
					
				}
				

			} else if (sourceBlockA.xcosBlock instanceof EventInBlock) {
				// translate to the SuperBlock-Port and search the driver by the SuperBlock
				
				EventInBlock evB = (EventInBlock) sourceBlockA.getXcosBlock();

				// An event input block inside a superblock stands for the superblock's control
				// input, so the search resumes from whatever drives the superblock itself.
				SuperBlockDiagram pd = (SuperBlockDiagram) evB.getParentDiagram();
				SuperBlock supB = pd.getContainer();
				
				sourceBlockA = new XcosAdapter_Block((BasicBlock)supB);

				sourcePort = sourceBlockA.getControlingPort();
				sourceBlockA = sourceBlockA.getControlingBlock();
				
			} else if (sourceBlockA.xcosBlock instanceof SuperBlock) {
				logger.debug("block is SuperBlock");
				
				SuperBlock superBlock = (SuperBlock) sourceBlockA.getXcosBlock();
				
				Map<ContextUpdate.IOBlocks, List<BasicBlock>> sBBlocksMap = ContextUpdate.IOBlocks.getAllBlocks(superBlock);
				Map<ContextUpdate.IOBlocks, List<mxICell>> sBPortsMap = ContextUpdate.IOBlocks.getAllPorts(superBlock);
				// The position of the driving command port among the superblock's event output
				// ports, plus one, gives a 1-based port number; indexOf returns -1 for a port not
				// in the list, which gives 0.
				Integer portNr = 1 + sBPortsMap.get(ContextUpdate.IOBlocks.EventOutBlock).indexOf(sourcePort);
				
				sourceBlockA = null;
				for (Object xcos_cell : sBBlocksMap.get(ContextUpdate.IOBlocks.EventOutBlock)) {
					if (((EventOutBlock)xcos_cell).getValue() == portNr) {
						// FIXME: This is (still) wrong. The port Identifier has to be used
						sourceBlockA = new XcosAdapter_Block((BasicBlock)xcos_cell);
						logger.warn("This allocation of Ports and PortBlocks is only a rough guess. FIX THIS");
						break;
					}
				}
				if (sourceBlockA == null) {
					throw logger.throwing(new Exception("OutBlock not found"));
				}

				// The inner event output block's control port must have exactly one link; its
				// source is the command port inside the superblock that continues the chain.
				ControlPort opp = sourceBlockA.getControlPort();
				if (opp.getEdgeCount() != 1) {
					throw logger.throwing(new Exception("EdgeCount != 1"));
				}
				sourcePort = (CommandPort) ((CommandControlLink) opp.getEdgeAt(0)).getSource();
				sourceBlockA = new XcosAdapter_Block((BasicBlock) sourcePort.getParent());
				
			} else {
				logger.fatal("controlling block not recogniced: " + sourceBlockA); 
				throw logger.throwing(new Exception("controlling block not recogniced: " + sourceBlockA));
			}
		}
		
	}

	
	/**
	 * Writes through at once: exprs is updated and then copied into the Xcos block.
	 */
	public void setSampleTimeFactor(Integer sampleTimeFactor) {
		exprs.setSampleTimeFactor(sampleTimeFactor);
		this.updateBlockExprs();
	}
	
	public Integer getSampleTimeFactor() {
		return exprs.getSampleTimeFactor();
	}
	
	/**
	 * Runs acquireSampleTimeFactor on first use, which also rewrites the block's sample time
	 * factor; later calls return the cached clock.
	 */
	public XcosAdapter_Block getXcosClock() throws Exception {
		logger.entry();
		if (xcosClock == null) {
			logger.debug("Updating xcosClock");
			acquireSampleTimeFactor();
		}
		return logger.exit(xcosClock);
	}

	
	/**
	 * For an X2C block, sets both labels in exprs and writes them to the block, then changes the
	 * visible label of the block's identifier cell; a superblock without X2C exprs only gets the
	 * visible label change, and any other block is only logged.
	 */
	public void renameBlock(String blockLabel_new, String blockLabelFull_new) throws Exception {

		if (isX2cBlock()) {
			// Re-parses first so the label edits start from the block's current exprs; the result
			// replaces the cached copy.
			exprs = new XcosExprs(xcosBlock.getExprs());
			String blockLabel = exprs.getBlockLabel();
			exprs.setBlockLabel(blockLabel_new);
			exprs.setBlockLabelFull(blockLabelFull_new);

			xcosBlock.setExprs(exprs.getScilabTypeExprs());
			
			XcosDiagram diag = xcosBlock.getParentDiagram();
			
			// beginUpdate and endUpdate bracket the label changes so the graph model groups them
			// into one change.
			diag.getModel().beginUpdate();
			
			mxCell identifier = diag.getOrCreateCellIdentifier(xcosBlock);
			
			// The label change and the labelChanged event happen only when the new text differs
			// from the current one.
			if (! diag.getLabel(identifier).equals(blockLabel_new)) {
				diag.cellLabelChanged(identifier, blockLabel_new, false);
				diag.fireEvent(new mxEventObject("labelChanged", "cell", identifier, "value", blockLabel_new, "parent", xcosBlock));
				
				// For a superblock the block cell's own value is set to the new label as well as
				// its identifier cell.
				if (xcosBlock instanceof SuperBlock) {
					diag.cellLabelChanged(xcosBlock, blockLabel_new, false);
				}

				logger.info("BasicBlock: renamed block: >" + blockLabel + "< to >" + blockLabel_new + "<");
				
			} else {
				logger.info("BasicBlock: block: >" + blockLabel + "< not renamed (no change)");
			}
			diag.getModel().endUpdate();

		} else if (this.getXcosBlock() instanceof SuperBlock) {

			XcosDiagram diag = xcosBlock.getParentDiagram();
			
			diag.getModel().beginUpdate();
			
			mxCell identifier = diag.getOrCreateCellIdentifier(xcosBlock);
			
			if (! diag.getLabel(identifier).equals(blockLabel_new)) {
				diag.cellLabelChanged(identifier, blockLabel_new, false);
				diag.fireEvent(new mxEventObject("labelChanged", "cell", identifier, "value", blockLabel_new, "parent", xcosBlock));
				
				if (xcosBlock instanceof SuperBlock) {
					diag.cellLabelChanged(xcosBlock, blockLabel_new, false);
				}

				logger.info("SuperBlock: renamed block to >" + blockLabel_new + "<");
				
			} else {
				logger.info("SuperBlock: block: >" + blockLabel_new + "< not renamed (no change)");
			}
			diag.getModel().endUpdate();
		} else {
			logger.error("did not rename: this is not an X2cBlock");
		}
			
	}

	/**
	 * Reads the text of the block's identifier cell without creating one, and returns null when
	 * the block has no identifier.
	 */
	public String getXcosBlockLabel() {
		XcosDiagram diag = xcosBlock.getParentDiagram();
		mxCell identifier = diag.getCellIdentifier(xcosBlock);
		String xcosBlockLabel;
		if (identifier == null) {
			xcosBlockLabel = null;
		} else {
			 xcosBlockLabel = (String) identifier.getValue();
		}
		return xcosBlockLabel;
	}


	public void setModelIdentification(String modelIdentification) {
		this.modelIdentification = modelIdentification;
	}


	/**
	 * Unlike setModelIdentification, this changes the identification stored in exprs and writes it
	 * into the block; a non-X2C block is only logged as an error and nothing is thrown.
	 */
	public void updateModelIdentification(String modelIdentification) throws Exception {
		logger.entry(modelIdentification);

		if (isX2cBlock()) {
			exprs.setModelIdentification(modelIdentification);	
			this.updateBlockExprs();
			logger.info("BasicBlock: update ModelIdentification to >" + modelIdentification + "<");
		} else {
			logger.error("did not update ModelIdentification: this is not an X2cBlock");
		}
		
		logger.exit();
	}

	
	/**
	 * A null stored identification is first replaced by an empty string so the comparison cannot
	 * throw; this check also changes the field.
	 */
	public boolean isCurrentModel(String modelIdentification) {

		if (this.modelIdentification == null) {
			this.modelIdentification = new String("");
		}

		return logger.exit(this.modelIdentification.equals(modelIdentification));
	}


	public XcosExprs getExprs() {
		return this.exprs;
	}


	/**
	 * Copies the cached exprs back into the Xcos block; every change to exprs needs this call
	 * before the block sees it.
	 */
	public void updateBlockExprs() {

		xcosBlock.setExprs(exprs.getScilabTypeExprs());
	}
	
	public String getID() {
			return xcosBlock.getId();
	}


	/**
	 * Builds the prefix used in error messages: library, component and label joined by dots for an
	 * X2C block, or a fixed marker otherwise; an exception while reading is logged and leaves a
	 * partial string.
	 */
	private String getText() {
		StringBuilder str = new StringBuilder();
		
		try {
			if (isX2cBlock()){
				try {
					str.append(" "); str.append(getX2cLibName());
					str.append("."); str.append(getX2cBlockName());
					str.append("."); str.append(getX2cBlockLabel());
				} catch (Exception e) {logger.catching(e);}
				
			} else {
				str.append("Non-X2cBlock");
			}
		} catch (Exception e) {logger.catching(e);}
		
		
		return str.toString();
	}
	
	/**
	 * Like getText but always starts with a class marker and ends with the wrapped block's own
	 * string form.
	 */
	@Override
	public String toString() {
		StringBuilder str = new StringBuilder();
		str.append("XcosAdapterBasic_Block");
			try {
				if (isX2cBlock()){
					try {
						str.append(" "); str.append(getX2cLibName());
						str.append("."); str.append(getX2cBlockName());
						str.append("."); str.append(getX2cBlockLabel());
					} catch (Exception e) {logger.catching(e);}
				}
			} catch (Exception e) {logger.catching(e);}
		str.append(" [xcosBlock=");
		str.append(xcosBlock);
		str.append("]");
		return str.toString();
	}
	
}
