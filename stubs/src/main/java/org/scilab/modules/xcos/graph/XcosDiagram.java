// Stand-in for the Scilab host's Xcos diagram (org.scilab.modules.xcos.graph.XcosDiagram, 5.x API) on jgraphx's mxGraph:
// title, saved file, the blocks' label cells (identifiers), and blocks that know the diagram they were added to.
package org.scilab.modules.xcos.graph;

import java.io.File;
import java.rmi.server.UID;

import org.scilab.modules.xcos.block.BasicBlock;

import com.mxgraph.model.mxCell;
import com.mxgraph.model.mxGeometry;
import com.mxgraph.model.mxGraphModel;
import com.mxgraph.view.mxGraph;

public class XcosDiagram extends mxGraph {

	private static final String IDENTIFIER_STYLE = "TextBlock";

	private String title = "Untitled";
	private File savedFile;

	/** Cells get ids unique in the whole editor (also across superblock diagrams), as in Xcos. */
	public XcosDiagram() {
		super(new mxGraphModel() {
			@Override
			public String createId(Object cell) {
				return new UID().toString();
			}
		});
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public File getSavedFile() {
		return savedFile;
	}

	/** Blocks added to this diagram (with their ports) get it as their parent diagram. */
	@Override
	public void cellsAdded(Object[] cells, Object parent, Integer index, Object source, Object target,
			boolean absolute, boolean constrain) {
		super.cellsAdded(cells, parent, index, source, target, absolute, constrain);
		for (Object cell : cells) {
			if (cell instanceof BasicBlock) {
				((BasicBlock) cell).setParentDiagram(this);
			}
		}
	}

	/** The label cell of a block, null if it has none. */
	public mxCell getCellIdentifier(mxCell cell) {
		for (int i = 0; i < cell.getChildCount(); i++) {
			mxCell c = (mxCell) cell.getChildAt(i);
			if (IDENTIFIER_STYLE.equals(c.getStyle())) {
				return c;
			}
		}
		return null;
	}

	/** The label cell of a block, created (empty) if it has none. */
	public mxCell getOrCreateCellIdentifier(mxCell cell) {
		mxCell id = getCellIdentifier(cell);
		if (id == null) {
			id = new mxCell(null, new mxGeometry(0, 1, 0, 0), IDENTIFIER_STYLE);
			id.setVertex(true);
			id.setConnectable(false);
			getModel().add(cell, id, cell.getChildCount());
		}
		return id;
	}

	@Override
	public String toString() {
		return "XcosDiagram [" + title + "]";
	}
}
