package at.lcm.x2c.userdata;

import at.lcm.x2c.communication.protocol.Protocol;

/** Interface for all objects which can be written to a target.
 */
public interface Writeable {
	
	/**
	 * Write given data to target
	 * @param prot Protocol object
	 * @param data User data string
	 * @throws Exception
	 */
	public void writeData(Protocol prot, String data) throws Exception;
}
