// Stand-in for the PEAK PCAN-Basic Java API (peak.can.basic, not served): CAN frames travel over a loopback TCP
// connection to the stand-in target board (at.lcm.x2c.target.TargetBoard, option -canPort).
package peak.can.basic;

public enum TPCANType {
	PCAN_TYPE_NONE
}
