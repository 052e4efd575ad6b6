package at.lcm.x2c.scilab.utils;

import at.lcm.x2c.core.structure.XSystem;

import java.util.ArrayList;
import java.util.List;

/**
 * Label helpers of the Xcos side. A full block label is the superblock path and the block's own
 * (child) label joined with XSystem.UNIQUE_SEP, e.g. "Ctrl/PI".
 */
public class Utils {

	/** The block's own label, i.e. the last element of a full label ("Ctrl/PI" gives "PI"). */
	public static String getChildLabel(String fullLabel) {
		return fullLabel.substring(fullLabel.lastIndexOf(XSystem.UNIQUE_SEP) + 1);
	}

	/** The full label of a block labelled childLabel in the superblock path prefix (null = top level). */
	public static String getFullLabel(List<String> prefix, String childLabel) {
		List<String> names = (prefix == null) ? new ArrayList<String>() : new ArrayList<String>(prefix);
		names.add(childLabel);
		return String.join(XSystem.UNIQUE_SEP, names);
	}
}
