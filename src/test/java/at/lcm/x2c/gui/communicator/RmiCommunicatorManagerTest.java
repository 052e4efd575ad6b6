/*
 * Starts one RmiCommunicatorManager for the whole class, registered in an RMI registry on port
 * 1099, and acts as its remote client. Each test asks the manager for a Communicator under its own
 * diagram name, so the tests do not share a model. Each test checks both sides: what the client
 * gets back through remote calls and listeners, and what the Communicator window in this process
 * shows. Listener callbacks are put on a BlockingQueue so the test thread can wait for them with a
 * timeout.
 */
package at.lcm.x2c.gui.communicator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import at.lcm.x2c.communicator.RmiConnectionAdapter;
import at.lcm.x2c.communicator.RmiModelAdapter;
import at.lcm.x2c.core.librarymanager.X2cLibraryManager;
import at.lcm.x2c.core.structure.Block;
import at.lcm.x2c.core.structure.ControlBlock;
import at.lcm.x2c.core.structure.Model;
import at.lcm.x2c.target.TargetBoard;

import java.awt.Frame;
import java.awt.event.WindowListener;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMISocketFactory;
import java.rmi.server.UnicastRemoteObject;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The RMI jobs of the Communicator: a client looks the manager up in the registry on loopback port
 * 1099 and works with the Communicator it hands out. Run under Xvfb (the Communicator is a window).
 */
public class RmiCommunicatorManagerTest {

	/**
	 * The system path under which every test model puts Gain1; it appears in events as [Sub1].
	 */
	private static final List<String> SUB = Arrays.asList("Sub1");

	private static IRmiCommunicatorManager manager;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void startManager() throws Exception {
		// Makes exported remote objects advertise the loopback address, matching the registry
		// lookup on 127.0.0.1.
		System.setProperty("java.rmi.server.hostname", "127.0.0.1");
		// RMISocketFactory accepts a factory only once per JVM, so an already installed one is
		// left in place.
		if (RMISocketFactory.getSocketFactory() == null) {
			RMISocketFactory.setSocketFactory(new LoopbackSocketFactory());
		}
		Registry registry;
		// createRegistry throws if port 1099 is already in use; in that case the existing registry
		// on loopback is used instead.
		try {
			registry = LocateRegistry.createRegistry(1099);
		} catch (RemoteException e) {
			registry = LocateRegistry.getRegistry("127.0.0.1", 1099);
		}
		// Given -r H7test, the manager is expected under a lookup name ending in H7test.
		RmiCommunicatorManager.main(new String[] { "-r", "H7test" });
		manager = (IRmiCommunicatorManager) registry.lookup("X2C_COMMUNICATOR__H7test");
	}

	/**
	 * The manager exits its VM when its last Communicator closes, so the windows are detached from
	 * it before they are closed: this VM lives on.
	 */
	@AfterClass
	public static void closeWindows() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			for (Frame f : Frame.getFrames()) {
				for (WindowListener l : f.getWindowListeners()) {
					// Removes only listeners whose class is nested in RmiCommunicator; any other
					// listeners stay in place while dispose runs.
					if (l.getClass().getEnclosingClass() == RmiCommunicator.class) {
						f.removeWindowListener(l);
					}
				}
				f.dispose();
			}
		});
	}

	/**
	 * Builds a model holding one Gain block loaded from the General library, renamed Gain1 and
	 * placed under Sub1; the model name is what window() later matches on.
	 */
	private static Model model(String name) throws Exception {
		Model model = new Model(name, 0.001);
		ControlBlock gain = (ControlBlock) Block.loadBlockXML("General", "Gain");
		gain.setMaskName("Gain1");
		model.addBlock(SUB, gain);
		return model;
	}

	/** The Communicator window of this process that shows the model of the given name. */
	private static Communicator window(String modelName) {
		// Returns the first displayable Communicator whose model has this name, so windows already
		// disposed are skipped.
		for (Frame f : Frame.getFrames()) {
			if (f instanceof Communicator && f.isDisplayable() && ((Communicator) f).getModel() != null
					&& modelName.equals(((Communicator) f).getModel().getName())) {
				return (Communicator) f;
			}
		}
		throw new AssertionError("no Communicator shows " + modelName);
	}

	@Test
	public void clientSendsModelAndLibraryPath() throws Exception {
		// The diagram name selects the Communicator; asking again with the same name returns the
		// same one, as disconnectAndReconnect checks.
		IRmiCommunicator com = manager.getX2cCommunicator("diagramA");
		BlockingQueue<String> events = new LinkedBlockingQueue<>();
		com.addX2cRMIModelListener(new ModelListener(events));

		com.setLibrariesPath(X2cLibraryManager.getInstance().getLibrariesPath());
		com.setModel(model("ModelA"));

		// poll waits up to five seconds and returns null on timeout, which then fails the
		// comparison.
		assertEquals("setNewModel", events.poll(5, TimeUnit.SECONDS));
		assertEquals("ModelA", com.getModel().getModel().getName());
		// The window title carries the model name in the form model:ModelA.
		assertTrue(window("ModelA").getTitle().contains("model:ModelA"));
	}

	@Test
	public void maskParameterChangeReachesCommunicator() throws Exception {
		IRmiCommunicator com = manager.getX2cCommunicator("diagramB");
		com.setModel(model("ModelB"));
		Communicator gui = window("ModelB");
		// The event names the library, system path, block, parameter and value; the test then
		// checks both the mask value and the converted controller value in the window's model.
		com.notifyChangeBlockMaskParameter(
				new RmiMaskParameterUpdateEvent(this, "General", SUB, "Gain1", "Gain", "0.5"));

		ControlBlock block = gui.getModel().getControlBlock(SUB, "Gain1");
		assertEquals(0.5, Double.parseDouble(block.getMask().getMaskParameter("Gain").getValue()), 0);
		// converted to Q14: V = 8192
		assertEquals(8192, Double.parseDouble(block.getUsedControllerParameter("V").getValue()), 0);
		// the download to a connected target goes through the edition-gated getProtocol()
		try (TargetBoard board = new TargetBoard("-port", "0", "-canPort", "0", "-map",
				tmp.newFile("target.map").getPath())) {
			board.start();
			// With a target connected, the same kind of change is expected to fail remotely;
			// reaching fail means the call returned normally.
			CommunicatorTestSupport.connect(gui, board);
			com.notifyChangeBlockMaskParameter(
					new RmiMaskParameterUpdateEvent(this, "General", SUB, "Gain1", "Gain", "0.25"));
			fail("edition gate");
		} catch (RemoteException e) {
			// Only the message text of the RemoteException is checked.
			assertTrue(e.getMessage().contains("Feature not available in this edition"));
		}
		try {
			com.notifyChangeBlockMaskParameter(
					new RmiMaskParameterUpdateEvent(this, "General", SUB, "NoSuchBlock", "Gain", "0.5"));
			fail("unknown block accepted");
		} catch (RemoteException e) {
			// An unknown block name is refused, and the message names that block.
			assertTrue(e.getMessage().contains("NoSuchBlock"));
		}
		// the conversion's refusal reaches the client as text
		try {
			com.notifyChangeBlockMaskParameter(
					new RmiMaskParameterUpdateEvent(this, "General", SUB, "Gain1", "Gain", "3.5"));
			fail("out-of-range gain accepted");
		} catch (RemoteException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("Gain 3.5 is out of the FiP16 range"));
		}
	}

	@Test
	public void clientReceivesCommunicatorParameterChange() throws Exception {
		IRmiCommunicator com = manager.getX2cCommunicator("diagramC");
		BlockingQueue<String> events = new LinkedBlockingQueue<>();
		com.setModel(model("ModelC"));
		// The listener is added after setModel, so the first queued event is expected to be the
		// table edit.
		com.addX2cRMIModelListener(new ModelListener(events));

		// the user edits the value in the Communicator's parameter table
		Communicator gui = window("ModelC");
		ControlBlock block = gui.getModel().getControlBlock(SUB, "Gain1");
		// Row 0, column 1 is the value cell of the block's Gain parameter in a fresh table model;
		// setting it on the event thread mimics a user edit.
		SwingUtilities.invokeAndWait(() -> new ParameterTableModel(gui, block).setValueAt("0.25", 0, 1));

		// The format is the one built by ModelListener: system list, block, parameter and value.
		assertEquals("[Sub1] Gain1 Gain 0.25", events.poll(5, TimeUnit.SECONDS));
		// a change the client sent itself is not echoed back
		com.notifyChangeBlockMaskParameter(
				new RmiMaskParameterUpdateEvent(this, "General", SUB, "Gain1", "Gain", "0.75"));
		// One second with nothing queued counts as no echo; poll returns null when no event
		// arrives.
		assertEquals(null, events.poll(1, TimeUnit.SECONDS));
	}

	@Test
	public void clientGetsRemoteScopeAndModel() throws Exception {
		IRmiCommunicator com = manager.getX2cCommunicator("diagramD");
		// Before any setModel the Communicator has no model, and getModel fails with this exact
		// message.
		try {
			com.getModel();
			fail("model before setModel");
		} catch (Exception e) {
			assertEquals("Model does not exist", e.getMessage());
		}
		com.setModel(model("ModelD"));

		Model remote = com.getModel().getModel();
		assertNotNull(remote.getControlBlock(SUB, "Gain1"));
		try {
			com.getProtocol();
			fail("edition gate");
		} catch (UnsupportedOperationException e) {
			assertEquals("Feature not available in this edition", e.getMessage());
		}
		try {
			com.getScope();
			fail("edition gate");
		} catch (UnsupportedOperationException e) {
			assertEquals("Feature not available in this edition", e.getMessage());
		}
	}

	@Test
	public void disconnectAndReconnect() throws Exception {
		IRmiCommunicator com = manager.getX2cCommunicator("diagramE");
		BlockingQueue<String> events = new LinkedBlockingQueue<>();
		// gone is registered and then force-unexported, so any call the Communicator makes to it
		// fails, while the second listener stays reachable.
		ConnectionListener gone = new ConnectionListener(events);
		com.addX2cRMIConnectionListener(gone);
		com.addX2cRMIConnectionListener(new ConnectionListener(events));
		UnicastRemoteObject.unexportObject(gone, true);

		com.disconnect();

		// After disconnect, the Communicator reports itself as not alive.
		assertFalse(com.isCommunicatorAlive());
		// the client that is gone is dropped, the other one is still told
		assertEquals("dropped", events.poll(5, TimeUnit.SECONDS));
		// Asking for the same diagram name again brings it back alive, and the old stub also
		// reports alive because it equals the new one.
		IRmiCommunicator again = manager.getX2cCommunicator("diagramE");
		assertTrue(again.isCommunicatorAlive());
		assertTrue(com.isCommunicatorAlive());
		assertEquals(com, again);
		// No further event is queued, so only the reachable listener received the dropped event.
		assertSame(null, events.poll());
	}

	/**
	 * Turns model callbacks into strings on the shared queue, where the test thread reads them
	 * with poll.
	 */
	private static class ModelListener extends RmiModelAdapter {
		private static final long serialVersionUID = 1L;
		private final BlockingQueue<String> events;

		ModelListener(BlockingQueue<String> events) throws RemoteException {
			this.events = events;
		}

		@Override
		public void setNewModel(RmiModelEvent e) {
			events.add("setNewModel");
		}

		@Override
		public void updatedBlockMaskParameter(RmiMaskParameterUpdateEvent e) {
			// Concatenates the system names, block, parameter and value, for example [Sub1] Gain1
			// Gain 0.25.
			events.add(e.getSystemNames() + " " + e.getBlockName() + " " + e.getMaskParameterName() + " "
					+ e.getMaskParameterValue());
		}
	}

	/**
	 * Records only droppingConnection; all other connection callbacks keep the adapter's
	 * behaviour.
	 */
	private static class ConnectionListener extends RmiConnectionAdapter {
		private static final long serialVersionUID = 1L;
		private final BlockingQueue<String> events;

		ConnectionListener(BlockingQueue<String> events) throws RemoteException {
			this.events = events;
		}

		@Override
		public void droppingConnection(RmiConnectionEvent e) {
			events.add("dropped");
		}
	}
}
