package at.lcm.x2c.gui.communicator;

import at.lcm.communication.hardware.HwInterface;
import at.lcm.x2c.communication.protocol.Protocol;

import java.io.StringReader;
import java.io.StringWriter;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import net.miginfocom.swing.MigLayout;

/**
 * Protocol type, version and node. The protocol stack is built from these values and the
 * selected hardware interface through the protocol's own XML reader, like a loaded configuration.
 */
class ProtocolPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	private final Communicator gui;

	final JComboBox<ProtocolType> cmbType = new JComboBox<>(ProtocolType.values());
	final JComboBox<Integer> cmbVersion = new JComboBox<>(new Integer[] {6, 5});
	final JSpinner spnNode = new JSpinner(new SpinnerNumberModel(1, 0, 255, 1));

	ProtocolPanel(Communicator gui) {
		super(new MigLayout("wrap 2", "[][grow,fill]"));
		this.gui = gui;
		add(new JLabel("Type:"));
		add(cmbType);
		add(new JLabel("Version:"));
		add(cmbVersion);
		add(new JLabel("Node:"));
		add(spnNode);

		// The Setup page shows the connected protocol and is locked while connected.
		gui.addConnectionListener(new Communicator.ConnectionListener() {

			@Override
			public void connected(Protocol protocol) {
				gui.updateCommunicationSettingsPage();
			}

			@Override
			public void disconnected(Protocol protocol) {
				gui.updateCommunicationSettingsPage();
			}
		});
	}

	/**
	 * Builds the protocol from the panel, sets it on the Communicator and opens it.
	 */
	void connect() throws Exception {
		Protocol protocol = createProtocol();
		gui.setProtocol(protocol, false);
		protocol.fopen();
	}

	/**
	 * Puts the panel values into the Communicator's protocol; the protocol of an open connection
	 * stays as it is.
	 */
	void updateCommunicatorProtocol() throws Exception {
		if (!gui.isConnected()) {
			gui.setProtocol(createProtocol(), false);
		}
	}

	/**
	 * Shows the Communicator's protocol; editable only while disconnected.
	 */
	void update() {
		Protocol protocol = gui.protocol;
		if (protocol != null) {
			for (ProtocolType type : ProtocolType.values()) {
				if (type.getName().equals(protocol.getType())) {
					cmbType.setSelectedItem(type);
				}
			}
			cmbVersion.setSelectedItem(protocol.getVersion());
			spnNode.setValue(protocol.getNode());
		}
		boolean editable = !gui.isConnected();
		cmbType.setEnabled(editable);
		cmbVersion.setEnabled(editable);
		spnNode.setEnabled(editable);
	}

	private Protocol createProtocol() throws Exception {
		HwInterface hw = gui.getHwInterfaceSelection();
		StringWriter xml = new StringWriter();
		XMLStreamWriter writer = XMLOutputFactory.newInstance().createXMLStreamWriter(xml);
		writer.writeStartDocument();
		writer.writeStartElement("Protocol");
		writer.writeAttribute("type", ((ProtocolType) cmbType.getSelectedItem()).getName());
		writer.writeAttribute("version", cmbVersion.getSelectedItem().toString());
		writer.writeAttribute("node", spnNode.getValue().toString());
		hw.obj2xml(writer);
		writer.writeEndElement();
		writer.writeEndDocument();
		writer.close();

		XMLStreamReader reader = XMLInputFactory.newInstance().createXMLStreamReader(
				new StringReader(xml.toString()));
		reader.next();
		Protocol protocol = Protocol.readXml(reader);
		reader.close();
		return protocol;
	}
}
