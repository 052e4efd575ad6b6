/*
 * Checks the four source kinds chosen through the source panes of channel rows 0 to 3: variable,
 * block port, I/O block and plain address. For each it checks the resulting source class, address
 * and data type, then the values sampled in one Single capture. It then checks that the I/O
 * source's address follows the model when parameter IDs are renumbered. All pane changes are made
 * on the event thread in one block before the checks.
 */
package at.lcm.x2c.gui.scope;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import at.lcm.x2c.gui.communicator.CommunicatorTestSupport;
import at.lcm.x2c.scope.AddressSource;
import at.lcm.x2c.scope.BlockPortSource;
import at.lcm.x2c.scope.IoBlockSource;
import at.lcm.x2c.scope.Scope;
import at.lcm.x2c.scope.ScopeTestBench;
import at.lcm.x2c.scope.VariableSource;
import at.lcm.x2c.utils.ControllerDataType;

import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JTextField;

import org.junit.Rule;
import org.junit.Test;

public class ScopeSourcesTest {

    @Rule
    public ScopeGuiDriver driver = new ScopeGuiDriver();

    /**
     * The driver applies this bench as its rule, so the test uses the driver's instance.
     */
    private final ScopeTestBench bench = driver.bench;

    /**
     * A variable of the MAP file, a block port, an I/O block and an address, chosen in the source
     * panes of four channels, are sampled from what the target holds at their addresses.
     */
    @Test
    public void samplesSourcesOfEachKindChosenInTheChannelRows() throws Exception {
        Scope scope = bench.newScope(bench.mapFile);
        ScopeGui gui = driver.open(scope);
        // The trigger's source pane is left out, so index i here is channel i.
        List<JSourcePane> panes = ScopeGuiDriver.channelSourcePanes(gui);
        CommunicatorTestSupport.onEdt(() -> {
            panes.get(0).mSourceType.setSelectedItem(SourceType.VARNAME.toString());
            panes.get(0).mVarName.setSelectedItem("TestVar16");
            panes.get(1).mSourceType.setSelectedItem(SourceType.BLOCKPORT.toString());
            panes.get(1).mBlockName.setSelectedItem("Gain1");
            panes.get(1).mPortName.setSelectedItem("Out");
            panes.get(2).mSourceType.setSelectedItem(SourceType.IOPORT.toString());
            panes.get(2).mIoType.setSelectedItem(IoBlockSource.IoType.OUTPORT.toString());
            panes.get(3).mSourceType.setSelectedItem(SourceType.ADDRESS.toString());
            JTextField address = ScopeGuiDriver.find(panes.get(3).addressPane, JTextField.class).get(0);
            address.setText("20000024");
            // The typed address takes effect only when the action event fires, as pressing Enter
            // would do.
            address.postActionEvent();
            ScopeGuiDriver.find(panes.get(3).addressPane, JComboBox.class).get(0).setSelectedItem("int32");
            List<JCheckBox> enable = ScopeGuiDriver.enableBoxes(gui);
            for (int i = 0; i < 4; i++) {
                enable.get(i).doClick();
            }
            return null;
        });

        assertTrue(scope.getChannelConfig(0).getSource() instanceof VariableSource);
        assertEquals(ScopeTestBench.TEST_VAR16, scope.getChannelConfig(0).getAddress().longValue());
        assertTrue(scope.getChannelConfig(1).getSource() instanceof BlockPortSource);
        assertEquals(bench.model.getControlBlock("Gain1").getParameterId(),
                scope.getChannelConfig(1).getAddress().longValue() >> 16);
        assertTrue(scope.getChannelConfig(2).getSource() instanceof IoBlockSource);
        // For the I/O source the address is the outport's parameter ID shifted left by 16, with
        // the low 16 bits zero.
        assertEquals((long) bench.model.getOutport("Out1").getParameterId() << 16,
                scope.getChannelConfig(2).getAddress().longValue());
        assertTrue(scope.getChannelConfig(3).getSource() instanceof AddressSource);
        assertEquals(ScopeTestBench.TEST_VAR32, scope.getChannelConfig(3).getAddress().longValue());
        assertEquals(ControllerDataType.INT32, scope.getChannelConfig(3).getDataType());

        // On the INT16 channels 0x2000, 0x1000 and 0x6000 are 8192, 4096 and 24576, which read as
        // 0.25, 0.125 and 0.75 of 32768.
        int[] raw = { 0x2000, 0x1000, 0x6000 };
        for (int i = 0; i < 3; i++) {
            assertEquals(ControllerDataType.INT16, scope.getChannelConfig(i).getDataType());
            bench.protocol.putRAMBlock16Bit(scope.getChannelConfig(i).getAddress().longValue(), raw[i]);
        }
        // As INT32, 0x20000000 is 2^29, a quarter of 2^31, so channel 3 also reads 0.25.
        bench.protocol.putRAMBlock32Bit(ScopeTestBench.TEST_VAR32, 0x20000000L);

        CommunicatorTestSupport.onEdt(() -> {
            ScopeGuiDriver.button(gui.getContentPane(), "Single").doClick();
            return null;
        });
        ScopeGuiDriver.waitFor(() -> scope.getUpdateCount() == 1);
        double[][] vectors = scope.getVectors();
        double[] expected = { 0.25, 0.125, 0.75, 0.25 };
        // Index 0 is not a channel, so four enabled channels give five vectors, and channel c is
        // at c + 1.
        assertEquals(5, vectors.length);
        for (int c = 0; c < 4; c++) {
            // First and last samples are compared, since every sample of a constant value must
            // match.
            assertEquals(expected[c], vectors[c + 1][0], 1e-9);
            assertEquals(expected[c], vectors[c + 1][vectors[0].length - 1], 1e-9);
        }

        // the model is regenerated with one more block, so the outport's parameter ID moves
        bench.model.addBlock("General", "Gain", "Gain2");
        // After renumbering, gui.update on the event thread is what makes channel 2 take the
        // outport's new ID, and the assert compares against the regenerated model.
        bench.model.updateParameterIdentifiers();
        CommunicatorTestSupport.onEdt(() -> {
            gui.update();
            return null;
        });
        assertEquals((long) bench.model.getOutport("Out1").getParameterId() << 16,
                scope.getChannelConfig(2).getAddress().longValue());
    }
}
