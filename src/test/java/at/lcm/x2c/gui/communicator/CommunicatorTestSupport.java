package at.lcm.x2c.gui.communicator;

import at.lcm.x2c.core.structure.Model;
import at.lcm.x2c.target.TargetBoard;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.rules.TemporaryFolder;

/**
 * Drives a running Communicator window the way a user does: menus, buttons, file choosers and
 * message dialogs, all on the event dispatch thread. As a rule it is the test's temporary folder
 * and closes the windows and the stand-in target of the test afterwards.
 */
public class CommunicatorTestSupport extends TemporaryFolder {

	private TargetBoard board;

	@Override
	protected void after() {
		try {
			run(() -> {
				for (Window w : Window.getWindows()) {
					w.dispose();
				}
			});
			if (board != null) {
				board.close();
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		super.after();
	}

	public static <T> T onEdt(Callable<T> call) throws Exception {
		AtomicReference<T> result = new AtomicReference<>();
		AtomicReference<Exception> error = new AtomicReference<>();
		SwingUtilities.invokeAndWait(() -> {
			try {
				result.set(call.call());
			} catch (Exception e) {
				error.set(e);
			}
		});
		if (error.get() != null) {
			throw error.get();
		}
		return result.get();
	}

	static void run(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
	}

	/** Starts a Communicator as the program's main does and waits for its initialisation. */
	static Communicator start() throws Exception {
		Communicator c = onEdt(Communicator::new);
		waitFor(() -> c.getInitState() != 0, 20000, "init");
		idle();
		return c;
	}

	static void waitFor(BooleanSupplier cond, long timeoutMs, String what) throws Exception {
		long end = System.currentTimeMillis() + timeoutMs;
		while (!cond.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timeout waiting for " + what);
			}
			Thread.sleep(50);
		}
	}

	/** Lets pending workers and EDT events finish. */
	static void idle() throws Exception {
		for (int i = 0; i < 3; i++) {
			Thread.sleep(100);
			run(() -> { });
		}
	}

	static <T extends Component> List<T> findAll(Container root, Class<T> type, Predicate<T> cond) {
		List<T> found = new ArrayList<>();
		Component[] children = root instanceof JMenu ? ((JMenu) root).getMenuComponents() : root.getComponents();
		for (Component c : children) {
			if (type.isInstance(c) && cond.test(type.cast(c))) {
				found.add(type.cast(c));
			}
			if (c instanceof Container) {
				found.addAll(findAll((Container) c, type, cond));
			}
		}
		return found;
	}

	static <T extends Component> T find(Container root, Class<T> type, Predicate<T> cond) {
		List<T> all = findAll(root, type, cond);
		if (all.isEmpty()) {
			throw new AssertionError("no " + type.getSimpleName() + " found");
		}
		return all.get(0);
	}

	static JMenuItem menuItem(Communicator c, String text) {
		return find(c.getJMenuBar(), JMenuItem.class, m -> text.equals(m.getText()));
	}

	static AbstractButton button(Container root, String textOrTooltip) {
		return find(root, AbstractButton.class,
				b -> textOrTooltip.equals(b.getText()) || textOrTooltip.equals(b.getToolTipText()));
	}

	static void click(AbstractButton b) throws Exception {
		run(b::doClick);
	}

	static String log(Communicator c) throws Exception {
		return onEdt(() -> find(c.getContentPane(), JTextArea.class, t -> true).getText());
	}

	static void waitForLog(Communicator c, String text, long timeoutMs) throws Exception {
		waitFor(() -> {
			try {
				return log(c).contains(text);
			} catch (Exception e) {
				return false;
			}
		}, timeoutMs, "log line '" + text + "'");
	}

	/** Returns the newest showing dialog, waiting up to 10 s for one. */
	static JDialog dialog() throws Exception {
		return dialog(null);
	}

	/** Returns the newest showing dialog with the given title (any if null). */
	static JDialog dialog(String title) throws Exception {
		AtomicReference<JDialog> found = new AtomicReference<>();
		waitFor(() -> {
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing()
						&& (title == null || title.equals(((JDialog) w).getTitle()))) {
					found.set((JDialog) w);
				}
			}
			return found.get() != null;
		}, 10000, "dialog " + title);
		return found.get();
	}

	/** Clicks a button of the next showing dialog, e.g. "OK", "Yes", "No". */
	static void answer(String buttonText) throws Exception {
		JDialog d = dialog();
		// a dialog shown from a worker thread may be visible before it waits for input
		idle();
		click(button(d, buttonText));
	}

	/** Picks a file in the next showing file chooser. */
	static void choose(File file) throws Exception {
		AtomicReference<JFileChooser> found = new AtomicReference<>();
		waitFor(() -> {
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing()) {
					findAll((JDialog) w, JFileChooser.class, x -> true).forEach(found::set);
				}
			}
			return found.get() != null;
		}, 10000, "file chooser");
		JFileChooser chooser = found.get();
		run(() -> {
			chooser.setSelectedFile(file);
			chooser.approveSelection();
		});
	}

	/** Clicks a menu item later, so a modal dialog it opens does not block the caller. */
	static void clickLater(AbstractButton b) {
		SwingUtilities.invokeLater(b::doClick);
	}

	/** Chooses TCP/IP on the Setup tab with the given host and port. */
	static void selectTcpIp(Communicator comm, String host, int port) throws Exception {
		run(() -> {
			@SuppressWarnings("unchecked")
			JComboBox<String> type = find(comm.getContentPane(), JComboBox.class,
					c -> c.getParent() instanceof InterfacePanel);
			type.setSelectedItem("TCP/IP");
			TcpIpConfigPanel tcp = find(comm.getContentPane(), TcpIpConfigPanel.class, p -> true);
			tcp.txtHost.setText(host);
			tcp.spnPort.setValue(port);
		});
	}

	/** Starts a stand-in target on a free loopback port, writing its map file into the folder. */
	TargetBoard startTarget(String... more) throws Exception {
		List<String> args = new ArrayList<>(List.of("-port", "0", "-canPort", "0", "-map",
				new File(getRoot(), "target.map").getPath()));
		args.addAll(List.of(more));
		board = new TargetBoard(args.toArray(new String[0]));
		board.start();
		return board;
	}

	/** A model In1 -> Gain1 -> Out1 of the shipped General library, written to dir. */
	static File writeModel(File dir) throws Exception {
		Model m = new Model("TestModel", 0.0001);
		m.addBlock("General", "Inport", "In1");
		m.addBlock("General", "Gain", "Gain1");
		m.addBlock("General", "Outport", "Out1");
		m.connectBlocks("In1", "Out", "Gain1", "In");
		m.connectBlocks("Gain1", "Out", "Out1", "In");
		m.writeToXml(dir.getPath(), "TestModel.xml");
		return new File(dir, "TestModel.xml");
	}

	static void loadModel(Communicator comm, File file) throws Exception {
		clickLater(menuItem(comm, "Load Model from File"));
		choose(file);
		waitForLog(comm, "Load Model File successful.", 10000);
		idle();
	}

	/** Sets TCP/IP to the target and clicks the Connect toolbar button. */
	static void connect(Communicator comm, TargetBoard board) throws Exception {
		selectTcpIp(comm, "127.0.0.1", board.getPort());
		click(button(comm.getContentPane(), "Connect to target"));
		waitFor(comm::isConnected, 10000, "connect");
		idle();
	}
}
