/*
 * Elements whose current value is read from the controller through a Protocol and returned as a
 * string.
 */
package at.lcm.x2c.userdata;

import at.lcm.x2c.communication.protocol.Protocol;

public abstract class Viewer extends Element implements Readable {
    @Override
    public abstract String readData(Protocol protocol) throws Exception;
}
