/*
 * Samples through a scope exported over RMI on localhost. The configs go through the remote stub,
 * so they are serialized rather than passed by reference. The java.rmi.server.hostname property is
 * set before each test and restored afterwards.
 */
package at.lcm.x2c.scope;

import static org.junit.Assert.assertEquals;

import at.lcm.x2c.communicator.ScopeRemote;
import at.lcm.x2c.utils.ControllerDataType;

import java.math.BigInteger;
import java.rmi.server.RemoteObject;
import java.rmi.server.UnicastRemoteObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

public class ScopeRemoteTest {

    @Rule
    public ScopeTestBench bench = new ScopeTestBench();

    private String hostname;

    @Before
    public void setUp() throws Exception {
        // setProperty returns the previous value, kept so tearDown can put it back or clear it
        // when there was none.
        hostname = System.setProperty("java.rmi.server.hostname", "localhost");
    }

    @After
    public void tearDown() throws Exception {
        if (hostname == null) {
            System.clearProperty("java.rmi.server.hostname");
        } else {
            System.setProperty("java.rmi.server.hostname", hostname);
        }
    }

    /** Channel and trigger configs go over RMI to the remote scope, which samples them. */
    @Test(timeout = 20000)
    public void samplesWithConfigsSentOverRmi() throws Exception {
        ScopeRemote remoteScope = new ScopeRemote(bench.newScope(bench.mapFile));
        try {
            // Calls go through the stub, so the configs cross RMI as copies.
            IRmiScope scope = (IRmiScope) RemoteObject.toStub(remoteScope);
            TriggerConfig trigger = new TriggerConfig(null);
            trigger.setSource(new AddressSource(BigInteger.valueOf(ScopeTestBench.TEST_VAR16), ControllerDataType.INT16));
            scope.setTriggerConfig(trigger);
            // Eight INT64 channels all read from TEST_VAR16.
            for (int i = 0; i < 8; i++) {
                scope.addChannelConfig(new ChannelConfig(null, "CH" + i,
                        new AddressSource(BigInteger.valueOf(ScopeTestBench.TEST_VAR16), ControllerDataType.INT64), 1, 0));
            }
            bench.protocol.putRAMBlock16Bit(ScopeTestBench.TEST_VAR16, 0x4000);

            scope.startSampling(true);
            while (!scope.isSamplingFinished()) {
                Thread.sleep(10);
            }
            scope.updateSamplingData();
            double[][] vectors = scope.getVectors();
            // Nine vectors: the time axis first, then one per channel; each holds 64 samples.
            assertEquals(9, vectors.length);
            assertEquals(64, vectors[0].length);
            // An INT64 channel scales the raw value by 2^63: 0x4000 / 2^63 = 2^14 / 2^63 = 2^-49.
            assertEquals(0x4000 / Math.pow(2, 63), vectors[8][63], 1e-30);
        } finally {
            // Unexported in finally, so a failed test does not leave the object exported for later
            // tests.
            UnicastRemoteObject.unexportObject(remoteScope, true);
        }
    }
}
