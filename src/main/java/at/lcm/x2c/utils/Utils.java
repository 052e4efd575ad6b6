package at.lcm.x2c.utils;

import java.awt.Image;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * General helpers: C names, installation directory, application icons.
 */
public class Utils {

	/** Icon sizes of the application windows. */
	private static final int[] ICON_SIZES = { 16, 32, 48 };

	/**
	 * Turns a name into a valid C identifier: every character other than a letter, digit or '_'
	 * becomes '_', and a leading digit gets a '_' in front. E.g. "PI 1.a" gives "PI_1_a".
	 */
	public static String getCName(String name) {
		String cName = name.replaceAll("[^A-Za-z0-9_]", "_");
		if (cName.isEmpty() || Character.isDigit(cName.charAt(0)))
			cName = "_" + cName;
		return cName;
	}

	/**
	 * Joins the strings with the separator between them.
	 */
	public static String joinString(String separator, Collection<String> strings) {
		return String.join(separator, strings);
	}

	/**
	 * True if the name is not empty and consists of letters, digits and '_' only.
	 */
	public static boolean isReducedCharacterset(String name) {
		return name != null && name.matches("[A-Za-z0-9_]+");
	}

	/**
	 * True if the text is a C symbol name (letter or '_' first, then letters, digits, '_').
	 */
	public static boolean isCSymbolName(String text) {
		return text != null && text.matches("[A-Za-z_][A-Za-z0-9_]*");
	}

	/**
	 * The installation root directory, which holds the folder "Library": the directory named by
	 * the system property or environment variable M2C_Home, else the nearest directory at or above
	 * the working directory that holds "Library".
	 * 
	 * @return the root directory, null if none is found
	 */
	public static File getRootDirectory() {
		String home = System.getProperty("M2C_Home", System.getenv("M2C_Home"));
		if (home != null && new File(home).isDirectory())
			return new File(home);
		for (File dir = new File("").getAbsoluteFile(); dir != null; dir = dir.getParentFile()) {
			if (new File(dir, "Library").isDirectory())
				return dir;
		}
		return null;
	}

	/**
	 * The icons of the application windows in several sizes.
	 */
	public static List<Image> getApplicationIconImages() throws IOException {
		List<Image> images = new ArrayList<>();
		for (int size : ICON_SIZES) {
			String name = "AppIcon" + size + ".png";
			try (InputStream in = Utils.class.getResourceAsStream(name)) {
				if (in == null)
					throw new IOException("Icon not found: " + name);
				images.add(ImageIO.read(in));
			}
		}
		return images;
	}
}
