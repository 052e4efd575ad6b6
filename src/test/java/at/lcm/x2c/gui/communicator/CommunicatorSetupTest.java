package at.lcm.x2c.gui.communicator;

import static at.lcm.x2c.gui.communicator.CommunicatorTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import at.lcm.communication.hardware.Serial;
import at.lcm.communication.hardware.TCPIP;
import at.lcm.x2c.target.TargetBoard;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;

import org.junit.Rule;
import org.junit.Test;

/**
 * Setup tab and toolbar: the interface and protocol choices build the stack, Connect logs the
 * device info of the stand-in target, Disconnect closes it; a wrong protocol version fails.
 */
public class CommunicatorSetupTest {

	@Rule
	public CommunicatorTestSupport session = new CommunicatorTestSupport();

	private Communicator comm;

	@Test
	public void connectAndDisconnect() throws Exception {
		TargetBoard board = session.startTarget("-lnet", "5");
		comm = start();

		// interfaces offered here: Serial and TCP/IP; Serial builds a Serial interface
		List<String> types = onEdt(() -> {
			JComboBox<?> cmb = find(comm.getContentPane(), JComboBox.class, c -> c.getParent() instanceof InterfacePanel);
			List<String> items = new ArrayList<>();
			for (int i = 0; i < cmb.getItemCount(); i++) {
				items.add(cmb.getItemAt(i).toString());
			}
			cmb.setSelectedItem("Serial");
			return items;
		});
		assertTrue(types.toString(), types.contains("TCP/IP") && types.contains("Serial"));
		assertTrue(onEdt(comm::getHwInterfaceSelection) instanceof Serial);

		// protocol version 6 against a V5-only target: connect fails and stays disconnected
		run(() -> comm.pnlProtocol.cmbVersion.setSelectedItem(6));
		selectTcpIp(comm, "127.0.0.1", board.getPort());
		click(button(comm.getContentPane(), "Connect to target"));
		waitForLog(comm, "Connect failed", 10000);
		assertFalse(comm.isConnected());

		// version 5: connects, device info in the log
		run(() -> comm.pnlProtocol.cmbVersion.setSelectedItem(5));
		connect(comm, board);
		String log = log(comm);
		assertTrue(log, log.contains("*** DEVICE INFO ***"));
		assertTrue(log, log.contains("Bootloader version: 6"));
		assertTrue(comm.protocol.getHwInterface() instanceof TCPIP);
		assertEquals(5, comm.protocol.getVersion());
		assertFalse("interface locked while connected", onEdt(() -> find(comm.getContentPane(), JComboBox.class,
				c -> c.getParent() instanceof InterfacePanel).isEnabled()));

		click(button(comm.getContentPane(), "Disconnect from target"));
		waitForLog(comm, "Disconnect OK", 10000);
		idle();
		assertFalse(comm.isConnected());
	}
}
