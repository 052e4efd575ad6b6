// Stand-in for the Scilab host's org.scilab.modules.xcos.block.io.ContextUpdate (5.x API): the in/out blocks inside a
// superblock. Their value is the number of the superblock port they stand for; IOBlocks pairs each kind with that port kind.
package org.scilab.modules.xcos.block.io;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.scilab.modules.xcos.block.BasicBlock;
import org.scilab.modules.xcos.block.SuperBlock;
import org.scilab.modules.xcos.port.BasicPort;
import org.scilab.modules.xcos.port.command.CommandPort;
import org.scilab.modules.xcos.port.control.ControlPort;
import org.scilab.modules.xcos.port.input.ExplicitInputPort;
import org.scilab.modules.xcos.port.output.ExplicitOutputPort;

import com.mxgraph.model.mxICell;

public abstract class ContextUpdate extends BasicBlock {

	private static final long serialVersionUID = 1L;

	protected ContextUpdate(String interfaceFunctionName, int portNumber) {
		super(interfaceFunctionName);
		setValue(Integer.valueOf(portNumber));
	}

	public enum IOBlocks {
		EventInBlock(EventInBlock.class, ControlPort.class),
		EventOutBlock(EventOutBlock.class, CommandPort.class),
		ExplicitInBlock(ExplicitInBlock.class, ExplicitInputPort.class),
		ExplicitOutBlock(ExplicitOutBlock.class, ExplicitOutputPort.class);

		private final Class<? extends ContextUpdate> blockClass;
		private final Class<? extends BasicPort> portClass;

		IOBlocks(Class<? extends ContextUpdate> blockClass, Class<? extends BasicPort> portClass) {
			this.blockClass = blockClass;
			this.portClass = portClass;
		}

		/** The in/out blocks of the superblock's inner diagram, by kind. */
		public static Map<IOBlocks, List<BasicBlock>> getAllBlocks(SuperBlock parent) {
			Map<IOBlocks, List<BasicBlock>> r = new EnumMap<>(IOBlocks.class);
			for (IOBlocks k : values()) {
				r.put(k, new ArrayList<BasicBlock>());
			}
			for (Object cell : parent.getChild().getChildCells(parent.getChild().getDefaultParent())) {
				for (IOBlocks k : values()) {
					if (k.blockClass.isInstance(cell)) {
						r.get(k).add((BasicBlock) cell);
					}
				}
			}
			return r;
		}

		/** The superblock's own ports, by the kind of in/out block that stands for them, in child order. */
		public static Map<IOBlocks, List<mxICell>> getAllPorts(SuperBlock parent) {
			Map<IOBlocks, List<mxICell>> r = new EnumMap<>(IOBlocks.class);
			for (IOBlocks k : values()) {
				r.put(k, new ArrayList<mxICell>());
			}
			for (int i = 0; i < parent.getChildCount(); i++) {
				for (IOBlocks k : values()) {
					if (k.portClass.isInstance(parent.getChildAt(i))) {
						r.get(k).add(parent.getChildAt(i));
					}
				}
			}
			return r;
		}
	}
}
