/*
 * Checks the Plot > Type menu: each of Line, Dots and Step paints some of channel 0's curve. The
 * last choice is written to ScopeGuiConfig.xml when the window closes and ticked again in the next
 * window. A finished capture is prepared before the window opens so that there is something to
 * plot. selected reads the ticked menu entries. curvePixels paints the plot into an image and
 * counts pixels in channel 0's colour.
 */
package at.lcm.x2c.gui.scope;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import at.lcm.x2c.gui.communicator.CommunicatorTestSupport;
import at.lcm.x2c.gui.scope.plotview.PlotViewPane;
import at.lcm.x2c.scope.AddressSource;
import at.lcm.x2c.scope.Scope;
import at.lcm.x2c.scope.ScopeTestBench;
import at.lcm.x2c.utils.ControllerDataType;

import java.awt.image.BufferedImage;
import java.math.BigInteger;
import java.nio.file.Files;

import javax.swing.AbstractButton;
import javax.swing.JMenu;

import org.junit.Rule;
import org.junit.Test;

public class ScopePlotTypeTest {

    @Rule
    public ScopeGuiDriver driver = new ScopeGuiDriver();

    /**
     * The driver applies this bench as its rule, so the test uses the driver's instance.
     */
    private final ScopeTestBench bench = driver.bench;

    /**
     * Plot > Type switches the drawing of a capture; the type is kept in ScopeGuiConfig.xml when
     * the window closes and ticked again in the next scope window.
     */
    @Test
    public void drawsEachPlotTypeAndKeepsTheChoice() throws Exception {
        Scope scope = bench.newScope(bench.mapFile);
        scope.getChannelConfig(0).setSource(
                new AddressSource(BigInteger.valueOf(ScopeTestBench.TEST_VAR16), ControllerDataType.INT16));
        for (int i = 0; i < 8; i++) {
            scope.getChannelConfig(i).setEnable(true);
        }
        // Places the sample value at TestVar16's address in the simulated target's RAM before
        // sampling starts.
        bench.protocol.putRAMBlock16Bit(ScopeTestBench.TEST_VAR16, 0x4000);
        scope.startSampling(true);
        // The capture must finish and its data must be taken over before the window opens, so the
        // plot has data from the start.
        ScopeGuiDriver.waitFor(() -> scope.isFinished());
        scope.updateSamplingData();
        ScopeGui gui = driver.open(scope);

        for (String type : new String[] { "Line", "Dots", "Step" }) {
            // The click is queued on the event thread, so the test waits for the tick to move
            // before it paints.
            ScopeGuiDriver.clickMenu(gui, "Plot", "Type", type);
            ScopeGuiDriver.waitFor(() -> selected(gui).equals(type));
            assertTrue(type, curvePixels(gui, scope) > 0);
        }
        // Dots is chosen after the loop has ended on Step, so the saved value cannot simply be the
        // last one the loop visited.
        ScopeGuiDriver.clickMenu(gui, "Plot", "Type", "Dots");
        ScopeGuiDriver.waitFor(() -> selected(gui).equals("Dots"));
        ScopeGuiDriver.clickMenu(gui, "File", "Close");
        // The config file is written on close, so it is read only once the window is hidden.
        ScopeGuiDriver.waitFor(() -> !gui.isShowing());
        assertTrue(new String(Files.readAllBytes(ScopeGuiDriver.GUI_CONFIG.toPath()), "UTF-8")
                .contains("<PlotType>DOTS</PlotType>"));

        // A fresh scope shows that the ticked type comes from the config file and not from the
        // first scope object.
        ScopeGui next = driver.open(bench.newScope(bench.mapFile));
        assertEquals("Dots", CommunicatorTestSupport.onEdt(() -> selected(next)));
    }

    /** Text of the ticked Plot > Type item. */
    private static String selected(ScopeGui gui) {
        // Plot is the third menu of the bar (index 2), and Type is its first item.
        JMenu types = (JMenu) gui.getJMenuBar().getMenu(2).getItem(0);
        // Texts of all ticked items are joined, so two ticked items give e.g. "LineDots" and no
        // ticked item gives "", and neither matches a single type name.
        String text = "";
        for (int i = 0; i < types.getItemCount(); i++) {
            AbstractButton item = types.getItem(i);
            if (item.isSelected()) {
                text += item.getText();
            }
        }
        return text;
    }

    /** Pixels in the colour of channel 0 right of the legend when the plot is painted. */
    private static int curvePixels(ScopeGui gui, Scope scope) throws Exception {
        return CommunicatorTestSupport.onEdt(() -> {
            PlotViewPane plot = ScopeGuiDriver.find(gui.getContentPane(), PlotViewPane.class).get(0);
            // Paints into an off-screen image of the plot's current size, so the check does not
            // depend on what is visible on screen.
            BufferedImage image = new BufferedImage(plot.getWidth(), plot.getHeight(), BufferedImage.TYPE_INT_RGB);
            plot.paint(image.getGraphics());
            int rgb = scope.getChannelConfig(0).getColor().getRGB();
            int count = 0;
            // Columns from 120 on are counted, leaving out the legend, which also shows the
            // channel colour.
            for (int x = 120; x < image.getWidth(); x++) {
                for (int y = 0; y < image.getHeight(); y++) {
                    count += image.getRGB(x, y) == rgb ? 1 : 0;
                }
            }
            return count;
        });
    }
}
