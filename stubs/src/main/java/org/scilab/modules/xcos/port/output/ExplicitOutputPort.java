// Stand-in for the Scilab host's org.scilab.modules.xcos.port.output.ExplicitOutputPort (5.x API).
package org.scilab.modules.xcos.port.output;

public class ExplicitOutputPort extends OutputPort {

	private static final long serialVersionUID = 1L;

	public ExplicitOutputPort(String name, int ordering) {
		super(name, ordering);
	}
}
