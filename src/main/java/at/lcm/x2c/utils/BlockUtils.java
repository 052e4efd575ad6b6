package at.lcm.x2c.utils;

import at.lcm.x2c.core.librarymanager.X2cLibraryManager;

/**
 * Block helpers.
 */
public final class BlockUtils {

	/**
	 * Drops all block definitions read so far, so they are read again from disk when next used.
	 */
	public static void clearBlockCache() {
		X2cLibraryManager.getInstance().clearCache();
	}
}
