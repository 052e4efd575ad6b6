/*
 * Contract for elements whose value is written to the controller as a string through a Protocol.
 */
package at.lcm.x2c.userdata;

import at.lcm.x2c.communication.protocol.Protocol;

interface Writeable {
    void writeData(Protocol protocol, String value) throws Exception;
}
