package at.lcm.x2c.core.structure;

import at.lcm.x2c.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Naming rules of the generated code and model checks used by the GUI.
 */
public class ModelUtils {

	/**
	 * Returns the C expression of the block variable as X2C.c declares it.
	 * Structure mode: x2cModel.&lt;root&gt;{.s&lt;subsystem&gt;}.b&lt;mask name&gt;, e.g.
	 * x2cModel.blocks.sSub.bGain. Flat mode: T&lt;name&gt; for control blocks, Inports.&lt;name&gt;
	 * and Outports.p&lt;name&gt; for inports and outports, where &lt;name&gt; holds the subsystem names
	 * (Model.getBlockName).
	 */
	public static String getUniqueBlockName(Block block, boolean structureEnabled) {

		if (structureEnabled) {
			StringBuilder name = new StringBuilder(Model.MODEL_VARNAME);
			List<XSystem> systems = block.getSystem().asSystemsList();
			for (int i = 0; i < systems.size(); i++) {
				name.append(XSystem.UNIQUE_C_SEP);
				if (i > 0) {
					name.append(XSystem.PREFIX_SYSTEM);
				}
				name.append(Utils.getCName(systems.get(i).getName()));
			}
			name.append(XSystem.UNIQUE_C_SEP).append(XSystem.PREFIX_BLOCK)
					.append(Utils.getCName(block.getMask().getName()));
			return name.toString();
		}

		String name = Model.getBlockName(block);
		if (block instanceof IoBlock && ((IoBlock) block).isInport()) {
			return Model.INPORTS_NAME + "." + name;
		} else if (block instanceof IoBlock && ((IoBlock) block).isOutport()) {
			return Model.OUTPORTS_NAME + ".p" + name;
		} else {
			return "T" + name;
		}
	}

	/**
	 * Lists every static parameter identifier that more than one block of the model uses, one
	 * line per identifier, e.g. "Parameter ID 5: Gain1, Sub/Gain2".
	 */
	public static String[] getStaticParameterIdConflictMessage(Model model) {

		Map<Integer, List<String>> users = new TreeMap<Integer, List<String>>();
		for (Block block : model.getAllBlocks()) {
			if (block.isStaticParamId) {
				users.computeIfAbsent(block.getParameterId(), k -> new ArrayList<String>())
						.add(block.getUniqueId());
			}
		}

		List<String> lines = new ArrayList<String>();
		for (Map.Entry<Integer, List<String>> entry : users.entrySet()) {
			if (entry.getValue().size() > 1) {
				lines.add("Parameter ID " + entry.getKey() + ": "
						+ String.join(", ", entry.getValue()));
			}
		}
		return lines.toArray(new String[lines.size()]);
	}
}
