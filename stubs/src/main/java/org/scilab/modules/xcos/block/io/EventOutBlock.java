// Stand-in for the Scilab host's org.scilab.modules.xcos.block.io.EventOutBlock (CLKOUTV_f inside a superblock); its value is the port number.
package org.scilab.modules.xcos.block.io;

public class EventOutBlock extends ContextUpdate {

	private static final long serialVersionUID = 1L;

	public EventOutBlock(int portNumber) {
		super("CLKOUTV_f", portNumber);
	}
}
