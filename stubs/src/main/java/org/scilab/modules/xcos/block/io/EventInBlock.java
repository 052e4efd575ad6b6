// Stand-in for the Scilab host's org.scilab.modules.xcos.block.io.EventInBlock (CLKINV_f inside a superblock); its value is the port number.
package org.scilab.modules.xcos.block.io;

public class EventInBlock extends ContextUpdate {

	private static final long serialVersionUID = 1L;

	public EventInBlock(int portNumber) {
		super("CLKINV_f", portNumber);
	}
}
