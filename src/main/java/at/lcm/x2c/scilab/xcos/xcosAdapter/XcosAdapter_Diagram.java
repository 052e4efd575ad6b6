/*
 * Turns an Xcos diagram into blocks of an X2C model. A diagram can be built from a super block's
 * child diagram, an XcosDiagram, a bare mxGraphModel or a decoded Scilab MList; every constructor
 * ends with the mxGraphModel whose cells all queries and the walk read. The cell queries return
 * sets copied from that model, filtered by class name, by class, or by the X2C expression marker.
 * walk() collects super blocks and basic blocks, then descends into each super block with a fresh
 * adapter and a longer prefix. It adds each X2C basic block to the shared X2C model under a label
 * made unique there.
 */
package at.lcm.x2c.scilab.xcos.xcosAdapter;

import at.lcm.x2c.core.structure.Block;
import at.lcm.x2c.scilab.utils.Utils;
import at.lcm.x2c.scilab.xcos.x2cAdapter.X2cAdapter_Block;
import at.lcm.x2c.scilab.xcos.x2cAdapter.X2cAdapter_Model;

import com.mxgraph.model.mxGraphModel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.scilab.modules.types.ScilabMList;
import org.scilab.modules.xcos.block.BasicBlock;
import org.scilab.modules.xcos.block.SuperBlock;
import org.scilab.modules.xcos.graph.XcosDiagram;
import org.scilab.modules.xcos.io.scicos.DiagramElement;
import org.scilab.modules.xcos.io.scicos.ScicosFormatException;

/**
 * X2c Adapter for Model (org.scilab.modules.xcos.graph.XcosDiagram)
 */
public class XcosAdapter_Diagram {
    private static final Logger logger = LogManager.getLogger(XcosAdapter_Diagram.class);

    /**
     * Null when the adapter was built from a bare mxGraphModel.
     */
    private XcosDiagram xcos_diagram;
    private mxGraphModel xcos_model;
    /**
     * Holds the enclosing super block only for the SuperBlock constructors; otherwise null.
     */
    private BasicBlock xcos_block;
    /**
     * May be null; walk() then fails at the first super block or X2C block, because both paths
     * call into it.
     */
    private X2cAdapter_Model x2c_model;
    /**
     * Stays null until setModelIdentification is called; walk() passes this value to every X2C
     * block and to nested diagrams.
     */
    private String modelIdentification = null;

    @SuppressWarnings("unused")
    private XcosAdapter_Diagram() {

    }

    public XcosAdapter_Diagram(final SuperBlock block, final X2cAdapter_Model x2c_model) throws Exception {
        logger.entry();
        this.x2c_model = x2c_model;
        this.xcos_block = block;
        // The stored block is a SuperBlock here, so the cast holds, and its child diagram supplies
        // the cells to walk.
        this.xcos_diagram = ((SuperBlock) this.xcos_block).getChild();
        this.xcos_model = (mxGraphModel) this.xcos_diagram.getModel();
        logger.exit();
    }

    public XcosAdapter_Diagram(final SuperBlock block) throws Exception {
        this(block, null);
    }

    public XcosAdapter_Diagram(final XcosDiagram xcos_diagram, final X2cAdapter_Model x2c_model) throws Exception {
        logger.entry();
        this.x2c_model = x2c_model;
        this.xcos_block = null;
        this.xcos_diagram = xcos_diagram;
        this.xcos_model = (mxGraphModel) this.xcos_diagram.getModel();
        try {
            // With a null x2c_model this throws a NullPointerException, which is caught and
            // logged, so the one-argument constructor still works without naming a model.
            x2c_model.getModel().setName(xcos_diagram.getTitle());
        } catch (Exception e) {
            logger.catching(e);
        }
        logger.exit();
    }

    public XcosAdapter_Diagram(final XcosDiagram xcos_diagram) throws Exception {
        this(xcos_diagram, null);
    }

    /**
     * Leaves the diagram and block null, so only the cell queries and the walk have something to
     * read.
     */
    public XcosAdapter_Diagram(final mxGraphModel xcos_model, final X2cAdapter_Model x2c_model) {
        logger.entry();
        this.x2c_model = x2c_model;
        this.xcos_block = null;
        this.xcos_diagram = null;
        this.xcos_model = xcos_model;
        logger.exit();
    }

    public XcosAdapter_Diagram(final mxGraphModel xcos_model) {
        this(xcos_model, null);
    }

    public XcosAdapter_Diagram(final ScilabMList diagram_Mlist, final X2cAdapter_Model x2c_model)
            throws ScicosFormatException {
        logger.entry();
        this.x2c_model = x2c_model;
        this.xcos_block = null;

        final DiagramElement scilabDiagElem = new DiagramElement();
        // Decodes the Scilab list into a new XcosDiagram, passing null as the second argument.
        this.xcos_diagram = scilabDiagElem.decode(diagram_Mlist, null);

        this.xcos_model = (mxGraphModel) this.xcos_diagram.getModel();
        logger.exit();
    }

    public XcosAdapter_Diagram(final ScilabMList diagram_Mlist) throws ScicosFormatException {
        this(diagram_Mlist, null);
    }

    /**
     * return all cells from the model.
     */
    public Set<Object> getAllCells() {
        logger.entry();
        final Set<Object> blockset = new HashSet<Object>();
        // Copies the model's cell values into a new set, so callers can change the result without
        // touching the model.
        for (final Object xcos_cell : this.xcos_model.getCells().values()) {
            blockset.add(xcos_cell);
        }
        return logger.exit(blockset);
    }

    /**
     * Returns all cells that has the specified name/type
     * 
     * @param className
     *            full name of the cell
     */
    public Set<Object> getAllCellsWithType(final String className) {
        logger.entry();

        final Set<Object> blockset = new HashSet<Object>();
        for (final Object xcos_cell : this.xcos_model.getCells().values()) {
            // Compares the exact runtime class name, so subclasses of the named class do not
            // match, unlike the Class overload below.
            if (className.equals(xcos_cell.getClass().getName())) {
                blockset.add(xcos_cell);
            } else {
                logger.debug("skipping");
            }
        }
        return logger.exit(blockset);
    }

    /**
     * Returns all cells that are instance of the specified class. This should
     * also return extended/sub classes.
     */
    public Set<Object> getAllCellsWithType(final Class<?> cl) {
        final Set<Object> blockset = new HashSet<Object>();
        for (final Object xcos_cell : this.xcos_model.getCells().values()) {
            // isInstance also accepts subclasses, so asking for BasicBlock returns super blocks
            // too if they extend it.
            if (cl.isInstance(xcos_cell)) {
                blockset.add(xcos_cell);
            }
        }
        return logger.exit(blockset);
    }

    /**
     * return all basic blocks from model.
     * 
     * Side-note: Apparently, cells of the model contains not only Blocks, in
     * fact: every object within the model is a cell.
     * 
     * @return Set of basic blocks
     */
    @Deprecated
    public Set<BasicBlock> getAllBasicBlocks() {
        logger.entry();
        final Set<BasicBlock> blockset = new HashSet<BasicBlock>();
        for (final Object xcos_cell : this.xcos_model.getCells().values()) {
            if (xcos_cell instanceof BasicBlock) {
                final BasicBlock xcos_block = (BasicBlock) xcos_cell;
                logger.debug("BasicBlock: " + xcos_block.toString());
                logger.info("{} -- {}", xcos_block.getClass().getName(), xcos_block.getInterfaceFunctionName());
                logger.debug("BasicBlock: id:{}; BlockType:{}; InterfaceFunctionName:{}; DependsOnT:{}; isDependsOnU:{}", xcos_block.getId(), xcos_block.getBlockType(), xcos_block.getInterfaceFunctionName(), xcos_block.isDependsOnT(), xcos_block.isDependsOnU());
                blockset.add(xcos_block);
            } else {
                logger.debug("skipping: {}", xcos_cell);
            }
        }
        return logger.exit(blockset);
    }

    /**
     * return all blocks from the model that seems to be a X2C_block.
     * 
     * @return Set of basic blocks
     */
    @Deprecated
    public Set<BasicBlock> getAllBasicBlocks_X2c() {
        logger.entry();
        final Set<BasicBlock> blockset = this.getAllBasicBlocks();
        for (final Iterator<BasicBlock> it = blockset.iterator(); it.hasNext();) {
            final BasicBlock xcos_block = it.next();
            final Object[] exprs = xcos_block.getExprsFormat();
            logger.debug("Exprs: " + xcos_block.getExprs().toString());
            // Fewer than five format expressions means the block lacks the X2C layout; a block
            // with four entries is dropped here.
            if (exprs.length < 5) {
                // Removal goes through the iterator, because removing from the set directly while
                // looping would break the iteration.
                it.remove();
                logger.debug("skipping BasicBlock (exprs < 5): {}", xcos_block);
                continue;
            }
            // The first expression must be exactly the marker string; any other text removes the
            // block.
            if (((String) xcos_block.getExprsFormat()[0]).contentEquals("X2C BLOCK") == false) {
                it.remove();
                logger.debug("skipping BasicBlock (!= \"X2C BLOC\"): {}", xcos_block);
                continue;
            }
            logger.info("{} -- {}", xcos_block.getClass().getName(), xcos_block.getInterfaceFunctionName());
        }
        return logger.exit(blockset);
    }

    /**
     * walk over the diagram and add blocks to this x2c_model.
     * 
     * @throws Exception
     *             if a block cannot be processed or added
     */
    public void walk() throws Exception {
        logger.entry();
        // A null prefix marks the top-level diagram; nested calls pass the chain of super block
        // labels.
        this.walk(null);
        logger.exit();
    }

    /**
     * walk over the diagram and add blocks to this x2c_model.
     * 
     * @throws Exception
     *             if a block cannot be processed or added
     */
    private void walk(final List<String> superBlockPreFix) throws Exception {
        logger.entry(superBlockPreFix);
        /*
         * normally, this could have been done in the for-loop down there. But
         * while iterating over childs, it is not possible to modify them (here,
         * a name of a block). So we have to create a new temporary objList to
         * safely work on the childs.
         */
        final ArrayList<Object>objList = new ArrayList<Object>();
        
        for (final Object xcos_cell : this.xcos_model.getCells().values()) {
            try {
                logger.debug("forloop: xcos_cell: " + xcos_cell.toString());
            } catch (NullPointerException e) {
                logger.debug("forloop: xcos_cell: ????");
                continue;
            }
            
            // Only super blocks and basic blocks are kept; every other cell kind is dropped before
            // the second pass.
            if (xcos_cell instanceof SuperBlock) {
                objList.add(xcos_cell);
            } else       
            if (xcos_cell instanceof BasicBlock) {
                objList.add(xcos_cell);
            } else {
                logger.debug("cell: skip because other type: " + xcos_cell.toString());
            }
        } 
        
        for (final Object xcos_cell:objList) {
            try {
                logger.debug("forloop: xcos_cell: " + xcos_cell.toString());
            } catch (NullPointerException e) {
                continue;
            }
           
            // Super blocks are tested before basic blocks so they take the recursive path and are
            // never treated as a plain block.
            if (xcos_cell instanceof SuperBlock) {
                logger.debug("cell is SuperBlock");
                final SuperBlock superBlock = (SuperBlock) xcos_cell;
                final XcosAdapter_Block xcosBlock = new XcosAdapter_Block(superBlock);

                // Asks the shared model for a label unique under the current prefix, then renames
                // the super block to it before descending.
                final String currentBlockLabel = this.x2c_model.getValidSuperBlockLabel(superBlockPreFix, xcosBlock.getXcosBlockLabel());
                xcosBlock.renameBlock(currentBlockLabel, null);
                
                final XcosAdapter_Diagram xcosModelAdapter = new XcosAdapter_Diagram(superBlock, this.x2c_model);
                // Hands on this diagram's identification so blocks inside the super block receive
                // the same value.
                xcosModelAdapter.setModelIdentification(this.modelIdentification);
                List<String> tmp;
                if (superBlockPreFix == null) {
                    tmp = new LinkedList<String>();
                } else {
                    // Copies the prefix so siblings keep separate chains: with prefix [A] and
                    // super block B, the child walks with [A, B] while this level still holds [A].
                    tmp = new LinkedList<String>(superBlockPreFix);
                }
                tmp.add(currentBlockLabel);
                xcosModelAdapter.walk(tmp);

            } else if (xcos_cell instanceof BasicBlock) {
                final BasicBlock xcosBlock = (BasicBlock) xcos_cell;

                logger.debug("BasicBlock: " + xcosBlock.toString());
                logger.debug("{} -- {}", xcosBlock.getClass().getName(), xcosBlock.getInterfaceFunctionName());
                logger.debug("BasicBlock: id:{}; BlockType:{}; InterfaceFunctionName:{}; DependsOnT:{}; isDependsOnU:{}", xcosBlock.getId(), xcosBlock.getBlockType(), xcosBlock.getInterfaceFunctionName(), xcosBlock.isDependsOnT(), xcosBlock.isDependsOnU());

                final XcosAdapter_Block xcosBlockAdapt = new XcosAdapter_Block(xcosBlock);
                // Basic blocks that are not X2C blocks are only logged and never reach the model.
                if (xcosBlockAdapt.isX2cBlock()) {
                    logger.debug("BasicBlock == X2C block: {}", xcosBlockAdapt.toString());
                    // modelIdentification was set through setModelIdentification before the walk
                    // (ModelTransformation sets it, a superblock passes its own on).
                    xcosBlockAdapt.updateModelIdentification(this.modelIdentification);

                    /* create valid block */
                    String currentBlockLabel = xcosBlockAdapt.getX2cBlockLabel();

                    String shortBlockLabel = Utils.getChildLabel(currentBlockLabel);

                    // The model turns the block label and prefix into a full label that is unique
                    // in the model.
                    final String fullBlockLabel = this.x2c_model.generateValidLabel(currentBlockLabel, superBlockPreFix);

                    // The short label is recomputed from the validated full label, so both names
                    // passed to renameBlock agree with what the model accepted.
                    shortBlockLabel = Utils.getChildLabel(fullBlockLabel);

                    xcosBlockAdapt.renameBlock(shortBlockLabel, fullBlockLabel);
                    // Reads the label back after the rename, so the log shows the name the block
                    // now carries.
                    currentBlockLabel = xcosBlockAdapt.getX2cBlockLabel();

                    /* Create new X2cBlock */
                    final X2cAdapter_Block x2cBlockAdapter = new X2cAdapter_Block(xcosBlockAdapt, x2c_model);
                    // Builds the X2C block from the renamed adapter, so it carries the validated
                    // label.
                    final Block x2c_block = x2cBlockAdapter.getBlock();

                    /* add x2c_block to the model */
                    this.x2c_model.addBlock(superBlockPreFix, x2c_block, xcosBlock);
                    logger.info("block added: {}",  currentBlockLabel);
                } else {
                    logger.debug("block is not a X2C block: >" + xcosBlockAdapt.toString());
                }
            } else {
                logger.debug("cell: skip because other type: " + xcos_cell.toString());
            }
        }
    }

    /**
     * This modelIdentification specifies (may) the source of this diagram.
     * There can be used different XcosAdapter_Diagrams with seperated
     * modelIdentifications.
     * 
     * @param modelIdentification
     *            identification of the model, null is treated as empty
     */
    public void setModelIdentification(String modelIdentification) {
        // Null is stored as an empty string, so after any call the field is never null; before the
        // first call it is still null.
        if (modelIdentification == null) {
            modelIdentification = new String("");
        }
        this.modelIdentification = modelIdentification;
    }
}
