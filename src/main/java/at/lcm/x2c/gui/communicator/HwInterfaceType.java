/*
 * Enum that pairs each of the four hardware interface kinds with a display label and the simple
 * name of its hardware class.
 */
package at.lcm.x2c.gui.communicator;

import at.lcm.communication.hardware.PCAN;
import at.lcm.communication.hardware.Serial;
import at.lcm.communication.hardware.TCPIP;
import at.lcm.communication.hardware.USB;

public enum HwInterfaceType {

	SERIAL("Serial", Serial.class.getSimpleName()),
	USB_FTDI("USB-FTDI", USB.class.getSimpleName()),
	PCAN("PCAN", PCAN.class.getSimpleName()),
	TCPIP("TCP/IP", TCPIP.class.getSimpleName());
	
	/**
	 * This field is separate from Enum.name(). For USB_FTDI it holds "USB-FTDI", while name()
	 * returns "USB_FTDI".
	 */
	private String name;
	private String simpleClassName;
	
	private HwInterfaceType(String name, String simpleClassName) {
		
		this.name = name;
		this.simpleClassName = simpleClassName;
	}
	
	String getName() {
		return name;
	}

	String getSimpleClassName() {
		return simpleClassName;
	}
}
