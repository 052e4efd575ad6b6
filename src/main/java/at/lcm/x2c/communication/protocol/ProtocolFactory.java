package at.lcm.x2c.communication.protocol;

import at.lcm.communication.hardware.HwInterface;

/**
 * Factory for creating LNet communication stacks.
 */
public final class ProtocolFactory {

	/**
	 * Creates LNet communication stacks for specified <code>hwi</code> and <code>node</code> which utilizes the latest
	 * LNet protocol version.
	 * 
	 * @param hwi
	 *            The hardware interface for communication
	 * @param node
	 *            The node which shall be addressed
	 * @return A complete protocol stack for the specified <code>hwi</code> and <code>node</code>
	 */
	public static Protocol getLNet(HwInterface hwi, int node) {
		// Defaults to version 6. The three-argument overload always throws
		// UnsupportedOperationException, so this method always throws as well.
		return getLNet(hwi, node, 6);
	}

	/**
	 * Creates LNet communication stacks for specified <code>hwi</code>, <code>node</code> and LNet protocol version.
	 * 
	 * @param hwi
	 *            The hardware interface for communication
	 * @param node
	 *            The node which shall be addressed
	 * @param version
	 *            The LNet protocol version
	 * @return A complete protocol stack for the specified <code>hwi</code>, <code>node</code> and LNet version
	 * @throws UnsupportedOperationException
	 *             LNet is not supported in this edition
	 */
	public static Protocol getLNet(HwInterface hwi, int node, int version) {
		// Throws for every argument and never builds a stack.
		throw new UnsupportedOperationException("Feature not available in this edition");
	}

	/**
	 * Creates LNet communication stacks for default version (LNetv6).
	 * 
	 * @param hwi
	 *            The hardware interface for communication
	 * @param node
	 *            The node which shall be addressed
	 * @return A complete protocol stack for the specified <code>hwi</code> and <code>node</code>
	 */
	static Protocol get(HwInterface hwi, int node) {
		// Package-private default to version 6, routed to the three-argument get, which builds the stack.
		return get(hwi, node, 6);
	}

	/**
	 * Creates LNet communication stacks for specified LNet protocol version.
	 * 
	 * @param hwi
	 *            The hardware interface for communication
	 * @param node
	 *            The node which shall be addressed
	 * @param version
	 *            The LNet protocol version
	 * @return A complete protocol stack for the specified <code>hwi</code>, <code>node</code> and LNet version
	 * @throws IllegalArgumentException
	 *             Version is unsupported
	 */
	static Protocol get(HwInterface hwi, int node, int version) {
		Protocol protocol;
		// Only versions 5 and 6 are accepted. Any other value throws IllegalArgumentException
		// before an object is created.
		switch (version) {
		case 5:
			protocol = new LNetV5(hwi, node);
			break;
		case 6:
			protocol = new LNetV6(hwi, node);
			break;
		default:
			throw new IllegalArgumentException("Invalid LNet version");
		}
		return protocol;
	}

	/**
	 * Automatically determines the correct LNetV5 or LNetV6 with the newest version as a preference
	 * 
	 * @param hwi
	 *            The hardware interface for communication
	 * @param node
	 *            The node which shall be addressed
	 * @see connectLNet(HwInterface hwi, int node, boolean newestFirst)
	 * @throws UnsupportedOperationException
	 *             LNet is not supported in this edition
	 */
	public static Protocol connectLNet(HwInterface hwi, int node) throws Exception {
		// Throws for every argument; no connection attempt is made.
		throw new UnsupportedOperationException("Feature not available in this edition");
	}

	/**
	 * Automatically determines the correct LNetV6 or LNetV5 (only one protocol supported in one connection!).
	 * 
	 * @param hwi
	 *            The hardware interface for communication
	 * @param node
	 *            The node which shall be addressed
	 * @param newestFirst
	 *            true means try V6 first, false means try the legacy V5 first. In case of a failure the other
	 *            version is tried. In any case only one protocol is permitted on one connection!
	 * @return The protocol which was used successfully.
	 * @throws UnsupportedOperationException
	 *             LNet is not supported in this edition
	 */
	public static Protocol connectLNet(HwInterface hwi, int node, boolean newestFirst) throws Exception {
		// Throws whatever newestFirst is; the package-private connect holds the working logic.
		throw new UnsupportedOperationException("Feature not available in this edition");
	}

	/**
	 * Automatically determines the correct LNetV6 or LNetV5 (only one protocol supported in one connection!).
	 * 
	 * @param hwi
	 *            The hardware interface for communication
	 * @param node
	 *            The node which shall be addressed
	 * @param newestFirst
	 *            true means try V6 first, false means try the legacy V5 first. In case of a failure the other
	 *            version is tried. In any case only one protocol is permitted on one connection!
	 * @return The protocol which was used successfully.
	 * @throws Exception
	 *             Neither LNetV5 nor LNetV6 has been able to connect successfully.
	 */
	static Protocol connect(HwInterface hwi, int node, boolean newestFirst) throws Exception {
		// Both stacks are built before either is opened, but only the one whose fopen succeeds is
		// returned.
		final Protocol[] protocols = new Protocol[2];
		if (newestFirst) {
			protocols[0] = new LNetV6(hwi, node);
			protocols[1] = new LNetV5(hwi, node);
		} else {
			protocols[0] = new LNetV5(hwi, node);
			protocols[1] = new LNetV6(hwi, node);
		}

		// The preferred version gets a single attempt. Its exception is discarded, so if the
		// fallback also fails the caller sees only the fallback's error.
		try {
			// try preferred version
			protocols[0].fopen();
			return protocols[0];
		} catch (Exception e) {
			try {
				// try the other version
				protocols[1].fopen();
				return protocols[1];
			} catch (Exception ex) {
				// retry once on a service identifier error
				if (ex.getMessage() != null && ex.getMessage().contains("Service Identifier error")) {
					// Only the fallback version gets this second attempt. A failure here is not
					// caught and goes straight to the caller.
					protocols[1].fopen();
					return protocols[1];
				} else {
					throw ex;
				}
			}
		}

	}
}
