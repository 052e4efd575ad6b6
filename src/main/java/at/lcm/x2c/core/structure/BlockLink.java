package at.lcm.x2c.core.structure;

import java.io.Serializable;
import java.util.List;

/**
 * Source of a mask inport in a model: system path (without root) and mask name of the source
 * block.
 */
public class BlockLink implements Serializable
{
	private static final long serialVersionUID = 1L;

	public List<String> systemNames;
	public String blockName;

	public BlockLink(List<String> systemNames, String blockName)
	{
		this.systemNames = systemNames;
		this.blockName = blockName;
	}
}
