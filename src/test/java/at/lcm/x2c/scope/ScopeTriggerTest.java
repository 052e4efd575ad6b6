package at.lcm.x2c.scope;

import static org.junit.Assert.assertEquals;

import at.lcm.x2c.utils.ControllerDataType;

import java.math.BigInteger;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

public class ScopeTriggerTest {

    @Rule
    public ScopeTestBench bench = new ScopeTestBench();

    private Scope scope;

    @Before
    public void setUp() throws Exception {
        scope = bench.newScope(bench.mapFile);
        // trigger signal on channel 0, seven wide channels keep the capture short (70 samples)
        scope.getChannelConfig(0).setSource(
                new AddressSource(BigInteger.valueOf(ScopeTestBench.TEST_VAR16), ControllerDataType.INT16));
        for (int i = 0; i < 8; i++) {
            if (i > 0) {
                scope.getChannelConfig(i).setSource(
                        new AddressSource(BigInteger.valueOf(0x20000100L + 8 * i), ControllerDataType.FLOAT64));
            }
            scope.getChannelConfig(i).setEnable(true);
        }
        TriggerConfig trigger = scope.getTriggerConfig();
        trigger.setSource(new AddressSource(BigInteger.valueOf(ScopeTestBench.TEST_VAR16), ControllerDataType.INT16));
        trigger.setMode(TriggerConfig.TriggerMode.NORMAL);
        trigger.setLevel(0.25);
    }

    /**
     * Rising edge with pre-trigger delay, falling edge with post-trigger delay: the step written
     * to the trigger variable lies where level and delay put it.
     */
    @Test
    public void triggersOnRisingAndFallingEdgeWithLevelAndDelay() throws Exception {
        TriggerConfig trigger = scope.getTriggerConfig();
        trigger.setEdgeType(TriggerConfig.EdgeType.RISING);
        trigger.setDelay(0.5);
        double[][] v = capture(0x4000, 0x0000, 0x4000);
        int samples = v[0].length;
        assertEquals(70, samples);
        for (int i = 0; i < samples; i++) {
            assertEquals((i - 35) * 1e-3, v[0][i], 1e-9);
            assertEquals(i < 35 ? 0.0 : 0.5, v[1][i], 1e-9);
        }

        trigger.setEdgeType(TriggerConfig.EdgeType.FALLING);
        trigger.setDelay(-0.2);
        v = capture(0x2000, 0x4000, 0x0000);
        // 0.125 does not cross 0.25, the fall to 0 does; the capture starts 14 samples later
        assertEquals(14e-3, v[0][0], 1e-9);
        for (int i = 0; i < v[0].length; i++) {
            assertEquals(0.0, v[1][i], 1e-9);
        }
    }

    /** Writes the values 250 ms apart while the scope waits for the trigger, then reads the capture. */
    private double[][] capture(int... values) throws Exception {
        bench.protocol.putRAMBlock16Bit(ScopeTestBench.TEST_VAR16, values[0]);
        scope.startSampling(true);
        for (int i = 1; i < values.length; i++) {
            Thread.sleep(250);
            assertEquals(false, scope.isFinished());
            bench.protocol.putRAMBlock16Bit(ScopeTestBench.TEST_VAR16, values[i]);
        }
        long end = System.currentTimeMillis() + 5000;
        while (!scope.isFinished() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        scope.updateSamplingData();
        return scope.getVectors();
    }
}
