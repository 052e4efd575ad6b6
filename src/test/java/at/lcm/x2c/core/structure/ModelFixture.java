/*
 * Builds a fresh demo model on every call from blocks loaded out of the General library. A null
 * path puts a block at top level, and SUB1 and SUB2 are one-level subsystem paths. All blocks are
 * added before any connection is made.
 */
package at.lcm.x2c.core.structure;

import java.util.Arrays;
import java.util.List;

/**
 * The demo model of the model tests: library blocks in two subsystems, three inports, two
 * outports and the scope.
 * In1 -> Sub1/Gain1 -> Sub2/Limiter (Init: In2, Enable: EnableIn) -> Table -> Switch.In1,
 * In2 -> Switch.In2, Switch -> Out1, Sub1/Gain1 -> Out2.
 */
class ModelFixture {

	static final List<String> SUB1 = Arrays.asList("Sub1");
	static final List<String> SUB2 = Arrays.asList("Sub2");

	/**
	 * Loads the block by type and gives it the mask name under which model calls address it.
	 */
	static Block block(String type, String maskName) throws Exception {
		Block block = Block.loadBlockXML("General", type);
		block.setMaskName(maskName);
		return block;
	}

	static Model build() throws Exception {
		Model model = new Model("Demo", 1e-4);
		model.addBlock(null, block("Inport", "In1"));
		model.addBlock(null, block("Inport", "In2"));
		// EnableIn is switched to int8, and setUsedDataType applied, before it is added, so
		// connections see int8; ModelBuildTest relies on this against the int16 Gain inport.
		Block enable = block("Inport", "EnableIn");
		((MaskComboBox) enable.getMask().getMaskParameter("DataType").getMaskDataType()).setValue("int8");
		((IoBlock) enable).setUsedDataType();
		model.addBlock(null, enable);
		model.addBlock(SUB1, block("Gain", "Gain1"));
		model.addBlock(SUB2, block("RateLimiter", "Limiter"));
		model.addBlock(null, block("LookupTable1D", "Table"));
		model.addBlock(null, block("ManualSwitch", "Switch"));
		model.addBlock(null, block("Outport", "Out1"));
		model.addBlock(null, block("Outport", "Out2"));
		model.addBlock(null, block("Scope", "Scope"));

		// Arguments are source path, block and port, then target path, block and port. One output
		// may feed several inputs, as In2 and Gain1 do.
		model.connectBlocks(null, "In1", "Out", SUB1, "Gain1", "In");
		model.connectBlocks(SUB1, "Gain1", "Out", SUB2, "Limiter", "In");
		model.connectBlocks(null, "In2", "Out", SUB2, "Limiter", "Init");
		model.connectBlocks(null, "EnableIn", "Out", SUB2, "Limiter", "Enable");
		model.connectBlocks(SUB2, "Limiter", "Out", null, "Table", "In");
		model.connectBlocks(null, "Table", "Out", null, "Switch", "In1");
		model.connectBlocks(null, "In2", "Out", null, "Switch", "In2");
		model.connectBlocks(null, "Switch", "Out", null, "Out1", "In");
		model.connectBlocks(SUB1, "Gain1", "Out", null, "Out2", "In");
		return model;
	}
}
