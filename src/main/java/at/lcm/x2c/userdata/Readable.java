package at.lcm.x2c.userdata;

import at.lcm.x2c.communication.protocol.Protocol;

/**
 * A readable element will always read data from the target.
 */
interface Readable {
	/**
	 * Read data from the target.
	 * @param prot Protocol to be used.
	 * @return The read data as String object.
	 * @throws Exception
	 */
	String readData(Protocol prot) throws Exception;
}
