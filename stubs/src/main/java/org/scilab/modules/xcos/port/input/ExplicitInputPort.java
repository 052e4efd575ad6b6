// Stand-in for the Scilab host's org.scilab.modules.xcos.port.input.ExplicitInputPort (5.x API).
package org.scilab.modules.xcos.port.input;

public class ExplicitInputPort extends InputPort {

	private static final long serialVersionUID = 1L;

	public ExplicitInputPort(String name, int ordering) {
		super(name, ordering);
	}
}
