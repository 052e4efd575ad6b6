// Stand-in for the PEAK PCAN-Basic Java API (peak.can.basic, not served): CAN frames travel over a loopback TCP
// connection to the stand-in target board (at.lcm.x2c.target.TargetBoard, option -canPort).
package peak.can.basic;

public class TPCANMsg {

	private int id;
	private byte type;
	private byte length;
	private byte[] data = new byte[8];

	public TPCANMsg() {
	}

	public TPCANMsg(int id, byte type, byte length, byte[] data) {
		this.id = id;
		this.type = type;
		this.length = length;
		this.data = data.clone();
	}

	void set(int id, byte type, byte length, byte[] data) {
		this.id = id;
		this.type = type;
		this.length = length;
		this.data = data;
	}

	public int getID() {
		return id;
	}

	public byte getType() {
		return type;
	}

	public byte getLength() {
		return length;
	}

	public byte[] getData() {
		return data;
	}
}
