/*
 * Drives the trigger configuration pane of an open scope window and checks what reaches the
 * scope's trigger configuration. Every Swing change runs on the event thread. The delay slider's
 * ends of -100 and 100 must become delays of -1.0 and 1.0, and a typed 150 must be refused with a
 * message while the delay stays 1.0.
 */
package at.lcm.x2c.gui.scope;

import static org.junit.Assert.assertEquals;

import at.lcm.x2c.gui.communicator.CommunicatorTestSupport;
import at.lcm.x2c.gui.scope.triggerconfig.TrgConfigPane;
import at.lcm.x2c.scope.Scope;
import at.lcm.x2c.scope.ScopeTestBench;
import at.lcm.x2c.scope.TriggerConfig;

import java.awt.EventQueue;

import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JSlider;

import org.junit.Rule;
import org.junit.Test;

public class ScopeTriggerPaneTest {

    @Rule
    public ScopeGuiDriver driver = new ScopeGuiDriver();

    /**
     * The rule is declared first, so its bench exists when this initializer runs; swapping the two
     * fields would read the bench before the driver is built.
     */
    private final ScopeTestBench bench = driver.bench;

    /** The delay slider's whole range -100..100 % reaches the trigger; beyond it the field says why. */
    @Test
    public void takesTheDelayOverTheWholeSliderRange() throws Exception {
        Scope scope = bench.newScope(bench.mapFile);
        ScopeGui gui = driver.open(scope);
        TrgConfigPane pane = CommunicatorTestSupport.onEdt(
                () -> ScopeGuiDriver.find(gui.getContentPane(), TrgConfigPane.class).get(0));
        JSlider slider = ScopeGuiDriver.find(pane, JSlider.class).get(0);
        CommunicatorTestSupport.onEdt(() -> {
            ((JComboBox<?>) pane.getComponent(1)).setSelectedItem(TriggerConfig.TriggerMode.NORMAL);
            slider.setValue(-100);
            return null;
        });
        // Slider percent is divided by 100: -100 gives -1.0.
        assertEquals(-1.0, scope.getTriggerConfig().getDelay(), 0);
        CommunicatorTestSupport.onEdt(() -> {
            slider.setValue(100);
            return null;
        });
        assertEquals(1.0, scope.getTriggerConfig().getDelay(), 0);

        JFormattedTextField delay = ScopeGuiDriver.find(pane, JFormattedTextField.class).get(0);
        // Posted with invokeLater rather than run through onEdt, so the test thread is not held
        // while the refusal message is up and can close it with closeMessage.
        EventQueue.invokeLater(() -> {
            delay.setValue(150);
            delay.postActionEvent();
        });
        assertEquals("Maximum Delay Value = 1.0", ScopeGuiDriver.closeMessage());
        assertEquals(1.0, scope.getTriggerConfig().getDelay(), 0);
    }
}
