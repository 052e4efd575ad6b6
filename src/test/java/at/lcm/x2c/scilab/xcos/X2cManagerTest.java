/*
 * Tests the Scilab-side manager singleton against a demo Xcos diagram: turning the one open
 * diagram into a model, finding blocks for their "set" dialog, and exchanging parameter values
 * with a Communicator over RMI. Scilab is started once, with the variable Kp set to 0.75, so that
 * block expressions of "Kp" evaluate. Each test opens its own diagram and calls setCurrentDiagram,
 * which needs exactly one open diagram. After each test all diagrams are closed, because the
 * manager is shared across tests.
 */
package at.lcm.x2c.scilab.xcos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import at.lcm.x2c.core.X2cBlock;
import at.lcm.x2c.core.environment.X2cEnvironment;
import at.lcm.x2c.core.environment.X2cEnvironment_Scilab;
import at.lcm.x2c.core.structure.Block;
import at.lcm.x2c.core.structure.MaskParameter;
import at.lcm.x2c.core.structure.Model;
import at.lcm.x2c.gui.communicator.Communicator;
import at.lcm.x2c.gui.communicator.RmiCommunicatorManager;
import at.lcm.x2c.scilab.host.XcosHostExample;
import at.lcm.x2c.scilab.xcos.x2cManager.X2cManager;

import java.awt.Frame;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.scilab.modules.javasci.Scilab;
import org.scilab.modules.types.ScilabString;
import org.scilab.modules.xcos.Xcos;
import org.scilab.modules.xcos.block.BasicBlock;
import org.scilab.modules.xcos.block.SuperBlock;
import org.scilab.modules.xcos.graph.XcosDiagram;

/**
 * X2cManager's jobs as the Scilab host calls them, on the stand-in host (demo diagram of
 * XcosHostExample: In1 -> Gain -> superblock Ctrl (RateLimiter Lim) -> Out1, clock 1 ms with divider 4).
 * The Communicator test needs a display (xvfb-run).
 */
public class X2cManagerTest {

	/**
	 * Empty system path, so a lookup names a block on the model's top level; Lim sits in the
	 * system "Ctrl".
	 */
	private static final List<String> NONE = Collections.emptyList();

	/**
	 * One instance for the whole JVM, so its current diagram and model carry over between tests
	 * unless they are reset.
	 */
	private final X2cManager m = X2cManager.getInstance();
	private XcosDiagram diagram;

	@BeforeClass
	public static void scilab() throws Exception {
		// the Scilab environment, as inside Scilab (installed after the parameter classes may have loaded)
		Class.forName("at.lcm.x2c.core.X2cBlockParameterSimple");
		// Installed after the Class.forName line has loaded the parameter class, so the test
		// environment replaces any instance that loading may have set.
		X2cEnvironment.setInstance_TestingOnly(new X2cEnvironment_Scilab() {
		});
		new Scilab(true).exec("Kp = 0.75");
	}

	@After
	public void closeDiagrams() {
		for (XcosDiagram d : Xcos.getInstance().openedDiagrams()) {
			Xcos.getInstance().close(d);
		}
	}

	private void openDemo() throws Exception {
		// The nanoTime suffix gives each test a diagram title, and so a model name, that no
		// earlier test used.
		diagram = XcosHostExample.buildDiagram("Demo" + System.nanoTime());
		Xcos.getInstance().open(diagram);
		m.setCurrentDiagram();
	}

	private static String[][] exprs(BasicBlock b) {
		return ((ScilabString) b.getExprs()).getData();
	}

	/**
	 * Returns Lim from the first superblock on the diagram's top level; the demo has only one.
	 */
	private BasicBlock lim() {
		for (Object sb : diagram.getChildCells(diagram.getDefaultParent())) {
			if (sb instanceof SuperBlock) {
				return XcosHostExample.find(((SuperBlock) sb).getChild(), "Lim");
			}
		}
		throw new AssertionError("no superblock");
	}

	/** M2-M4: one open diagram becomes the model (superblock, clock with divider, links); 0 or 2 diagrams are refused. */
	@Test
	public void diagramBecomesModel() throws Exception {
		// With no diagram open the call must fail with this message.
		try {
			m.setCurrentDiagram();
			fail("no diagram open");
		} catch (Exception e) {
			assertEquals("No open diagrams found.", e.getMessage());
		}
		openDemo();
		Xcos.getInstance().open(new XcosDiagram());
		try {
			m.setCurrentDiagram();
			fail("two diagrams open");
		} catch (Exception e) {
			assertTrue(e.getMessage().startsWith("More than one open diagram"));
		}
		// Closes the empty diagram opened above, leaving the demo as the single open diagram.
		Xcos.getInstance().close(Xcos.getInstance().openedDiagrams().get(1));
		m.setCurrentDiagram();

		// Gain by the Scilab variable Kp instead of a forced value
		BasicBlock gain = XcosHostExample.find(diagram, "Gain");
		String[][] e = exprs(gain);
		// Row 9 holds the forced value and row 10 the expression; clearing the forced value makes
		// the expression "Kp" count, and it evaluates to 0.75.
		e[9][0] = "";
		e[10][0] = "Kp";
		gain.setExprs(new ScilabString(e));
		m.updateModel();
		BasicBlock lim = lim();
		X2cBlock b = m.getBlock(exprs(lim), lim.getId(), 0);
		assertTrue("model id is in the exprs written while the diagram was walked", b.isPartOfModel());
		Model model = b.getBlock().getModel();
		assertEquals(diagram.getTitle(), model.getName());
		assertEquals(XcosHostExample.TS, model.getSampleTime(), 0);
		assertEquals(Arrays.asList("Ctrl"), b.getBlock().getSystem().asSystemNames(true));
		MaskParameter tsFact = b.getMask().getMaskParameter("ts_fact");
		assertEquals(XcosHostExample.DIVIDER, Double.parseDouble(tsFact.getValue()), 0);
		assertFalse(tsFact.isChangeable());
		// Row 16 of the exprs holds the name ts_fact and row 17 its value, written back while the
		// diagram was walked: divider 4 gives "4".
		assertEquals("4", exprs(lim)[17][0]);
		Block[] prev = b.getBlock().getPreviousBlocks();
		assertEquals(2, prev.length);
		assertTrue(Arrays.asList(prev).contains(model.getControlBlock(NONE, "Gain")));
		assertEquals(0.75, Double.parseDouble(model.getControlBlock(NONE, "Gain").getMask().getMaskParameter("Gain").getValue()), 0);
		// The outport is fed only by Lim, through the superblock's boundary.
		assertEquals("[Lim]", Arrays.toString(model.getOutport(NONE, "Out1").getPreviousBlocks()));

		// After a reset the same exprs no longer match a model; updateModel then rebuilds one from
		// the still-open diagram.
		m.resetModel();
		assertFalse(m.getBlock(exprs(lim), lim.getId(), 0).isPartOfModel());
		m.updateModel();
		assertTrue("model rebuilt after reset", m.getBlock(exprs(lim), lim.getId(), 0).isPartOfModel());
	}

	/** M5-M7: a block's "set" reads the model's block (same model id) or a fresh library block. */
	@Test
	public void blockForSetDialog() throws Exception {
		openDemo();
		m.updateModel();
		BasicBlock gain = XcosHostExample.find(diagram, "Gain");
		String[][] e = exprs(gain);
		e[9][0] = "";
		e[10][0] = "Kp";
		// The edited exprs are not written back to the block, yet they still carry the model id,
		// so the model's block is returned with Kp evaluated to 0.75.
		X2cBlock b = m.getBlock(e, gain.getId(), 0);
		assertTrue(b.isPartOfModel());
		assertEquals(0.75, Double.parseDouble(b.getMask().getMaskParameter("Gain").getValue()), 0);

		// A model id that is not the current model's yields a new library block in a model of its
		// own, with the given sample time of 0.01.
		X2cBlock other = m.getBlock("Gain", "Gain", gain.getId(), "another model", 0.01);
		assertFalse(other.isPartOfModel());
		assertEquals(0.01, other.getBlock().getModel().getSampleTime(), 0);
		// Given a sample time of 0, the dummy model is asserted to end up with 0.001.
		assertEquals(0.001, m.getBlockWithDummyModel("Gain", 0).getBlock().getModel().getSampleTime(), 0);
		try {
			// A one-cell array that is not laid out like a block's exprs is refused with an
			// exception.
			m.getBlock(new String[][] { { "1" } }, "x", 0);
			fail("not an X2C block");
		} catch (Exception ex) {
			assertEquals("Exprs is not from X2cBlock", ex.getMessage());
		}
	}

	/** M8-M14: the model reaches the Communicator, parameter edits go both ways, disconnect. */
	@Test
	public void communicator() throws Exception {
		String ext = "H9test";
		// Starts the RMI communicator manager under the name extension ext; the manager must use
		// the same extension to find it.
		RmiCommunicatorManager.main(new String[] { "-r", ext });
		m.setSERVICENAME_extension(ext);
		openDemo();
		assertTrue(m.communicatorConnect(5));
		// Row 5 of a block's exprs holds the id of the model the block belongs to.
		String modelId = exprs(XcosHostExample.find(diagram, "Gain"))[5][0];
		assertTrue(m.isCommunicatorConnected(modelId));
		assertFalse(m.isCommunicatorConnected("another model"));

		Model remote = m.getCommunicator().getModel().getModel();
		assertEquals(diagram.getTitle(), remote.getName());
		List<String> names = new ArrayList<>();
		for (Block b : remote.getAllBlocks()) {
			names.add(b.getUniqueId(true));
		}
		Collections.sort(names);
		// Unique ids include the system path, so Lim inside Ctrl appears as "Ctrl/Lim".
		assertEquals("[Ctrl/Lim, En, Gain, In1, Out1]", names.toString());

		// Two overloads: this one takes the system path (NONE for the top level), the next one
		// omits it.
		m.notifyLocalChange2Remote_BlockMaskParameter("Gain", NONE, "Gain", "Gain", "1.5");
		assertEquals("1.5", remoteGain());
		m.notifyLocalChange2Remote_BlockMaskParameter("Gain", "Gain", "Gain", "-0.5");
		assertEquals("-0.5", remoteGain());

		Communicator com = null;
		// Finds the Communicator window that shows this diagram's model; the title is unique per
		// test run.
		for (Frame f : Frame.getFrames()) {
			if (f instanceof Communicator && ((Communicator) f).getModel() != null
					&& diagram.getTitle().equals(((Communicator) f).getModel().getName())) {
				com = (Communicator) f;
			}
		}
		// an edit in the Communicator's parameter table
		com.getModel().getControlBlock(NONE, "Gain").getMask().getMaskParameter("Gain").setValue("0.25");
		BasicBlock gain = XcosHostExample.find(diagram, "Gain");
		String local = null;
		// Polls up to 50 times 100 ms, 5 s in all, because the change reaches the local block
		// asynchronously.
		for (int i = 0; i < 50 && !"0.25".equals(local); i++) {
			Thread.sleep(100);
			local = m.getBlock("Gain", "Gain", gain.getId(), modelId, 0).getMask().getMaskParameter("Gain").getValue();
		}
		assertEquals("0.25", local);

		m.communicatorDisconnect();
		assertFalse(m.isCommunicatorConnected());
		// Clears the extension so later tests use the default service name.
		m.setSERVICENAME_extension(null);
	}

	private String remoteGain() throws Exception {
		return m.getCommunicator().getModel().getModel().getControlBlock(NONE, "Gain").getMask()
				.getMaskParameter("Gain").getValue();
	}
}
