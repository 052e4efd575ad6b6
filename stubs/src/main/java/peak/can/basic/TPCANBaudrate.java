// Stand-in for the PEAK PCAN-Basic Java API (peak.can.basic, not served): CAN frames travel over a loopback TCP
// connection to the stand-in target board (at.lcm.x2c.target.TargetBoard, option -canPort).
package peak.can.basic;

public enum TPCANBaudrate {
	PCAN_BAUD_1M, PCAN_BAUD_500K, PCAN_BAUD_250K, PCAN_BAUD_125K, PCAN_BAUD_100K, PCAN_BAUD_50K
}
