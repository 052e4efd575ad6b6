/*
 * Holds a CAN frame's identifier and its data bytes as unsigned values 0..255 in shorts.
 * getSignedData turns them back into Java's signed bytes, and the extended-id flag is set apart
 * from construction.
 */
package at.lcm.communication.hardware;

/**
 * One CAN frame: identifier and up to 8 data bytes.
 */
public class CanMessage {

	private int id;
	private short[] data;
	private boolean isExtendedId;

	public CanMessage(int id, byte[] data) {
		this.id = id;
		this.data = new short[data.length];
		for (int i = 0; i < data.length; i++) {
			// The mask keeps byte -1 as 255 instead of sign-extending it to -1.
			this.data[i] = (short) (data[i] & 0xFF);
		}
	}

	public CanMessage(int id, short[] data) {
		this.id = id;
		this.data = data.clone();
	}

	public int getId() {
		return id;
	}

	public byte[] getSignedData() {
		byte[] bytes = new byte[data.length];
		for (int i = 0; i < data.length; i++) {
			// The cast reverses the masking: 255 comes back as byte -1.
			bytes[i] = (byte) data[i];
		}
		return bytes;
	}

	public void setExtendedId(boolean isExtendedId) {
		this.isExtendedId = isExtendedId;
	}

	public boolean isExtendedId() {
		return isExtendedId;
	}
}
