package at.lcm.x2c.utils;

/**
 * Log helpers.
 */
public final class LogUtils {

	/**
	 * @return one line describing the X2C version, operating system and Java runtime
	 */
	public static String getEnvironment() {
		return String.format("X2C %s (%s Edition) | OS: %s %s (%s) | Java: %s (%s) | Home: %s",
				Version.getVersion(), Version.EDITION,
				System.getProperty("os.name"), System.getProperty("os.version"),
				System.getProperty("os.arch"),
				System.getProperty("java.version"), System.getProperty("java.vendor"),
				System.getProperty("java.home"));
	}
}
