package at.lcm.x2c.gui.communicator;

/**
 * Protocol families the Communicator offers; the name equals Protocol.getType().
 */
public enum ProtocolType {

	LNET("LNet");

	private final String name;

	private ProtocolType(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return name;
	}
}
