// Stand-in for the Scilab host's org.scilab.modules.xcos.io.scicos.DiagramElement (5.x API): converts between an Xcos
// diagram and its scicos form, the mlist that scicos keeps e.g. in the real parameters of CLOCK_c or freq_div. The
// stand-in form keeps the fields the callers read: diagram = mlist(["diagram","objs"], list(blocks)),
// block = mlist(["Block","model","gui"], model, gui), model = mlist(["model","rpar","ipar"], rpar, ipar).
package org.scilab.modules.xcos.io.scicos;

import org.scilab.modules.types.ScilabList;
import org.scilab.modules.types.ScilabMList;
import org.scilab.modules.types.ScilabString;
import org.scilab.modules.types.ScilabType;
import org.scilab.modules.xcos.block.BasicBlock;
import org.scilab.modules.xcos.graph.XcosDiagram;

public class DiagramElement {

	public DiagramElement() {
	}

	/** The blocks of a scicos diagram mlist, added to into (a new diagram if null). */
	public XcosDiagram decode(ScilabType element, XcosDiagram into) throws ScicosFormatException {
		if (!(element instanceof ScilabMList) || !(((ScilabMList) element).get("objs") instanceof ScilabList)) {
			throw new ScicosFormatException("not a scicos diagram: " + element);
		}
		XcosDiagram diagram = into == null ? new XcosDiagram() : into;
		for (ScilabType obj : (ScilabList) ((ScilabMList) element).get("objs")) {
			if (!(obj instanceof ScilabMList) || !(((ScilabMList) obj).get("gui") instanceof ScilabString)) {
				continue; // links and texts carry no block
			}
			ScilabMList blk = (ScilabMList) obj;
			if (!(blk.get("model") instanceof ScilabMList)) {
				throw new ScicosFormatException("block without model: " + blk);
			}
			ScilabMList model = (ScilabMList) blk.get("model");
			BasicBlock b = new BasicBlock(((ScilabString) blk.get("gui")).getData()[0][0]);
			b.setRealParameters(model.get("rpar"));
			b.setIntegerParameters(model.get("ipar"));
			diagram.addCell(b);
		}
		return diagram;
	}

	/** The scicos diagram mlist of the blocks of from. */
	public ScilabType encode(XcosDiagram from, ScilabType element) {
		ScilabList objs = new ScilabList();
		for (Object cell : from.getChildCells(from.getDefaultParent())) {
			if (cell instanceof BasicBlock) {
				BasicBlock b = (BasicBlock) cell;
				ScilabMList model = new ScilabMList(new String[] { "model", "rpar", "ipar" });
				model.add(b.getRealParameters());
				model.add(b.getIntegerParameters());
				ScilabMList blk = new ScilabMList(new String[] { "Block", "model", "gui" });
				blk.add(model);
				blk.add(new ScilabString(b.getInterfaceFunctionName()));
				objs.add(blk);
			}
		}
		ScilabMList diagram = new ScilabMList(new String[] { "diagram", "objs" });
		diagram.add(objs);
		return diagram;
	}
}
