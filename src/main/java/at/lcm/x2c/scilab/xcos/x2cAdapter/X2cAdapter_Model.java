/*
 * Builds an X2C model from Xcos blocks while keeping maps from each Xcos block id to its full
 * label, its superblock prefix and the Xcos block itself, so that the Xcos wiring can later be
 * turned into X2C connections. Callers pick unique names with generateValidLabel or
 * getValidSuperBlockLabel and register blocks with addBlock. updateSampletime reads the sample
 * time from an EVTDLY_c block inside the clock block set through setXcosClock. generateX2cLinks
 * traces every inport back to its Xcos source through the maps filled by addBlock, so all blocks
 * must be added before it runs.
 */
package at.lcm.x2c.scilab.xcos.x2cAdapter;

import at.lcm.x2c.core.X2cBlock;
import at.lcm.x2c.core.structure.ControlBlock;
import at.lcm.x2c.core.structure.Block;
import at.lcm.x2c.core.structure.Model;
import at.lcm.x2c.core.structure.XSystem;
import at.lcm.x2c.scilab.utils.Utils;
import at.lcm.x2c.scilab.xcos.xcosAdapter.XcosAdapter_Block;
import at.lcm.x2c.scilab.xcos.xcosAdapter.XcosAdapter_Diagram;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.scilab.modules.types.ScilabDouble;
import org.scilab.modules.types.ScilabMList;
import org.scilab.modules.xcos.block.BasicBlock;
import org.scilab.modules.xcos.port.output.ExplicitOutputPort;

public class X2cAdapter_Model {

	private final Logger logger = LogManager.getLogger(X2cAdapter_Model.class);

	// Instance members
	private final Model m2c_model = new Model();
	
	/**
	 * Full labels (superblock path plus mask name) of every block passed to addBlock;
	 * generateValidLabel checks new names against it through hasBlockLabel.
	 */
	final Set<String> block_labels_used = new HashSet<>(); 
	/**
	 * Full paths of the superblock labels reserved by getValidSuperBlockLabel; also used there to
	 * check that a parent path exists.
	 */
	final Set<String> superBlock_labels_used = new HashSet<>();

	/**
	 * Xcos block id to full label; generateX2cLinks uses it to name the source block of a link.
	 */
	final Map<String,String> dict_id_label = new HashMap<>();
	/**
	 * Xcos block id to the superblock prefix list given to addBlock; together with the child part
	 * of the label it addresses the block inside the model.
	 */
	private final Map<String,List<String>> dict_id_prefix = new HashMap<>();
	private final Map<String,BasicBlock> dict_id_xcosBlock = new HashMap<>();
	private final Map<String,BasicBlock> dict_label_xcosBlock = new HashMap<>();
	
	/**
	 * Must be set before updateSampletime, which throws when it is null.
	 */
	private BasicBlock xcosClock; // this is the XcosDiagram block, with an child diagram of blocks

	// Getter and Setter
	
	public Model getModel(){
		return this.m2c_model;
	}
	
	public boolean hasBlockLabel(String label){
		return this.block_labels_used.contains(label);
	}

	public boolean hasBlockId(String id){
		return this.dict_id_xcosBlock.containsKey(id);
	}
	
	/**
	 * Throws on an id already registered, before any map or the model is changed. A repeated label
	 * is not rejected: the later block replaces the earlier one in dict_label_xcosBlock.
	 */
	public void addBlock(List<String> superBlockPreFix, Block x2c_block, BasicBlock xcos_block) throws Exception{
		logger.entry(x2c_block, xcos_block);
		// The label is the full label (superblock path and the trimmed mask name).
		String label = Utils.getFullLabel(superBlockPreFix, x2c_block.getMaskName().trim());
		String id = xcos_block.getId();
		
		if(dict_id_label.containsKey(id) || dict_id_xcosBlock.containsKey(id)){
			Exception e = new Exception( "dict_id_* contains id >"+id+"<");
			logger.throwing(e);
			throw e;
		}
		
		dict_id_label.put(id, label);
		dict_id_xcosBlock.put(id, xcos_block);
		dict_id_prefix.put(id, superBlockPreFix);
		dict_label_xcosBlock.put(label, xcos_block);
		m2c_model.addBlock(superBlockPreFix, x2c_block);
		
		this.block_labels_used.add(label);
		
		
		logger.trace("added block [{}, {}]", label, id);
		logger.exit();
	}
	
	public void setSampleTime(double sampleTime){ 
		m2c_model.setSampleTime(sampleTime);
	}
	
	public void connectBlocks(String srcMaskName, String srcOutportName, String destMaskName, String destInportName) throws Exception{
		m2c_model.connectBlocks(srcMaskName, srcOutportName, destMaskName, destInportName);
	}
	
	/**
	 * A non-empty parent path, with its last character dropped, must already be a reserved
	 * superblock label or the call throws. The returned name is the child part only, while its
	 * full path is reserved.
	 */
	public String getValidSuperBlockLabel(List<String> superBlockPreFix, String child_label) throws Exception{

		logger.entry(superBlockPreFix, child_label);
		String parrent_label = Utils.getFullLabel(superBlockPreFix, "");
		if(!parrent_label.equals("")){
			if(!this.superBlock_labels_used.contains(parrent_label.substring(0, parrent_label.length()-1))){
				Exception e = new Exception("parrent_label does not exist: "+parrent_label);
				logger.throwing(e);
				throw e;
			}
		}
		
		// Null or empty input becomes "SuperBlock001"; otherwise blanks, '.', ',', '!', '?' and
		// XSystem.UNIQUE_SEP are removed.
		if(child_label == null || child_label.isEmpty()){
			child_label = "SuperBlock001";
		} else{
			child_label = child_label.trim();
			child_label = child_label.replace(" ","");
			child_label = child_label.replace(".","");
			child_label = child_label.replace(",","");
			child_label = child_label.replace("!","");
			child_label = child_label.replace("?","");	
			child_label = child_label.replace(XSystem.UNIQUE_SEP,"");
		}
			

		
		// Example: if "Ctrl" is taken the name becomes "Ctrl001"; if that is taken too, the three
		// trailing digits are counted up to "Ctrl002" and so on. A name such as "Motor2" has fewer
		// than three trailing digits, so it becomes "Motor2001".
		while (this.superBlock_labels_used.contains(parrent_label+child_label)){
			// while block name is not unique try to increment by 1
			// "blockName123" --> "blockName124"
			if(child_label.matches(".*\\d{3}")){
				String posfix = child_label.substring(child_label.length()-3);
				String name = child_label.substring(0, child_label.length()-3);

				Integer posfixNr = Integer.parseInt(posfix);
				do{
					posfixNr++;
					child_label = name + String.format("%03d", posfixNr);
				} while( this.superBlock_labels_used.contains(parrent_label+child_label) );
			}
			// "blockName" --> "blockName001"
			else{
				child_label = child_label+"001";
			}
		}
		// The chosen name is reserved here (by its full path), so repeated calls never return the same label twice.
		this.superBlock_labels_used.add(parrent_label+child_label);
		return logger.exit(child_label);
	}
	
	/**
	 * Removes the prefix plus "__" only when the trimmed label starts with it. Example: label
	 * "Sys__Gain" with prefix "Sys" gives "Gain", while "Other__Gain" is returned unchanged. A
	 * null prefix leaves the label as it is.
	 */
	public String removeSuperblockPrefixFromLabel(String label, String superBlockPreFix){
		label = label.trim();
		
		if(superBlockPreFix == null) {
			superBlockPreFix = "";
		} else{
			superBlockPreFix = superBlockPreFix+"__";
		}
		
		if(label.startsWith(superBlockPreFix)){
			label = label.substring(superBlockPreFix.length());
		}
		
		return label;
	}
	
	/**
	 * Reduces the label to its child part, then makes prefix plus label unique among added blocks
	 * and returns the prefixed result. Nothing is reserved here, so two calls without addBlock in
	 * between can return the same label.
	 */
	public String generateValidLabel(String label, List<String> superBlockPreFixList){
		logger.entry(label,superBlockPreFixList);
		label = Utils.getChildLabel(label.trim());
		
		String superBlockPreFix = Utils.getFullLabel(superBlockPreFixList, "");
		

		
		// Example: if "Gain" is taken the result is "Gain_001", then "Gain_002" while that is also
		// taken. Unlike superblock names, the suffix here is preceded by an underscore.
		while (this.hasBlockLabel(superBlockPreFix+label)){
			// while block name is not unique try to increment by 1
			// "blockName_123" --> "blockName_124"
			if(label.matches(".*_\\d{3}")){
				String posfix = label.substring(label.length()-3);
				String name = label.substring(0, label.length()-3);

				Integer posfixNr = Integer.parseInt(posfix);
				do{
					posfixNr++;
					label = name + String.format("%03d", posfixNr);
				} while( this.hasBlockLabel(superBlockPreFix+label) );
			}
			// "blockName" --> "blockName_001"
			else{
				label = label+"_001";
			}
		}
		return logger.exit(superBlockPreFix+label);
	}

	
	/**
	 * @return the xcosClock
	 */
	public BasicBlock getXcosClock() {
		return xcosClock;
	}

	/**
	 * @param xcosClock the xcosClock to set
	 */
	public void setXcosClock(BasicBlock xcosClock) {
		this.xcosClock = xcosClock;
	}
	
	public void writeToXml(String path, String filename) throws Exception{
		this.m2c_model.writeToXml(path, filename);
	}
	
	public void updateSampletime() throws Exception{
		logger.entry();
		Double model_samplingTime = null;


		if(xcosClock==null){
			Exception e = new Exception("xcosClock == null: no Clock found"); logger.throwing(e); throw e;
		}

		// The clock block's real parameters hold a nested diagram, which is wrapped so its cells
		// can be searched.
		XcosAdapter_Diagram xcosDiagram = new XcosAdapter_Diagram((ScilabMList) xcosClock.getRealParameters());

		Set<Object> blocks = xcosDiagram.getAllCellsWithType(BasicBlock.class);

		BasicBlock evtdly = null;
		// If several EVTDLY_c blocks exist, the last one met in the set's iteration order is used.
		for(Object block: blocks){
			BasicBlock b = (BasicBlock) block;
			if("EVTDLY_c".equals( b.getInterfaceFunctionName() ) ){
				evtdly = b;
			}
		}
		if(evtdly==null){
			Exception e = new Exception("did not find EVTDLY_c in clock block"); logger.throwing(e); throw e;
		}

		// The first row of the real parameters is taken as the sampling time and the second as the
		// initialisation time, which is only logged.
		ScilabDouble rpar = (ScilabDouble) evtdly.getRealParameters();
		model_samplingTime = rpar.getRealPart()[0][0];
		double model_initialisationTime = rpar.getRealPart()[1][0];
		logger.debug("sampleTime = "+model_samplingTime+"sec");
		logger.debug("initialisationTime = "+model_initialisationTime+"sec");

		// update sampleTime
		if(model_samplingTime!=null){
			// A sampling time of zero or less is rejected before the model is changed.
			if(model_samplingTime <= 0){
				logger.fatal("model's samplingTime <= 0.0");
				throw new Exception("model's samplingTime <= 0.0");
			}
			m2c_model.setSampleTime(model_samplingTime);
			logger.info("setting model's samplingTime to: "+model_samplingTime+"sec");
			logger.exit();
			return;
		} else{
			logger.fatal("model's samplingTime could not be determined");
			throw new Exception("model's samplingTime could not be determined");
		}
	}
	
	public void generateX2cLinks() throws Exception{
		logger.entry();
		Block destBlock_x2c;
		String destBlockLabel;
		BasicBlock destBlock_xcos;
		XcosAdapter_Block destBlock_xcosAdapt;
		
		String destInPortName;
		
		
		// The loop runs over a snapshot of the model's blocks taken before any connection is made.
		ArrayList<Block> blocks = new ArrayList<>();
		
		for (Block destBlock_x2c_ : this.m2c_model.getAllBlocks()) {
			blocks.add(destBlock_x2c_);
		}
		
		for (Block destBlock_x2c_ : blocks) {
			destBlock_x2c = destBlock_x2c_;
			List<String> destPreFix = destBlock_x2c.getSystem().asSystemNames(true);
			destBlockLabel = Utils.getFullLabel(destPreFix, destBlock_x2c.getMaskName());
			
			// Each destination must have been registered through addBlock under its full label
			// (superblock path and mask name), or the Xcos block is not found.
			destBlock_xcos = this.dict_label_xcosBlock.get(destBlockLabel);
			destBlock_xcosAdapt = new XcosAdapter_Block(destBlock_xcos);
			String[] destInPortNames = destBlock_x2c.getMask().getMaskInportNames();
			
			for (  int i = 0; i < destInPortNames.length; i++ ){
				destInPortName = destInPortNames[i];
				
				ExplicitOutputPort srcPort;
				srcPort = destBlock_xcosAdapt.getSourceOfInPort(destInPortName);
				
				// The source port's value serves as the outport name, and the source block has to
				// be known by id from addBlock for its label and prefix to resolve.
				String srcOutportName = (String) srcPort.getValue();
				String srcBlock_id = ((BasicBlock) srcPort.getParent()).getId();
				String srcBlockLabel = dict_id_label.get(srcBlock_id);
				
				
				logger.info("Connecting blocks: {}.{} -> {}.{}", srcBlockLabel,srcOutportName,destBlockLabel, destInPortName);
				
				// The source is addressed by its stored prefix and child label, the destination by
				// its system path and mask name.
				m2c_model.connectBlocks(dict_id_prefix.get(srcBlock_id), Utils.getChildLabel(srcBlockLabel), srcOutportName,
						destPreFix, destBlock_x2c.getMaskName(), destInPortName);
				
			}
		}
		logger.exit();
	}

	/**
	 * Wraps the model block and flags the wrapper as belonging to the model.
	 */
	public X2cBlock getBlock(String blockLabel) throws Exception{
		X2cBlock x2cBlock = new X2cBlock( m2c_model.getBlock(blockLabel) );
		x2cBlock.setPartOfModel(true);
		return x2cBlock;
	}
	/**
	 * Resolves the id to its stored label and prefix, then looks up the block by prefix and child
	 * label.
	 */
	public X2cBlock getBlockByID(String id) throws Exception{
		String blockLabel =  this.dict_id_label.get(id);
		X2cBlock x2cBlock = new X2cBlock( m2c_model.getBlock(dict_id_prefix.get(id), Utils.getChildLabel(blockLabel)) );
		x2cBlock.setPartOfModel(true);
		return x2cBlock;
	}
	
	/**
	 * Goes through every model block in turn; the first failing conversion stops the loop.
	 */
	public void convertParameters() throws Exception{
		for (Block blk : this.m2c_model.getAllBlocks()){
			// Only ControlBlock instances convert parameters. The failing block's mask name is logged
			// before the exception is passed on.
			if(blk instanceof ControlBlock){
				try{
					((ControlBlock)blk).convertParameters();
				} catch(Exception e){
					logger.debug("{}", blk.getMaskName());
					logger.catching(e);
					throw e;
				}
			}
		}
	}
	
	
}
