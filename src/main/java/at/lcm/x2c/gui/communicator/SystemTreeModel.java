package at.lcm.x2c.gui.communicator;

import at.lcm.x2c.core.structure.Block;
import at.lcm.x2c.core.structure.Model;
import at.lcm.x2c.core.structure.XSystem;

import java.util.ArrayList;
import java.util.List;

import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * Tree of a model: the model is the root, its inport, block and outport systems follow, and each
 * system lists its subsystems and then its blocks. A null model gives an empty tree.
 */
class SystemTreeModel implements TreeModel {

	private final Model model;

	SystemTreeModel(Model model) {
		this.model = model;
	}

	private List<Object> getChildren(Object parent) {
		List<Object> children = new ArrayList<>();
		if (parent instanceof Model) {
			Model m = (Model) parent;
			children.add(m.getInportRoot());
			children.add(m.getBlockRoot());
			children.add(m.getOutportRoot());
		} else if (parent instanceof XSystem) {
			XSystem system = (XSystem) parent;
			for (XSystem sub : system.getSystems()) {
				children.add(sub);
			}
			for (Block block : system.getBlocks(false)) {
				children.add(block);
			}
		}
		return children;
	}

	@Override
	public Object getRoot() {
		return model;
	}

	@Override
	public Object getChild(Object parent, int index) {
		return getChildren(parent).get(index);
	}

	@Override
	public int getChildCount(Object parent) {
		return getChildren(parent).size();
	}

	@Override
	public boolean isLeaf(Object node) {
		return node instanceof Block;
	}

	@Override
	public void valueForPathChanged(TreePath path, Object newValue) {
		// the tree is not edited
	}

	@Override
	public int getIndexOfChild(Object parent, Object child) {
		return getChildren(parent).indexOf(child);
	}

	@Override
	public void addTreeModelListener(TreeModelListener l) {
		// the tree does not change; a new model replaces it
	}

	@Override
	public void removeTreeModelListener(TreeModelListener l) {
		// the tree does not change; a new model replaces it
	}
}
