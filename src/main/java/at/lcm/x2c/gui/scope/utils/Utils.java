/*
 * Collects a model's blocks that have at least one inport or outport, ordered by mask name
 * ignoring case, and lists either those blocks' names or one block's inport and outport names
 * merged and sorted.
 */
package at.lcm.x2c.gui.scope.utils;

import at.lcm.x2c.core.structure.Block;
import at.lcm.x2c.core.structure.Model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

public class Utils {

	public static Block[] getPortBlocks(Model model) {
		String[] blockNames = model.getBlockMaskNames();
		Arrays.sort(blockNames, new Comparator<String>(){
			@Override
			public int compare(String o1, String o2){
				return o1.compareToIgnoreCase(o2);
			}
		});
		ArrayList<Block> portBlocks = new ArrayList<Block>();
		try {
			// An exception from any lookup ends the loop, so the result holds only the blocks
			// found before it.
			for (String curBlockName : blockNames) {
				Block curBlock = model.getBlock(curBlockName);
				// Blocks with neither inports nor outports are left out.
				if (curBlock.getInportSize() > 0 || curBlock.getOutportSize() > 0) {
					portBlocks.add(curBlock);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return portBlocks.toArray(new Block[portBlocks.size()]);
	}
	
	public static String[] getPortBlockNames(Model model) {
		Block[] blocks = getPortBlocks(model);
		String[] blockNames = new String[blocks.length];
		for (int i = 0; i < blocks.length; i++) {
			// Names keep the case-insensitive order that getPortBlocks produced.
			blockNames[i] = blocks[i].getMaskName();
		}
		return blockNames;
	}
	
	public static String[] getPortNames(Block block) {
		String[] strInports = block.getMask().getMaskInportNames();
		String[] strOutports = block.getMask().getMaskOutportNames();
		// Inport and outport names share one list, so a name used for both appears twice.
		ArrayList<String> portNameList = new ArrayList<String>(strInports.length + strOutports.length);
		Collections.addAll(portNameList, strInports);
		Collections.addAll(portNameList, strOutports);
		String[] strPortNames = portNameList.toArray(new String[portNameList.size()]);
		// After sorting, inports and outports are interleaved, e.g. "a_out" comes before "b_in".
		Arrays.sort(strPortNames, new Comparator<String>() {
			@Override
			public int compare(String o1, String o2) {
				return o1.compareToIgnoreCase(o2);
			}
		});
		return strPortNames;
	}
}
