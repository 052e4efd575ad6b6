package at.lcm.x2c.gui.utils;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Toolkit;

/**
 * Helpers shared by the Swing windows: font scaling for high-resolution screens and a screen
 * bounds check for stored window layouts.
 */
public final class GuiUtils {

	/** Screen resolution the fonts were designed for. */
	private static final int BASE_DPI = 96;

	private static final float SCALE = getScale();

	/** Default font size scaled to the screen resolution. */
	public static final int SCALED_FONT_SIZE = Math.round(12 * SCALE);

	private static float getScale() {
		if (GraphicsEnvironment.isHeadless()) {
			return 1.0f;
		}
		int dpi = Toolkit.getDefaultToolkit().getScreenResolution();
		return Math.max(1.0f, (float) dpi / BASE_DPI);
	}

	/**
	 * Scales the fonts of a container and all its children to the screen resolution.
	 */
	public static void rescaleContainer(Container container) {
		if (SCALE == 1.0f) {
			return;
		}
		for (Component comp : container.getComponents()) {
			if (comp.getFont() != null) {
				comp.setFont(comp.getFont().deriveFont((float) SCALED_FONT_SIZE));
			}
			if (comp instanceof Container) {
				rescaleContainer((Container) comp);
			}
		}
	}

	/**
	 * Checks whether a window with the given bounds lies outside of every screen.
	 *
	 * @return true if the window's top left corner is on no screen
	 */
	public static boolean isOffscreen(int x, int y, int width, int height) {
		if (GraphicsEnvironment.isHeadless()) {
			return true;
		}
		Rectangle window = new Rectangle(x, y, Math.max(width, 1), Math.max(height, 1));
		for (GraphicsDevice dev : GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices()) {
			if (dev.getDefaultConfiguration().getBounds().contains(window.getLocation())) {
				return false;
			}
		}
		return true;
	}
}
