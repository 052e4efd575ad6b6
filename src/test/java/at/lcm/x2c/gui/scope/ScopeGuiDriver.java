package at.lcm.x2c.gui.scope;

import static at.lcm.x2c.gui.communicator.CommunicatorTestSupport.onEdt;

import at.lcm.x2c.gui.scope.channelconfig.ChannelConfigPane;
import at.lcm.x2c.scope.Scope;
import at.lcm.x2c.scope.ScopeTestBench;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.MenuElement;

import org.junit.rules.ExternalResource;
import org.junit.runner.Description;
import org.junit.runners.model.Statement;

/**
 * Drives scope windows in the tests: opens them as the Communicator does, finds components, clicks
 * menu items and answers file choosers and message dialogs. As a rule it keeps the working
 * directory's ScopeGuiConfig.xml / ScopeConfig.xml out of the way and puts them back afterwards,
 * inside the test bench, which it sets up and closes as well.
 */
public class ScopeGuiDriver extends ExternalResource {

    final ScopeTestBench bench = new ScopeTestBench();

    static final File GUI_CONFIG = new File("ScopeGuiConfig.xml");
    static final File OLD_CONFIG = new File("ScopeConfig.xml");

    private final List<ScopeGui> opened = new ArrayList<ScopeGui>();

    @Override
    public Statement apply(Statement base, Description description) {
        return bench.apply(super.apply(base, description), description);
    }

    @Override
    protected void before() throws Throwable {
        for (File file : new File[] { GUI_CONFIG, OLD_CONFIG }) {
            if (file.exists()) {
                Files.move(file.toPath(), backup(file).toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    @Override
    protected void after() {
        try {
            for (ScopeGui gui : opened) {
                onEdt(() -> {
                    gui.dispose();
                    return null;
                });
            }
            for (File file : new File[] { GUI_CONFIG, OLD_CONFIG }) {
                Files.deleteIfExists(file.toPath());
                if (backup(file).exists()) {
                    Files.move(backup(file).toPath(), file.toPath());
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static File backup(File file) {
        return new File(file.getPath() + ".testbackup");
    }

    /** Opens the scope window as the Communicator's Scope button does and waits until it shows. */
    ScopeGui open(Scope scope) throws Exception {
        ScopeGui gui = new ScopeGui(scope);
        opened.add(gui);
        waitFor(() -> gui.isShowing());
        return gui;
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!onEdt(condition)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timeout");
            }
            Thread.sleep(20);
        }
    }

    static <T extends Component> List<T> find(Container root, Class<T> type) {
        List<T> found = new ArrayList<T>();
        for (Component child : root.getComponents()) {
            if (type.isInstance(child)) {
                found.add(type.cast(child));
            }
            if (child instanceof Container) {
                found.addAll(find((Container) child, type));
            }
        }
        return found;
    }

    static AbstractButton button(Container root, String text) {
        for (AbstractButton button : find(root, AbstractButton.class)) {
            if (text.equals(button.getText())) {
                return button;
            }
        }
        throw new AssertionError("No button " + text);
    }

    /** The JSourcePanes of the channel rows, channel 0 first (the trigger's is left out). */
    static List<JSourcePane> channelSourcePanes(ScopeGui gui) throws Exception {
        return onEdt(() -> {
            List<JSourcePane> panes = new ArrayList<JSourcePane>();
            for (JSourcePane pane : find(gui.getContentPane(), JSourcePane.class)) {
                if (!(pane.getParent() instanceof at.lcm.x2c.gui.scope.triggerconfig.TrgConfigPane)) {
                    panes.add(pane);
                }
            }
            return panes;
        });
    }

    /** The "Enable" check boxes of the channel rows (each row has Enable, then Visible). */
    static List<JCheckBox> enableBoxes(ScopeGui gui) {
        List<JCheckBox> boxes = new ArrayList<JCheckBox>();
        List<JCheckBox> all = find(find(gui.getContentPane(), ChannelConfigPane.class).get(0), JCheckBox.class);
        for (int i = 0; i < all.size(); i += 2) {
            boxes.add(all.get(i));
        }
        return boxes;
    }

    /** Clicks a menu item of the window, e.g. "File", "Save settings". */
    static void clickMenu(ScopeGui gui, String... path) throws Exception {
        JMenuItem item = onEdt(() -> {
            MenuElement element = gui.getJMenuBar();
            for (String text : path) {
                MenuElement next = null;
                for (MenuElement child : element.getSubElements()) {
                    for (MenuElement sub : child instanceof JMenuItem ? new MenuElement[] { child } : child.getSubElements()) {
                        if (sub instanceof JMenuItem && text.equals(((JMenuItem) sub).getText())) {
                            next = sub;
                        }
                    }
                }
                if (next == null) {
                    throw new AssertionError("No menu item " + text);
                }
                element = next;
            }
            return (JMenuItem) element;
        });
        EventQueue.invokeLater(() -> item.doClick());
    }

    /** Waits for a file chooser and approves the given file. */
    static void chooseFile(File file) throws Exception {
        waitFor(() -> showing(JFileChooser.class) != null);
        onEdt(() -> {
            JFileChooser chooser = showing(JFileChooser.class);
            chooser.setSelectedFile(file);
            chooser.approveSelection();
            return null;
        });
    }

    /** Waits for a message dialog, closes it and returns its message. */
    static String closeMessage() throws Exception {
        waitFor(() -> showing(JOptionPane.class) != null);
        return onEdt(() -> {
            JOptionPane pane = showing(JOptionPane.class);
            String message = String.valueOf(pane.getMessage());
            pane.setValue(JOptionPane.OK_OPTION);
            return message;
        });
    }

    /** The first component of the given kind in a showing dialog, or null. */
    private static <T extends Component> T showing(Class<T> type) {
        for (Window window : Window.getWindows()) {
            if (window.isShowing() && window instanceof JDialog) {
                List<T> found = find(window, type);
                if (!found.isEmpty()) {
                    return found.get(0);
                }
            }
        }
        return null;
    }
}
