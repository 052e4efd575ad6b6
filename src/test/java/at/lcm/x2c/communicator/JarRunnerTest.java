package at.lcm.x2c.communicator;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import at.lcm.x2c.gui.communicator.IRmiCommunicator;
import at.lcm.x2c.scilab.xcos.x2cManager.X2cManager;

import java.rmi.registry.LocateRegistry;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;

/**
 * JarRunner starts the Communicator manager in its own VM; the host's client (X2cManager) looks it
 * up in the registry on loopback port 1099 and quits it. Run under Xvfb.
 */
public class JarRunnerTest {

	@After
	public void stopChildren() {
		ProcessHandle.current().children().forEach(ProcessHandle::destroy);
	}

	@Test
	public void jarRunnerStartsManagerAndClientQuitsIt() throws Exception {
		JarRunner.main(new String[0]);
		ProcessHandle child = ProcessHandle.current().children().collect(Collectors.toList()).get(0);

		// the host's client: looks the manager up (1 s between tries) and gets a communicator
		X2cManager client = X2cManager.getInstance();
		client.setSERVICENAME_extension(null);
		assertTrue(client.communicatorConnect(30));
		assertTrue(client.isCommunicatorConnected());

		client.getCommunicator().quit();

		child.onExit().get(15, TimeUnit.SECONDS);
		assertFalse(child.isAlive());
		assertFalse(client.isCommunicatorConnected());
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
