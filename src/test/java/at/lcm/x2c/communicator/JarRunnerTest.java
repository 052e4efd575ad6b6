package at.lcm.x2c.communicator;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import at.lcm.x2c.gui.communicator.IRmiCommunicator;
import at.lcm.x2c.gui.communicator.IRmiCommunicatorManager;
import at.lcm.x2c.gui.communicator.LoopbackSocketFactory;

import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMISocketFactory;
import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;

/**
 * JarRunner starts the Communicator manager in its own VM; a client looks it up in the registry
 * on loopback port 1099 and quits it. Run under Xvfb.
 */
public class JarRunnerTest {

	@After
	public void stopChildren() {
		ProcessHandle.current().children().forEach(ProcessHandle::destroy);
	}

	@Test
	public void jarRunnerStartsManagerAndClientQuitsIt() throws Exception {
		System.setProperty("java.rmi.server.hostname", "127.0.0.1");
		if (RMISocketFactory.getSocketFactory() == null) {
			RMISocketFactory.setSocketFactory(new LoopbackSocketFactory());
		}
		JarRunner.main(new String[0]);
		ProcessHandle child = ProcessHandle.current().children().collect(Collectors.toList()).get(0);

		Registry registry = LocateRegistry.getRegistry("127.0.0.1", 1099);
		IRmiCommunicatorManager manager = null;
		long end = System.currentTimeMillis() + 30000;
		while (manager == null) {
			try {
				manager = (IRmiCommunicatorManager) registry.lookup(IRmiCommunicator._SERVICENAME);
			} catch (Exception e) {
				if (System.currentTimeMillis() > end) {
					throw e;
				}
				Thread.sleep(200);
			}
		}
		IRmiCommunicator com = manager.getX2cCommunicator("diagram");
		assertTrue(com.isCommunicatorAlive());

		com.quit();

		child.onExit().get(15, java.util.concurrent.TimeUnit.SECONDS);
		assertFalse(child.isAlive());
		assertFalse(Arrays.asList(registryList()).contains(IRmiCommunicator._SERVICENAME));
	}

	/** Names bound in the registry; none when the registry went away with the manager. */
	private static String[] registryList() {
		try {
			return LocateRegistry.getRegistry("127.0.0.1", 1099).list();
		} catch (Exception e) {
			return new String[0];
		}
	}
}
