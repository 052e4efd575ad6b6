/*
 * Drives the block editor window the way a user would and then checks the ControlBlock behind it.
 * Text is entered with Enter or focus loss, and buttons are clicked. The modal dialogs that clicks
 * open are found by polling from the test thread, filled in through their named fields and closed
 * by setting the pane's value. A click that opens a modal dialog is queued with later, so the test
 * thread stays free to answer it.
 */
package at.lcm.x2c.gui.blockgenerator;

import static at.lcm.x2c.gui.communicator.CommunicatorTestSupport.onEdt;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import at.lcm.x2c.core.structure.ControlBlock;
import at.lcm.x2c.core.structure.Implementation;
import at.lcm.x2c.utils.ControllerDataType;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.File;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The block editor's jobs in the running window (run under Xvfb), through its own listeners.
 */
public class BlockGeneratorJobsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private BlockGenerator gui;

	@Before
	public void setUp() throws Exception {
		// Creating Library/TestLib/XML under the temporary root lets the library selection offer
		// TestLib and gives saving a directory to propose.
		File root = tmp.getRoot();
		new File(root, "Library/TestLib/XML").mkdirs();
		System.setProperty("M2C_Home", root.getPath());
		// The window is built on the event dispatch thread, and invokeAndWait ensures gui is set
		// before any test runs.
		SwingUtilities.invokeAndWait(() -> gui = new BlockGenerator());
	}

	@After
	public void tearDown() throws Exception {
		SwingUtilities.invokeAndWait(() -> gui.dispose());
		System.clearProperty("M2C_Home");
	}

	@Test
	public void blockFieldsLicenseAndImplementations() throws Exception {
		onEdt(() -> {
			type(gui.mBlockName, "MyGain");
			type(gui.mBlockPrompt, "My gain");
			type(gui.mBlockDescription, "Multiplies");
			type(gui.mBlockId, "77");
			type(gui.mBlockAuthor, "Me");
			type(gui.mBlockRevision, "0.2");
			gui.mLicenseType.setSelectedIndex(gui.mLicenseType.getItemCount() - 1);
			return null;
		});
		ControlBlock block = gui.mBlock;
		assertEquals("MyGain", block.getName());
		assertEquals("My gain", block.getPrompt());
		assertEquals("Multiplies", block.getDescription());
		assertEquals(77, block.getId());
		assertEquals("Me", block.getAuthor());
		assertEquals("0.2", block.getRevision());
		assertEquals(gui.mLicenseType.getItemAt(gui.mLicenseType.getItemCount() - 1).getLicense(), block.getLicense());

		// a text that is no number is refused and the field shows the block's ID again
		later(() -> type(gui.mBlockId, "x"));
		// The refused ID is reported in a modal message, so the typing was queued with later and
		// closeDialog dismisses the message here.
		closeDialog();
		assertEquals("77", onEdt(() -> gui.mBlockId.getText()));

		addImplementation("FiP16");
		addImplementation("Float32");
		assertArrayEquals(new String[] { "FiP16", "Float32" }, block.getExistingImplementationNames());
		onEdt(() -> {
			// Float32 is selected first so that the implementation fields below edit it and not
			// FiP16.
			gui.mImplementations.setSelectedItem("Float32");
			type(gui.mImpId, "3");
			type(gui.mImpAuthor, "You");
			gui.mImpConvFnc.setSelectedItem(at.lcm.x2c.core.structure.ParameterConversion.ConversionType.Python);
			return null;
		});
		Implementation imp = block.getExistingImplementation("Float32");
		assertEquals(3, imp.getId());
		assertEquals("You", imp.getAuthor());
		assertEquals(at.lcm.x2c.core.structure.ParameterConversion.ConversionType.Python, imp.getConversion().getType());

		// Removal asks for confirmation; answer(null, "YES") skips the null entry and closes the
		// question with YES_OPTION.
		later(() -> gui.mRemoveImp.doClick());
		answer(null, "YES");
		assertArrayEquals(new String[] { "FiP16" }, block.getExistingImplementationNames());
	}

	@Test
	public void maskAndControllerElements() throws Exception {
		addImplementation("FiP16");
		addPort(gui.mAddMaskInport, "In1");
		addPort(gui.mAddMaskOutport, "Out1");
		// a duplicate name is refused
		later(() -> gui.mAddMaskInport.doClick());
		// The second In1 is refused with a message containing "already", and neither the mask nor
		// the FiP16 implementation gains a second In1.
		answer("name=In1");
		assertTrue(closeDialog().contains("already"));
		ControlBlock block = gui.mBlock;
		assertArrayEquals(new String[] { "In1" }, block.getMask().getMaskInportNames());
		Implementation imp = block.getExistingImplementation("FiP16");
		assertArrayEquals(new String[] { "In1" }, imp.getControllerInportNames());

		// data type of the selected controller inport
		onEdt(() -> {
			// The data type combo edits the controller inport selected in the list, so index 0 is
			// selected first.
			gui.mCtrlInportList.setSelectedIndex(0);
			gui.mCtrlInportDataType.setSelectedItem(ControllerDataType.FLOAT32.getName());
			return null;
		});
		assertEquals(ControllerDataType.FLOAT32, imp.getControllerInport("In1").getDataType());

		later(() -> gui.mAddMaskParam.doClick());
		answer("name=Gain", "value=2.5", "prompt=Gain factor");
		assertEquals("2.5", block.getMask().getMaskParameter("Gain").getValue());
		later(() -> gui.mAddCtrlParam.doClick());
		answer("name=K", "value=3", "type=" + ControllerDataType.INT16.getName());
		assertEquals(3.0, imp.getControllerParameter("K").getData().getReal(0, 0), 0);
		assertEquals(ControllerDataType.INT16, imp.getControllerParameter("K").getDataType());

		onEdt(() -> {
			gui.mAddVisualMatlab.doClick();
			gui.mAddVisualScilabXcos.doClick();
			return null;
		});
		assertEquals(2, block.getMask().getVisualizationNames().length);

		// One click on each remove button; removing the mask inport also empties the
		// implementation's controller inports, and one of the two visualizations remains.
		onEdt(() -> {
			gui.mRemoveMaskInport.doClick();
			gui.mRemoveCtrlParam.doClick();
			gui.mRemoveVisual.doClick();
			gui.mRemoveMaskParam.doClick();
			return null;
		});
		assertEquals(0, block.getMask().getMaskInportNames().length);
		assertEquals(0, imp.getControllerInportNames().length);
		assertEquals(0, imp.getControllerParameterNames().length);
		assertEquals(0, block.getMask().getMaskParameterNames().length);
		assertEquals(1, block.getMask().getVisualizationNames().length);
	}

	@Test
	public void saveLoadAndOpenEditor() throws Exception {
		onEdt(() -> {
			type(gui.mBlockName, "Saved");
			return null;
		});
		addImplementation("Float64");
		addPort(gui.mAddMaskInport, "u");
		later(() -> gui.mAddCtrlParam.doClick());
		answer("name=K", "value=12345");
		// renaming the default implementation keeps it the default
		onEdt(() -> {
			type(gui.mImpName, "Float64b");
			return null;
		});
		later(() -> gui.mLibConfig.doClick());
		// The library selection window is looked up by its class among all windows, with retries
		// until it shows.
		JLibrarySelection selection = (JLibrarySelection) waitFor(() -> {
			for (Window w : Window.getWindows())
				if (w instanceof JLibrarySelection && w.isShowing())
					return w;
			return null;
		});
		onEdt(() -> {
			selection.libraries.setSelectedItem("TestLib");
			selection.ok.doClick();
			return null;
		});
		assertEquals("TestLib", gui.mBlock.getLibraryName());

		// chooseFile(null) approves the proposed file, which must be Saved.xml in TestLib's XML
		// directory, named after the block.
		later(() -> gui.mSaveBlock.doClick());
		File file = chooseFile(null);
		assertEquals(new File(tmp.getRoot(), "Library/TestLib/XML/Saved.xml").getCanonicalFile(), file.getCanonicalFile());
		assertTrue(new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8").contains("DefaultImplementation=\"Float64b\""));

		onEdt(() -> {
			// New leaves a block with no implementations, so everything checked after loading
			// comes from the file.
			gui.mNew.doClick();
			return null;
		});
		assertEquals(0, gui.mBlock.getExistingImplementationNames().length);
		later(() -> gui.mLoadBlock.doClick());
		chooseFile(file);
		assertEquals("Saved", gui.mBlock.getName());
		assertEquals("Float64b", gui.mBlock.getDefaultImplementation().getName());
		assertEquals(12345.0, gui.mBlock.getDefaultImplementation().getControllerParameter("K").getData().getReal(0, 0), 0);
		assertArrayEquals(new String[] { "u" }, gui.mBlock.getMask().getMaskInportNames());

		ControlBlock loaded = gui.mBlock;
		// A second editor opened on the loaded block must show its name and renamed default
		// implementation; disposing it in finally keeps a failed assertion from leaving the window
		// open.
		BlockGenerator other = onEdt(() -> new BlockGenerator(loaded));
		try {
			assertEquals("Saved", onEdt(() -> other.mBlockName.getText()));
			assertEquals("Float64b", onEdt(() -> other.mImpName.getText()));
		} finally {
			SwingUtilities.invokeAndWait(() -> other.dispose());
		}
	}

	// ---------------------------------------------------------------------------------------

	private void addImplementation(String name) throws Exception {
		later(() -> gui.mAddImp.doClick());
		JOptionPane pane = waitForPane();
		onEdt(() -> {
			// The name is asked with an input dialog, so the input value is set before the value
			// closes the pane.
			pane.setInputValue(name);
			pane.setValue(JOptionPane.OK_OPTION);
			return null;
		});
		// An empty round trip to the event thread lets the work set off by closing the dialog run
		// before the caller reads the block.
		onEdt(() -> null);
	}

	private void addPort(javax.swing.JButton add, String name) throws Exception {
		later(() -> add.doClick());
		answer("name=" + name, "description=port " + name);
	}

	/** Fills the named fields of the shown form (or answers YES with "YES") and presses OK. */
	private void answer(String... values) throws Exception {
		JOptionPane pane = waitForPane();
		onEdt(() -> {
			Object result = JOptionPane.OK_OPTION;
			for (String v : values) {
				if (v == null)
					continue;
				if (v.equals("YES")) {
					result = JOptionPane.YES_OPTION;
					continue;
				}
				// Splitting at the first = keeps any later = in the value; the field is looked up
				// by its component name.
				String[] nv = v.split("=", 2);
				Component c = find(pane, nv[0]);
				if (c instanceof JTextComponent)
					((JTextComponent) c).setText(nv[1]);
				else
					((JComboBox<?>) c).setSelectedItem(nv[1]);
			}
			// OK_OPTION unless a YES entry was given; setting the value closes the pane's dialog.
			pane.setValue(result);
			return null;
		});
		onEdt(() -> null);
	}

	/** Closes a message dialog and returns its message. */
	private String closeDialog() throws Exception {
		JOptionPane pane = waitForPane();
		String msg = String.valueOf(pane.getMessage());
		onEdt(() -> {
			pane.setValue(JOptionPane.OK_OPTION);
			return null;
		});
		onEdt(() -> null);
		return msg;
	}

	/** Approves the shown file chooser, with the given file or the proposed one. */
	private File chooseFile(File file) throws Exception {
		JFileChooser chooser = waitForShowing(JFileChooser.class, c -> true);
		File f = onEdt(() -> {
			if (file != null)
				chooser.setSelectedFile(file);
			// The selection is read before approving, so the result is the proposed or set file,
			// whatever approval does afterwards.
			File selected = chooser.getSelectedFile();
			chooser.approveSelection();
			return selected;
		});
		onEdt(() -> null);
		return f;
	}

	private JOptionPane waitForPane() throws Exception {
		// Only a pane still without a value counts, so a pane that was answered but is not yet
		// hidden is not picked again.
		return waitForShowing(JOptionPane.class, p -> p.getValue() == JOptionPane.UNINITIALIZED_VALUE);
	}

	/** Waits for a showing dialog with a component of the given kind that fits. */
	private static <T> T waitForShowing(Class<T> cls, Predicate<T> fits) throws Exception {
		return cls.cast(waitFor(() -> {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing()) {
					// findType checks the dialog itself, then its children depth first, and
					// returns the first component of the class; the predicate then decides whether
					// it fits.
					T c = findType((Container) w, cls);
					if (c != null && fits.test(c))
						return c;
				}
			return null;
		}));
	}

	private static Object waitFor(Callable<Object> probe) throws Exception {
		// Polls up to 100 times, 100 ms apart, so a window has about ten seconds to appear before
		// the test fails.
		for (int i = 0; i < 100; i++) {
			Object o = onEdt(probe);
			if (o != null)
				return o;
			Thread.sleep(100);
		}
		fail("window not shown");
		return null;
	}

	/**
	 * Depth-first search by component name that returns the first match, or null if there is none.
	 */
	private static Component find(Container c, String name) {
		for (Component child : c.getComponents()) {
			if (name.equals(child.getName()))
				return child;
			if (child instanceof Container) {
				Component f = find((Container) child, name);
				if (f != null)
					return f;
			}
		}
		return null;
	}

	private static <T> T findType(Container c, Class<T> cls) {
		if (cls.isInstance(c))
			return cls.cast(c);
		for (Component child : c.getComponents())
			if (child instanceof Container) {
				T f = findType((Container) child, cls);
				if (f != null)
					return f;
			}
		return null;
	}

	/** Enters a text like the user: Enter for text fields, focus loss for text areas. */
	private static void type(JTextComponent field, String text) {
		field.setText(text);
		// postActionEvent fires a JTextField's action listeners as Enter would; for other text
		// components each focus listener's focusLost is called directly, without focus moving.
		if (field instanceof JTextField)
			((JTextField) field).postActionEvent();
		else
			for (FocusListener l : field.getFocusListeners())
				l.focusLost(new FocusEvent(field, FocusEvent.FOCUS_LOST));
	}

	private static void later(Runnable r) {
		// Returns at once, so a click that opens a modal dialog cannot block the test thread.
		SwingUtilities.invokeLater(r);
	}
}
