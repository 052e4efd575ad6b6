/*
 * Checks that the scope settings survive two routes. The first is File > Save settings followed by
 * File > Load settings in a second window. The second is an old ScopeConfig.xml being read when a
 * window opens, written again as ScopeGuiConfig.xml and removed. configure sets three source
 * kinds, flags, colour, gain, offset, trigger and prescaler on one scope. assertConfigured checks
 * the same values on the receiving scope, including the rows it left alone.
 */
package at.lcm.x2c.gui.scope;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import at.lcm.x2c.gui.communicator.CommunicatorTestSupport;
import at.lcm.x2c.gui.scope.channelconfig.ChannelConfigPane;
import at.lcm.x2c.scope.BlockPortSource;
import at.lcm.x2c.scope.ChannelConfig;
import at.lcm.x2c.scope.IoBlockSource;
import at.lcm.x2c.scope.Scope;
import at.lcm.x2c.scope.ScopeTestBench;
import at.lcm.x2c.scope.TriggerConfig;
import at.lcm.x2c.scope.VariableSource;
import at.lcm.x2c.utils.ControllerDataType;

import java.awt.Color;
import java.io.File;
import java.util.List;

import javax.swing.JTextField;

import org.junit.Rule;
import org.junit.Test;

public class ScopeSettingsTest {

    @Rule
    public ScopeGuiDriver driver = new ScopeGuiDriver();

    /**
     * The driver applies this bench as its rule, so the test uses the driver's instance.
     */
    private final ScopeTestBench bench = driver.bench;

    /** File > Save settings, then File > Load settings in a new scope window restores everything. */
    @Test
    public void savesTheConfigurationAndLoadsItAgain() throws Exception {
        File file = new File(bench.tmp.getRoot(), "settings.xml");
        Scope scope = bench.newScope(bench.mapFile);
        configure(scope);
        ScopeGui gui = driver.open(scope);
        ScopeGuiDriver.clickMenu(gui, "File", "Save settings");
        ScopeGuiDriver.chooseFile(file);
        // Saving happens after the chooser closes, so the test polls until the file has content.
        ScopeGuiDriver.waitFor(() -> file.length() > 0);

        Scope loaded = bench.newScope(bench.mapFile);
        ScopeGui gui2 = driver.open(loaded);
        ScopeGuiDriver.clickMenu(gui2, "File", "Load settings");
        ScopeGuiDriver.chooseFile(file);
        // The prescaler reaching 3 is taken as the sign that loading has finished before every
        // value is checked.
        ScopeGuiDriver.waitFor(() -> loaded.getSampleTimePrescaler() == 3);

        assertConfigured(loaded);
        // the panes show the loaded values
        String gainAndOffset = CommunicatorTestSupport.onEdt(() -> {
            // Only text fields that are direct children of the channel pane are kept, dropping
            // those nested in source panes; the first two then hold channel 0's gain and offset.
            ChannelConfigPane pane = ScopeGuiDriver.find(gui2.getContentPane(), ChannelConfigPane.class).get(0);
            List<JTextField> fields = ScopeGuiDriver.find(pane, JTextField.class);
            fields.removeIf(field -> field.getParent() != pane);
            return fields.get(0).getText() + " " + fields.get(1).getText();
        });
        assertEquals("2.0 0.5", gainAndOffset);
        // Index 2 of the Enable boxes belongs to channel 2, which configure enabled.
        assertTrue(CommunicatorTestSupport.onEdt(() -> ScopeGuiDriver.enableBoxes(gui2).get(2).isSelected()));
    }

    /** An old ScopeConfig.xml is read at start, written as ScopeGuiConfig.xml and removed. */
    @Test
    public void migratesTheOldScopeConfigFile() throws Exception {
        Scope old = bench.newScope(bench.mapFile);
        configure(old);
        // Written to ScopeConfig.xml in the working directory, where the driver has moved any real
        // file aside.
        old.saveXML(ScopeGuiDriver.OLD_CONFIG.getAbsolutePath());

        Scope scope = bench.newScope(bench.mapFile);
        // Opening the window alone must perform the migration; no menu action is used.
        driver.open(scope);
        assertConfigured(scope);
        assertTrue(ScopeGuiDriver.GUI_CONFIG.exists());
        assertFalse(ScopeGuiDriver.OLD_CONFIG.exists());
    }

    /**
     * Gives channels 0 to 2 a variable, a block-port and an I/O source, enables only 0 and 2, and
     * hides channel 3. This way assertConfigured can tell the rows apart after the round trip.
     */
    private static void configure(Scope scope) throws Exception {
        ChannelConfig ch0 = scope.getChannelConfig(0);
        ch0.setSource(new VariableSource(scope, "TestVar16", ControllerDataType.INT16));
        ch0.setEnable(true);
        ch0.setGain(2.0);
        ch0.setOffset(0.5);
        ch0.setColor(new Color(10, 20, 30));
        scope.getChannelConfig(1).setSource(new BlockPortSource(scope, "Gain1", "Out"));
        scope.getChannelConfig(2).setSource(new IoBlockSource(scope, "In1", IoBlockSource.IoType.INPORT));
        scope.getChannelConfig(2).setEnable(true);
        scope.getChannelConfig(3).setVisible(false);
        TriggerConfig trigger = scope.getTriggerConfig();
        trigger.setSource(new VariableSource(scope, "TestVar16", ControllerDataType.INT16));
        trigger.setMode(TriggerConfig.TriggerMode.NORMAL);
        trigger.setEdgeType(TriggerConfig.EdgeType.FALLING);
        // The true flag is read back through isNativeLevel.
        trigger.setLevel(8192, true);
        trigger.setDelay(-0.75);
        scope.setSampleTimePrescaler(3);
    }

    /**
     * Besides the values set in configure, checks that channel 1 stays disabled and channel 4
     * stays visible, so the flags did not spill over to other rows.
     */
    private static void assertConfigured(Scope scope) {
        ChannelConfig ch0 = scope.getChannelConfig(0);
        assertTrue(ch0.getSource() instanceof VariableSource);
        assertEquals("TestVar16", ((VariableSource) ch0.getSource()).getName());
        // The variable's address must be resolved again through the MAP file on the receiving
        // scope.
        assertEquals(ScopeTestBench.TEST_VAR16, ch0.getAddress().longValue());
        assertTrue(ch0.isEnabled());
        assertEquals(2.0, ch0.getGain(), 0);
        assertEquals(0.5, ch0.getOffset(), 0);
        assertEquals(new Color(10, 20, 30), ch0.getColor());
        // The labels are built by the sources themselves, e.g. "Gain1:Out" for block Gain1 and
        // port Out.
        assertEquals("Gain1:Out", scope.getChannelConfig(1).getSource().getLabel());
        assertFalse(scope.getChannelConfig(1).isEnabled());
        assertEquals("Inport:In1", scope.getChannelConfig(2).getSource().getLabel());
        assertTrue(scope.getChannelConfig(2).isEnabled());
        assertFalse(scope.getChannelConfig(3).isVisible());
        assertTrue(scope.getChannelConfig(4).isVisible());
        TriggerConfig trigger = scope.getTriggerConfig();
        assertEquals("Variable: TestVar16", trigger.getSource().getLabel());
        assertEquals(TriggerConfig.TriggerMode.NORMAL, trigger.getMode());
        assertEquals(TriggerConfig.EdgeType.FALLING, trigger.getEdgeType());
        assertEquals(8192, trigger.getLevel(), 0);
        assertTrue(trigger.isNativeLevel());
        assertEquals(-0.75, trigger.getDelay(), 0);
        assertEquals(3, scope.getSampleTimePrescaler());
    }
}
