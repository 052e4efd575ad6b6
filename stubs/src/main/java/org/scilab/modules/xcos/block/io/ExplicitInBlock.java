// Stand-in for the Scilab host's org.scilab.modules.xcos.block.io.ExplicitInBlock (IN_f inside a superblock); its value is the port number.
package org.scilab.modules.xcos.block.io;

public class ExplicitInBlock extends ContextUpdate {

	private static final long serialVersionUID = 1L;

	public ExplicitInBlock(int portNumber) {
		super("IN_f", portNumber);
	}
}
