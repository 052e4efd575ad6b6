// Stand-in for the Scilab host's org.scilab.modules.xcos.block.io.ExplicitOutBlock (OUT_f inside a superblock); its value is the port number.
package org.scilab.modules.xcos.block.io;

public class ExplicitOutBlock extends ContextUpdate {

	private static final long serialVersionUID = 1L;

	public ExplicitOutBlock(int portNumber) {
		super("OUT_f", portNumber);
	}
}
