package at.lcm.x2c.utils;

/**
 * Version of the program.
 */
public class Version {

	public static final String EDITION = "Community";

	private static final String VERSION = "1.0";

	/**
	 * Build revision; 0 means a local build without build information.
	 */
	private static final int REVISION = 0;

	public static String getVersion() {
		return VERSION;
	}

	public static int getRevision() {
		return REVISION;
	}
}
