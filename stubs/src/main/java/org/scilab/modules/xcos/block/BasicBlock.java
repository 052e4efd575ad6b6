// Stand-in for the Scilab host's Xcos block (org.scilab.modules.xcos.block.BasicBlock, 5.x API) on jgraphx's mxCell:
// interface function name, exprs, real/integer/object parameters and the diagram it lies in. Ports are its children.
package org.scilab.modules.xcos.block;

import org.scilab.modules.types.ScilabDouble;
import org.scilab.modules.types.ScilabString;
import org.scilab.modules.types.ScilabType;
import org.scilab.modules.xcos.graph.XcosDiagram;

import com.mxgraph.model.mxCell;
import com.mxgraph.model.mxGeometry;

public class BasicBlock extends mxCell {

	private static final long serialVersionUID = 1L;

	private String interfaceFunctionName;
	private ScilabType exprs = new ScilabDouble(new double[0][0]);
	private ScilabType realParameters = new ScilabDouble(new double[0][0]);
	private ScilabType integerParameters = new ScilabDouble(new double[0][0]);
	private ScilabType objectsParameters = new ScilabDouble(new double[0][0]);
	private String blockType = "c";
	private boolean dependsOnT;
	private boolean dependsOnU;
	private transient XcosDiagram parentDiagram;

	public BasicBlock(String interfaceFunctionName) {
		super(null, new mxGeometry(0, 0, 40, 40), interfaceFunctionName);
		setVertex(true);
		this.interfaceFunctionName = interfaceFunctionName;
	}

	public String getInterfaceFunctionName() {
		return interfaceFunctionName;
	}

	public ScilabType getExprs() {
		return exprs;
	}

	public void setExprs(ScilabType exprs) {
		this.exprs = exprs;
	}

	/** The exprs as a flat array (column order); empty for non-string exprs. */
	@Deprecated
	public Object[] getExprsFormat() {
		if (!(exprs instanceof ScilabString)) {
			return new Object[0];
		}
		String[][] d = ((ScilabString) exprs).getData();
		int w = d.length == 0 ? 0 : d[0].length;
		Object[] r = new Object[d.length * w];
		for (int j = 0; j < w; j++) {
			for (int i = 0; i < d.length; i++) {
				r[j * d.length + i] = d[i][j];
			}
		}
		return r;
	}

	public ScilabType getRealParameters() {
		return realParameters;
	}

	public void setRealParameters(ScilabType realParameters) {
		this.realParameters = realParameters;
	}

	public ScilabType getIntegerParameters() {
		return integerParameters;
	}

	public void setIntegerParameters(ScilabType integerParameters) {
		this.integerParameters = integerParameters;
	}

	public ScilabType getObjectsParameters() {
		return objectsParameters;
	}

	public String getBlockType() {
		return blockType;
	}

	public boolean isDependsOnT() {
		return dependsOnT;
	}

	public boolean isDependsOnU() {
		return dependsOnU;
	}

	public XcosDiagram getParentDiagram() {
		return parentDiagram;
	}

	public void setParentDiagram(XcosDiagram parentDiagram) {
		this.parentDiagram = parentDiagram;
	}

	@Override
	public String toString() {
		return interfaceFunctionName + "#" + getId();
	}
}
