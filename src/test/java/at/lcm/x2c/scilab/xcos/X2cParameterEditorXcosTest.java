/*
 * Tests the block dialog facade that Xcos block interface functions call. A constructor taking a
 * block type and sample time gives a palette block's first exprs and port layout. A constructor
 * taking exprs, a block id and a sample time runs the "set" dialog through runGUI, which waits
 * until the dialog closes. The answer helper must be started before runGUI; it finds the dialog
 * from another thread and clicks through it on the event thread. Scilab is started once with Kp =
 * 0.75 so that expressions evaluate.
 */
package at.lcm.x2c.scilab.xcos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import at.lcm.x2c.core.X2cBlock;
import at.lcm.x2c.core.X2cBlockParameterSimple;
import at.lcm.x2c.core.environment.X2cEnvironment;
import at.lcm.x2c.core.environment.X2cEnvironment_Scilab;
import at.lcm.x2c.parameterEditor.X2cParameterEditor_Xcos;
import at.lcm.x2c.scilab.xcos.x2cManager.X2cManager;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;
import org.scilab.modules.javasci.Scilab;

/**
 * The block dialog facade as the Xcos block interface functions call it ("define", "set"), on the
 * stand-in host. The dialog test needs a display (xvfb-run).
 */
public class X2cParameterEditorXcosTest {

	@BeforeClass
	public static void scilab() throws Exception {
		// static id expressions may have been used before the Scilab environment is known
		Class.forName("at.lcm.x2c.core.StaticParamIdExpr");
		// Set after StaticParamIdExpr has been loaded, so the test environment replaces whatever
		// loading that class may have installed.
		X2cEnvironment.setInstance_TestingOnly(new X2cEnvironment_Scilab() {
		});
		new Scilab(true).exec("Kp = 0.75");
	}

	/** P1, P5, P7: a palette block gets its first exprs and its ports. */
	@Test
	public void paletteDefine() throws Exception {
		X2cParameterEditor_Xcos ed = new X2cParameterEditor_Xcos("RateLimiter", 0.001);
		assertFalse(ed.isBlockPartOfModel());
		String[][] e = ed.getXcosExprs();
		// 8 + 3 * 4 + 3 = 23 rows for a RateLimiter.
		assertEquals(8 + 3 * 4 + 3, e.length);
		assertArrayEquals(new String[] { "X2C BLOCK", "General", "RateLimiter", "RateLimiter" },
				new String[] { e[0][0], e[1][0], e[2][0], e[3][0] });
		assertEquals("ts_fact", e[16][0]);
		assertArrayEquals(new String[][] { { "In", "Init", "Enable" } }, ed.getBlockInportNames());
		assertEquals(1, ed.getBlockOutportCount());
		// One row with a 1 for each of the three inports.
		assertArrayEquals(new double[][] { { 1, 1, 1 } }, ed.getBlockInport_xcosDef());
	}

	/** P2, P4, P5: "set" of a block: the dialog edits an expression and a static parameter id; Cancel keeps nothing. */
	@Test
	public void setDialog() throws Exception {
		String[][] exprs = new X2cParameterEditor_Xcos("Gain", 0.001).getXcosExprs();
		X2cParameterEditor_Xcos ed = new X2cParameterEditor_Xcos(exprs, "id1", 0.001);
		answer(dialog -> {
			List<JTextField> fields = fields(dialog.getContentPane(), new ArrayList<JTextField>());
			JTextField expr = fields.get(0);
			expr.setText("Kp");
			// double-click on the expression drops the forced value
			expr.dispatchEvent(new MouseEvent(expr, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 2, false));
			button(dialog.getContentPane(), "Static parameter ID").doClick();
			// The id field is found as the last plain text field once the toggle has been clicked.
			JTextField id = fields.get(fields.size() - 1);
			id.setText("7");
			id.postActionEvent();
			button(dialog.getContentPane(), "OK").doClick();
		});
		// runGUI blocks until the answer thread has clicked OK, and returns true for OK.
		assertTrue(ed.runGUI());
		assertTrue(ed.isResultValid());
		String[][] e = ed.getXcosExprs();
		assertEquals("", e[9][0]);
		assertEquals("Kp", e[10][0]);
		assertEquals(0.75, Double.parseDouble(ed.getX2cBlock().getMask().getMaskParameter("Gain").getValue()), 0);
		assertEquals("true", e[12][0]);
		// Row 12 records that a static id is used and row 13 holds its evaluated value, 7.
		assertEquals("static id expression evaluated", "7", e[13][0]);

		answer(dialog -> button(dialog.getContentPane(), "Cancel").doClick());
		assertFalse(ed.runGUI());

		// OK with a static id that does not evaluate keeps the dialog open
		answer(dialog -> {
			button(dialog.getContentPane(), "Static parameter ID").setSelected(true);
			List<JTextField> fields = fields(dialog.getContentPane(), new ArrayList<JTextField>());
			fields.get(fields.size() - 1).setText("noSuchVar");
			button(dialog.getContentPane(), "OK").doClick();
			// OK is expected to leave the dialog open here, so Cancel closes it and lets runGUI
			// return false.
			if (dialog.isShowing()) {
				button(dialog.getContentPane(), "Cancel").doClick();
			}
		});
		assertFalse("OK accepted a static id that does not evaluate", ed.runGUI());

		// a matrix parameter comes back from the dialog unchanged
		String[][] table = new X2cParameterEditor_Xcos("LookupTable1D", 0.001).getXcosExprs();
		X2cParameterEditor_Xcos lut = new X2cParameterEditor_Xcos(table, "id2", 0.001);
		answer(dialog -> button(dialog.getContentPane(), "OK").doClick());
		assertTrue(lut.runGUI());
		// Row 8 names the matrix parameter; row 9 must come back from OK with the same text.
		assertEquals("TableData", table[8][0]);
		assertEquals(table[9][0], lut.getXcosExprs()[9][0]);
	}

	/** P3, P6, P8: a block's parameters are evaluated and converted; implementation parameters split by type. */
	@Test
	public void blockParametersForScilab() throws Exception {
		// A block in a dummy model, with its Gain parameter given the expression "Kp" and no
		// forced value.
		X2cBlock b = X2cManager.getInstance().getBlockWithDummyModel("Gain", 0.001);
		b.setBlockParameter(new X2cBlockParameterSimple("Gain", "", "Kp", ""));
		X2cParameterEditor_Xcos ed = new X2cParameterEditor_Xcos(b);
		assertEquals(0.75, Double.parseDouble(b.getMask().getMaskParameter("Gain").getValue()), 0);
		assertArrayEquals(new String[] { "V" }, ed.getControlerParameter_IntegerParameter_names());
		// The FiP16 implementation stores Gain as an integer: 0.75 * 16384 = 12288 for "V".
		assertArrayEquals(new int[] { (int) (0.75 * 16384) }, ed.getControlerParameter_IntegerParameter_values());
		assertEquals(0, ed.getControlerParameter_DoubleParameter_names().length);
		assertEquals("FiP16", ed.getUsedImplementationName());
		assertFalse(ed.isCommunicatorOnline());
	}

	/**
	 * Daemon thread that checks every 100 ms for a showing JDialog, runs the user action on the
	 * event thread with invokeAndWait, then ends; as a daemon it does not keep the JVM alive if no
	 * dialog ever shows.
	 */
	private static void answer(Consumer<JDialog> user) {
		Thread t = new Thread(() -> {
			try {
				while (true) {
					Thread.sleep(100);
					for (Window w : Window.getWindows()) {
						if (w instanceof JDialog && w.isShowing()) {
							SwingUtilities.invokeAndWait(() -> user.accept((JDialog) w));
							return;
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		t.setDaemon(true);
		t.start();
	}

	/**
	 * Depth-first in component order, so index 0 is the first plain text field and the last index
	 * the last; formatted fields are left out.
	 */
	private static List<JTextField> fields(Container c, List<JTextField> r) {
		for (Component x : c.getComponents()) {
			if (x instanceof JTextField && !(x instanceof JFormattedTextField)) {
				r.add((JTextField) x);
			} else if (x instanceof Container) {
				fields((Container) x, r);
			}
		}
		return r;
	}

	/**
	 * Depth-first search for the first button with exactly this text; null if none matches.
	 */
	private static AbstractButton button(Container c, String text) {
		for (Component x : c.getComponents()) {
			if (x instanceof AbstractButton && text.equals(((AbstractButton) x).getText())) {
				return (AbstractButton) x;
			}
			if (x instanceof Container) {
				AbstractButton r = button((Container) x, text);
				if (r != null) {
					return r;
				}
			}
		}
		return null;
	}
}
