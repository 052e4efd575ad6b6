package at.lcm.x2c.utils;

import at.lcm.x2c.core.structure.Block;
import at.lcm.x2c.core.structure.ControlBlock;
import at.lcm.x2c.core.structure.ControllerInport;
import at.lcm.x2c.core.structure.ControllerParameter;
import at.lcm.x2c.core.structure.Implementation;
import at.lcm.x2c.core.structure.Mask;
import at.lcm.x2c.core.structure.MaskComboBox;
import at.lcm.x2c.core.structure.MaskParameter;

/**
 * Buffer sizes (bytes unless noted) that the target code needs for blocks, e.g. the
 * Conversion-on-Target buffers of X2C.c.
 */
public class TargetResources {

	/** Size of one buffer slot; the C buffers are uint64 arrays. */
	private static final int SLOT = 8;

	/** Mask parameter structure of a Conversion-on-Target block (float64 or uint8 members, one slot each). */
	public int maxMaskParamBufferSize;
	/** Mask parameter data as sent to the target (float64: 8 bytes, combo box index: 1 byte). */
	public int maxCotMaskParamBufferSize;
	/** Implementation parameters of the load frame (RAM parameters). */
	public int maxImpParamBufferSize;
	/** Data of the save frame (saveable RAM parameters). */
	public int maxSaveFncBufferSize;
	/** Block structure: one slot for the id and each inport pointer, outport and parameter. */
	public int maxBlockDataSize;
	/** Data of all inports of a block. */
	public int maxInportSize;
	/** Number of outports of a block (addresses, not bytes). */
	public int maxOutportSize;
	/** Elements of the array parameters (RAM and flash) in bytes. */
	public int maxArrayDataSize;

	public TargetResources() {
	}

	public TargetResources(ControlBlock block) {
		try {
			merge(new TargetResources(block.getUsedImplementation(), block.getMask()), this);
		} catch (Exception e) {
			// the names are taken from the same objects, so no look-up fails
			throw new IllegalStateException(e);
		}
	}

	private TargetResources(Implementation imp, Mask mask) throws Exception {

		for (String name : mask.getMaskParameterNames()) {
			MaskParameter param = mask.getMaskParameter(name);
			maxMaskParamBufferSize += SLOT;
			maxCotMaskParamBufferSize += param.getMaskDataType() instanceof MaskComboBox ? 1 : SLOT;
		}

		for (String name : imp.getControllerInportNames()) {
			ControllerInport inport = imp.getControllerInport(name);
			maxInportSize += inport.getDataType().getByteSize();
		}
		maxOutportSize = imp.getControllerOutportNames().length;

		String[] paramNames = imp.getControllerParameterNames();
		for (String name : paramNames) {
			ControllerParameter param = imp.getControllerParameter(name);
			int byteSize = param.getDataType().getByteSize();
			if (param.isArray()) {
				maxArrayDataSize += byteSize * param.getRamArraySize();
			}
			if (param.isFlashArray()) {
				continue;
			}
			int size = param.isArray() ? byteSize * param.getRamArraySize() : byteSize;
			if (param.isLoadable()) {
				maxImpParamBufferSize += size;
			}
			if (param.isSaveable()) {
				maxSaveFncBufferSize += size;
			}
		}

		maxBlockDataSize = SLOT * (1 + imp.getControllerInportNames().length
				+ maxOutportSize + paramNames.length);
	}

	/**
	 * @return a new object holding the larger value of each size
	 */
	public TargetResources merge(TargetResources other) {
		return merge(other, new TargetResources());
	}

	private TargetResources merge(TargetResources other, TargetResources res) {
		res.maxMaskParamBufferSize = Math.max(maxMaskParamBufferSize, other.maxMaskParamBufferSize);
		res.maxCotMaskParamBufferSize = Math.max(maxCotMaskParamBufferSize, other.maxCotMaskParamBufferSize);
		res.maxImpParamBufferSize = Math.max(maxImpParamBufferSize, other.maxImpParamBufferSize);
		res.maxSaveFncBufferSize = Math.max(maxSaveFncBufferSize, other.maxSaveFncBufferSize);
		res.maxBlockDataSize = Math.max(maxBlockDataSize, other.maxBlockDataSize);
		res.maxInportSize = Math.max(maxInportSize, other.maxInportSize);
		res.maxOutportSize = Math.max(maxOutportSize, other.maxOutportSize);
		res.maxArrayDataSize = Math.max(maxArrayDataSize, other.maxArrayDataSize);
		return res;
	}

	/**
	 * @return the sizes every implementation of every control block of the library fits into
	 */
	public static TargetResources getLibraryResources(String libName) throws Exception {
		TargetResources res = new TargetResources();
		for (Block block : LibraryUtils.getBlocks(libName)) {
			if (block instanceof ControlBlock) {
				for (Implementation imp : ((ControlBlock) block).getImplementations()) {
					res = res.merge(new TargetResources(imp, block.getMask()));
				}
			}
		}
		return res;
	}
}
