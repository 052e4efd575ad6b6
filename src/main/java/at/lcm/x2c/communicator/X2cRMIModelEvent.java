/*
 * Base event for model notifications; it carries only its source object, which EventObject holds.
 */
package at.lcm.x2c.communicator;

import java.util.EventObject;

public class X2cRMIModelEvent extends EventObject
{

	private static final long serialVersionUID = 1L;

	public X2cRMIModelEvent(Object source) {
		super(source);
	}
	
}
