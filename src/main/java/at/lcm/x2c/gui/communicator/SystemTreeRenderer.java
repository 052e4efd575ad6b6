package at.lcm.x2c.gui.communicator;

import at.lcm.x2c.core.structure.Block;
import at.lcm.x2c.core.structure.IoBlock;
import at.lcm.x2c.core.structure.Model;
import at.lcm.x2c.core.structure.XSystem;

import java.awt.Component;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * Labels the model tree: model name, system description (root systems) or name, and for blocks
 * the mask name with the block type below it.
 */
class SystemTreeRenderer extends DefaultTreeCellRenderer {

	private static final long serialVersionUID = 1L;

	@Override
	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel,
			boolean expanded, boolean leaf, int row, boolean hasFocus) {
		super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);

		if (value instanceof Model) {
			setText(((Model) value).getName());
		} else if (value instanceof XSystem) {
			XSystem sys = (XSystem) value;
			setText(sys.getParent() == null ? sys.getDescription() : sys.getName());
		} else if (value instanceof IoBlock) {
			setText(((IoBlock) value).getMaskName());
		} else if (value instanceof Block) {
			Block block = (Block) value;
			setText("<html>" + block.getMaskName() + "<br><small>" + block.getName() + "</small></html>");
		}
		return this;
	}
}
