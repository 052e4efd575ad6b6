package at.lcm.x2c.userdata;

import at.lcm.x2c.communication.protocol.Protocol;

/**
 * An editor will always write new data to the target. Furthermore an
 * editor has a value field.
 */
public abstract class Editor extends Element implements Writeable {
	/**
	 * Write data to the target. Value will be set according to the passed string.
	 * @param prot Protocol to be used.
	 * @param data Data to be send as string.
	 * @throws Exception
	 */
	@Override
	public abstract void writeData(Protocol prot, String data) throws Exception;
}
