package at.lcm.x2c.gui.communicator;

import static at.lcm.x2c.gui.communicator.CommunicatorTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipFile;

import javax.swing.JDialog;

import org.junit.Rule;
import org.junit.Test;

/**
 * File menu: Save Settings writes the .ccf zip, Load Settings brings the Setup values back, and
 * the Settings dialog changes what is saved.
 */
public class CommunicatorSettingsTest {

	@Rule
	public CommunicatorTestSupport session = new CommunicatorTestSupport();

	private Communicator comm;

	private static String entry(File ccf, String name) throws Exception {
		try (ZipFile zip = new ZipFile(ccf)) {
			assertNotNull(name, zip.getEntry(name));
			return new String(zip.getInputStream(zip.getEntry(name)).readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	public void saveLoadAndSettingsDialog() throws Exception {
		comm = start();
		selectTcpIp(comm, "127.0.0.1", 23456);
		run(() -> {
			comm.pnlProtocol.cmbVersion.setSelectedItem(5);
			comm.pnlProtocol.spnNode.setValue(3);
		});

		// File > Settings: switch the scope off and set a pre-generation script
		clickLater(menuItem(comm, "Settings"));
		JDialog dlg = dialog("Settings");
		run(() -> {
			JSettings js = (JSettings) dlg;
			js.chkScope.setSelected(false);
			js.txtPreStep.setText("echo pre");
		});
		click(button(dlg, "OK"));

		// File > Save Settings; the extension is appended
		clickLater(menuItem(comm, "Save Settings"));
		choose(new File(session.getRoot(), "s1"));
		File ccf = new File(session.getRoot(), "s1.ccf");
		waitForLog(comm, "Settings saved", 5000);
		String protocolXml = entry(ccf, "Protocol.xml");
		assertTrue(protocolXml, protocolXml.contains("version=\"5\""));
		String commXml = entry(ccf, "Communicator.xml");
		assertTrue(commXml, commXml.contains("UseScope=\"false\""));
		assertTrue(commXml, commXml.contains("PreStep=\"echo pre\""));

		// change the Setup values, then File > Load Settings restores them
		selectTcpIp(comm, "localhost", 1111);
		run(() -> comm.pnlProtocol.cmbVersion.setSelectedItem(6));
		clickLater(menuItem(comm, "Load Settings"));
		choose(ccf);
		waitForLog(comm, "Settings loaded", 5000);
		idle();
		TcpIpConfigPanel tcp = find(comm.getContentPane(), TcpIpConfigPanel.class, p -> true);
		assertEquals("127.0.0.1", onEdt(() -> tcp.txtHost.getText()));
		assertEquals(23456, ((Number) onEdt(() -> tcp.spnPort.getValue())).intValue());
		assertEquals(5, onEdt(() -> comm.pnlProtocol.cmbVersion.getSelectedItem()));
		assertEquals(3, ((Number) onEdt(() -> comm.pnlProtocol.spnNode.getValue())).intValue());
	}
}
