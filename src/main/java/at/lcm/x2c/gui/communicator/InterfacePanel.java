/*
 * Panel for choosing and configuring the hardware interface. A combo box lists the available
 * interface kinds, and below it sits one config panel per kind, with only the matching one
 * visible. init tests each driver by creating a default interface object and lists the kind only
 * if that succeeds; USB-FTDI and PCAN are tried only on Windows, and TCP/IP is always added.
 * update(HwInterface) shows and fills the matching panel, and getHwInterface asks the selected
 * kind's panel to build the interface.
 */
package at.lcm.x2c.gui.communicator;

import at.lcm.communication.hardware.HwInterface;
import at.lcm.communication.hardware.PCAN;
import at.lcm.communication.hardware.Serial;
import at.lcm.communication.hardware.TCPIP;
import at.lcm.communication.hardware.USB;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

class InterfacePanel extends JPanel {

	private static final long serialVersionUID = 1L;

	protected final static Logger logger = LogManager.getLogger();
	
	/**
	 * The combo box items are these strings, and the listener and getHwInterface compare against
	 * them, so the two must match exactly.
	 */
	private static final String SERIAL_NAME = "Serial";
	private static final String TCPIP_NAME = "TCP/IP";
	private static final String PCAN_NAME = "PCAN";
	private static final String USB_FTDI_NAME = "USB-FTDI";
	
	private JComboBox cmbType;
	private TcpIpConfigPanel pnlTcpIp;
	private SerialConfigPanel pnlSerial;
	private PcanConfigPanel pnlPcan;
	private UsbFtdiConfigPanel pnlUsbFtdi;
	
	private Serial defaultSerial;
	private USB defaultUSB;
	private PCAN defaultPCAN;
	private TCPIP defaultTcpIp;

	private Communicator gui;
	
	InterfacePanel(Communicator gui) {
		
		super();
		this.gui = gui;
		// With hidemode 3, hidden config panels take up no space, so only the visible one affects
		// the layout.
		setLayout(new MigLayout("hidemode 3, wrap 1", "[grow]"));
		
		init();
	}
		
	private void init() {
		
		cmbType = new JComboBox();
		cmbType.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				
				// Choosing a kind fills its panel from that kind's default object, not from the
				// protocol's current interface.
				String selectedItem = ((JComboBox) e.getSource()).getSelectedItem().toString();
				
				if(selectedItem.equals(SERIAL_NAME)) {

					update(defaultSerial);
				}
				else if(selectedItem.equals(USB_FTDI_NAME)) {

					update(defaultUSB);
				}
				else if(selectedItem.equals(PCAN_NAME)) {
					
					update(defaultPCAN);
				}
				else if(selectedItem.equals(TCPIP_NAME)) {

					update(defaultTcpIp);
				}
			}
		});
		add(cmbType, "wrap, growx");

		Vector<String> valType = new Vector<>();
		
		// The name is lowercased so that a value like "Windows 10" matches startsWith("windows").
		String osName = System.getProperty("os.name").toLowerCase();
		
		// Creating the default object also tests the driver. If it throws, the kind is left out of
		// the combo box, a line is logged, and its panel field stays null.
		try {

			defaultSerial = new Serial();
			pnlSerial = new SerialConfigPanel();
			valType.add(SERIAL_NAME);
			add(pnlSerial, "grow");
		} catch (Exception e) {
			gui.addLogLine("*** Serial interface not available: Driver error");
		}
		
		if(osName.startsWith("windows")) {

			try {
				
				defaultUSB = new USB();
				pnlUsbFtdi = new UsbFtdiConfigPanel();
				valType.add(USB_FTDI_NAME);
				add(pnlUsbFtdi, "grow");
			} catch (Exception e) {
				gui.addLogLine("*** USB-FTDI interface not available: Driver error");
			}
			
			try {
				
				defaultPCAN = new PCAN();
				pnlPcan = new PcanConfigPanel();
				valType.add(PCAN_NAME);
				add(pnlPcan, "grow");
			} catch (Exception ex) {
				gui.addLogLine("*** PCAN interface not available: Driver error");
			}
		}
		
		
		// TCP/IP defaults to localhost port 12666. It is created outside any try block, so an
		// exception here leaves the constructor.
		defaultTcpIp = new TCPIP("localhost", 12666);
		pnlTcpIp = new TcpIpConfigPanel();
		valType.addElement(TCPIP_NAME);
		add(pnlTcpIp, "grow");
		
		cmbType.setModel(new DefaultComboBoxModel(valType));
		
		if(valType.size() > 0) {
			cmbType.setSelectedIndex(0);
		}
	}
	
	void update() {

		// Shows the interface the protocol currently holds.
		update(gui.protocol.getHwInterface());
	}
	
	private void update(HwInterface hwInterface) {
		
		// This flag is true while disconnected, and it is passed on as the enable flag for the
		// combo box and the panels.
		final boolean isConnected = !gui.isConnected();
		
		// Everything is hidden first; then the combo box and the one matching panel are shown
		// again. A null or unmatched interface leaves only the combo box visible.
		for(Component curComp : getComponents()) {
			
			curComp.setVisible(false);
		}
		
		cmbType.setVisible(true);
		cmbType.setEnabled(isConnected);
		
		if(hwInterface instanceof Serial) {
			
			pnlSerial.setVisible(true);
			cmbType.setSelectedItem("Serial");
			
			pnlSerial.update((Serial) hwInterface, isConnected);
		}
		else if(hwInterface instanceof USB) {

			cmbType.setSelectedItem(USB_FTDI_NAME);
			
			pnlUsbFtdi.setVisible(true);
			pnlUsbFtdi.update((USB) hwInterface, isConnected);
		}
		else if(hwInterface instanceof PCAN) {
			
			pnlPcan.setVisible(true);
			cmbType.setSelectedItem("PCAN");
			
			pnlPcan.update((PCAN) hwInterface, isConnected);
		}
		else if(hwInterface instanceof TCPIP) {
			
			pnlTcpIp.setVisible(true);
			cmbType.setSelectedItem("TCP/IP");
			
			pnlTcpIp.update((TCPIP) hwInterface, isConnected);
		}
	}
	
	/**
	 * Returns null when the selected text matches none of the four names.
	 */
	HwInterface getHwInterface() {
		
		HwInterface hwInterface;
		
		String type = cmbType.getSelectedItem().toString();
		
		if(type.equals(SERIAL_NAME)) {
			
			hwInterface = pnlSerial.getHwInterface();
		}
		else if(type.equals(USB_FTDI_NAME)) {
			
			hwInterface = pnlUsbFtdi.getHwInterface();
		}
		else if(type.equals(PCAN_NAME)) {
			
			hwInterface = pnlPcan.getHwInterface();
		}
		else if(type.equals(TCPIP_NAME)) {
			
			hwInterface = pnlTcpIp.getHwInterface();
		}
		else {
			hwInterface = null;
		}
		
		return hwInterface;
	}
}
