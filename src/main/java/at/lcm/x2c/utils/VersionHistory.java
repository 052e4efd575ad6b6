package at.lcm.x2c.utils;

/**
 * Versions of the model file format.
 */
public class VersionHistory {

	/**
	 * Current model file format; XMLConverter upgrades older files up to this version.
	 */
	private static final String LATEST_VERSION = "V.0.20";

	/**
	 * @return the latest model file format version in the form "V.&lt;major&gt;.&lt;minor&gt;"
	 */
	public static String getLatestVersion() {
		return LATEST_VERSION;
	}
}
