package at.lcm.x2c.core.structure;

import java.util.Objects;

/**
 * Block type and used implementation of a control block; one entry per type in the generated
 * includes and function table.
 */
class BlockInfo {

	final String blockName;
	final String usedImpName;

	BlockInfo(ControlBlock block) {
		blockName = block.getName();
		usedImpName = block.getUsedImplName();
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof BlockInfo)) {
			return false;
		}
		BlockInfo other = (BlockInfo) obj;
		return blockName.equals(other.blockName)
				&& usedImpName.equals(other.usedImpName);
	}

	@Override
	public int hashCode() {
		return Objects.hash(blockName, usedImpName);
	}
}
