/*
 * Drives single and continuous sampling with the window's Single, Continuous and Stop buttons, and
 * checks the captures against values placed in the simulated target RAM. The eight channels are
 * configured and enabled on the event thread, and a value is written. One Single capture is
 * checked. Continuous sampling then runs while the value changes, and after Stop no further
 * updates may arrive. Last, continuous sampling is restarted and the window is closed, which must
 * also stop it.
 */
package at.lcm.x2c.gui.scope;

import static org.junit.Assert.assertEquals;

import at.lcm.x2c.gui.communicator.CommunicatorTestSupport;
import at.lcm.x2c.scope.AddressSource;
import at.lcm.x2c.scope.Scope;
import at.lcm.x2c.scope.ScopeTestBench;
import at.lcm.x2c.utils.ControllerDataType;

import java.math.BigInteger;

import javax.swing.JCheckBox;

import org.junit.Rule;
import org.junit.Test;

public class ScopeSamplingTest {

    @Rule
    public ScopeGuiDriver driver = new ScopeGuiDriver();

    /**
     * The driver applies this bench as its rule, so the test uses the driver's instance.
     */
    private final ScopeTestBench bench = driver.bench;

    /** Single and continuous sampling from the sample control pane of the scope window. */
    @Test
    public void samplesOnceAndContinuouslyFromTheWindow() throws Exception {
        Scope scope = bench.newScope(bench.mapFile);
        ScopeGui gui = driver.open(scope);
        // channel 0 samples TestVar16, seven wide channels keep each capture short
        CommunicatorTestSupport.onEdt(() -> {
            scope.getChannelConfig(0).setSource(
                    new AddressSource(BigInteger.valueOf(ScopeTestBench.TEST_VAR16), ControllerDataType.INT16));
            for (int i = 1; i < 8; i++) {
                // Channels 1 to 7 read 8-byte FLOAT64 values at 8-byte steps, e.g. i = 1 gives
                // 0x20000108 and i = 7 gives 0x20000138.
                scope.getChannelConfig(i).setSource(
                        new AddressSource(BigInteger.valueOf(0x20000100L + 8 * i), ControllerDataType.FLOAT64));
            }
            // Each click toggles a row's Enable box, so the test relies on the rows starting
            // disabled; enableBoxes yields one box per row.
            for (JCheckBox enable : ScopeGuiDriver.enableBoxes(gui)) {
                enable.doClick();
            }
            return null;
        });
        // 0x4000 is 16384, half of 32768, which the asserts below expect to read as 0.5 on channel
        // 0.
        bench.protocol.putRAMBlock16Bit(ScopeTestBench.TEST_VAR16, 0x4000);

        CommunicatorTestSupport.onEdt(() -> {
            ScopeGuiDriver.button(gui.getContentPane(), "Single").doClick();
            return null;
        });
        // The test takes Single being enabled again as the end of the capture.
        ScopeGuiDriver.waitFor(() -> ScopeGuiDriver.button(gui.getContentPane(), "Single").isEnabled());
        assertEquals(1, scope.getUpdateCount());
        double[][] vectors = scope.getVectors();
        // Index 0 is not a channel and channel c is at c + 1, so eight enabled channels give nine
        // vectors.
        assertEquals(9, vectors.length);
        assertEquals(70, vectors[0].length);
        for (double value : vectors[1]) {
            assertEquals(0.5, value, 1e-9);
        }

        CommunicatorTestSupport.onEdt(() -> {
            ScopeGuiDriver.button(gui.getContentPane(), "Continuous").doClick();
            return null;
        });
        // Several updates are awaited first, so the value change below lands while continuous
        // sampling is already running.
        ScopeGuiDriver.waitFor(() -> scope.getUpdateCount() >= 4);
        // As a signed 16-bit value 0xC000 is -16384, which is expected to read as -0.5.
        bench.protocol.putRAMBlock16Bit(ScopeTestBench.TEST_VAR16, 0xC000);
        int before = scope.getUpdateCount();
        // Two further updates make sure at least one whole capture was taken after the new value
        // was written.
        ScopeGuiDriver.waitFor(() -> scope.getUpdateCount() >= before + 2);
        CommunicatorTestSupport.onEdt(() -> {
            ScopeGuiDriver.button(gui.getContentPane(), "Stop").doClick();
            return null;
        });
        ScopeGuiDriver.waitFor(() -> ScopeGuiDriver.button(gui.getContentPane(), "Single").isEnabled());
        int stopped = scope.getUpdateCount();
        // The count may not rise during 300 ms after Stop.
        Thread.sleep(300);
        assertEquals(stopped, scope.getUpdateCount());
        for (double value : scope.getVectors()[1]) {
            assertEquals(-0.5, value, 1e-9);
        }

        // closing the window ends continuous sampling too
        CommunicatorTestSupport.onEdt(() -> {
            ScopeGuiDriver.button(gui.getContentPane(), "Continuous").doClick();
            return null;
        });
        // Continuous sampling must be producing updates again before the close, or the check below
        // would prove nothing.
        ScopeGuiDriver.waitFor(() -> scope.getUpdateCount() > stopped);
        ScopeGuiDriver.clickMenu(gui, "File", "Close");
        ScopeGuiDriver.waitFor(() -> !gui.isDisplayable());
        // The short pause lets a capture already in progress finish before the count is taken.
        Thread.sleep(200);
        int closed = scope.getUpdateCount();
        Thread.sleep(300);
        assertEquals(closed, scope.getUpdateCount());
    }

}
