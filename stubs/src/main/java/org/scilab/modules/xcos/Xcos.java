// Stand-in for the Scilab host's Xcos editor (org.scilab.modules.xcos.Xcos): the list of diagrams open in the editor.
package org.scilab.modules.xcos;

import java.util.ArrayList;
import java.util.List;

import org.scilab.modules.xcos.graph.XcosDiagram;

public final class Xcos {

	private static final Xcos instance = new Xcos();

	private final List<XcosDiagram> diagrams = new ArrayList<>();

	private Xcos() {
	}

	public static Xcos getInstance() {
		return instance;
	}

	/** The diagrams open in the editor, in the order they were opened. */
	public synchronized List<XcosDiagram> openedDiagrams() {
		return new ArrayList<>(diagrams);
	}

	/** Opens a diagram in the editor (the host's "xcos(diagram)"). */
	public synchronized void open(XcosDiagram diagram) {
		if (!diagrams.contains(diagram)) {
			diagrams.add(diagram);
		}
	}

	/** Closes a diagram in the editor. */
	public synchronized void close(XcosDiagram diagram) {
		diagrams.remove(diagram);
	}
}
