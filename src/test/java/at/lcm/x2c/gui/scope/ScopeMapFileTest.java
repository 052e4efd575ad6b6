/*
 * Checks that a scope without a MAP file refuses variable sources, both in the channel's
 * source-kind list and when loading saved settings, and accepts them once a MAP file is set. A
 * settings file is first written from a helper scope that has the MAP file. A window is then
 * opened on a scope without one, and the File menu, file chooser and error dialog are driven
 * through ScopeGuiDriver. Finally the MAP file is set and the same file is loaded again.
 */
package at.lcm.x2c.gui.scope;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import at.lcm.x2c.gui.communicator.CommunicatorTestSupport;
import at.lcm.x2c.scope.AddressSource;
import at.lcm.x2c.scope.Scope;
import at.lcm.x2c.scope.ScopeTestBench;
import at.lcm.x2c.scope.VariableSource;
import at.lcm.x2c.utils.ControllerDataType;

import java.awt.Component;
import java.io.File;

import javax.swing.JList;

import org.junit.Rule;
import org.junit.Test;

public class ScopeMapFileTest {

    /**
     * The rule moves the working directory's scope config files aside before the test, puts them
     * back afterwards and disposes of every window it opened.
     */
    @Rule
    public ScopeGuiDriver driver = new ScopeGuiDriver();

    /**
     * The driver applies this bench as its own outer rule, so the test must use that instance
     * rather than build its own.
     */
    private final ScopeTestBench bench = driver.bench;

    /**
     * Without a MAP file the Variable source kind is greyed out with its reason and settings with a
     * variable source are refused with the load error; once the Communicator sets the MAP file
     * they load.
     */
    @Test
    public void showsTheErrorWhenNoMapFileIsSet() throws Exception {
        // Written in the bench's temporary folder, so nothing remains after the test.
        File settings = new File(bench.tmp.getRoot(), "variable.xml");
        // Only a scope with a MAP file can build the VariableSource, so the settings file is
        // written from this helper scope.
        Scope withMap = bench.newScope(bench.mapFile);
        withMap.getChannelConfig(0).setSource(new VariableSource(withMap, "TestVar16", ControllerDataType.INT16));
        withMap.saveXML(settings.getAbsolutePath());

        Scope scope = bench.newScope(null);
        ScopeGui gui = driver.open(scope);
        JSourcePane pane = ScopeGuiDriver.channelSourcePanes(gui).get(0);
        // The entry at index 3 of the source-kind list is rendered to read back whether it is
        // greyed out and which tooltip explains why.
        Component entry = CommunicatorTestSupport.onEdt(() -> {
            pane.mSourceType.setSelectedItem(SourceType.VARNAME.toString());
            return pane.mSourceType.getRenderer().getListCellRendererComponent(new JList<Object>(),
                    SourceType.VARNAME.toString(), 3, false, false);
        });
        assertFalse(entry.isEnabled());
        assertEquals("No variables found", ((javax.swing.JComponent) entry).getToolTipText());
        // The selection of the variable kind was refused, so channel 0 still has an address
        // source.
        assertTrue(scope.getChannelConfig(0).getSource() instanceof AddressSource);

        ScopeGuiDriver.clickMenu(gui, "File", "Load settings");
        ScopeGuiDriver.chooseFile(settings);
        // Without a MAP file the load fails with an error dialog, which is closed, and channel 0
        // is left unchanged.
        assertTrue(ScopeGuiDriver.closeMessage().startsWith("Error loading settings from file."));
        assertTrue(scope.getChannelConfig(0).getSource() instanceof AddressSource);

        // the Communicator's MAP file listener
        scope.setMapFile(bench.mapFile);
        ScopeGuiDriver.clickMenu(gui, "File", "Load settings");
        ScopeGuiDriver.chooseFile(settings);
        // The load runs after the chooser closes, so the test polls for the new source rather than
        // checking at once.
        ScopeGuiDriver.waitFor(() -> scope.getChannelConfig(0).getSource() instanceof VariableSource);
        // The address is now resolved through the MAP file.
        assertEquals(ScopeTestBench.TEST_VAR16, scope.getChannelConfig(0).getAddress().longValue());
    }
}
