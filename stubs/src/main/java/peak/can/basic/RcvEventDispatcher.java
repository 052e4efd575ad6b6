// Stand-in for the PEAK PCAN-Basic Java API (peak.can.basic, not served): CAN frames travel over a loopback TCP
// connection to the stand-in target board (at.lcm.x2c.target.TargetBoard, option -canPort).
package peak.can.basic;

public class RcvEventDispatcher {

	private static IRcvEventProcessor listener;

	public static void setListener(IRcvEventProcessor listener) {
		RcvEventDispatcher.listener = listener;
	}

	static void dispatch(TPCANHandle channel) {
		IRcvEventProcessor current = listener;
		if (current != null) {
			current.processRcvEvent(channel);
		}
	}
}
