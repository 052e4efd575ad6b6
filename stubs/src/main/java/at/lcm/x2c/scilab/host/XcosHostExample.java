// Stand-in for the Scilab/Xcos host's part (the Scilab macros and block interface functions that call the X2C Java side):
// opens a diagram in the stand-in Xcos and calls X2cManager / X2cParameterEditor_Xcos as Scilab would.
// Usage: XcosHostExample [-r <service name extension>] [-i]
//   -r  extension of the Communicator manager's RMI service name (as RmiCommunicatorManager -r); without a running
//       manager the example starts one in this JVM
//   -i  interactive: the block dialog waits for the user (default: the example fills it in and presses OK)
package at.lcm.x2c.scilab.host;

import at.lcm.x2c.core.X2cBlock;
import at.lcm.x2c.core.structure.ControlBlock;
import at.lcm.x2c.core.structure.Model;
import at.lcm.x2c.gui.communicator.Communicator;
import at.lcm.x2c.gui.communicator.RmiCommunicatorManager;
import at.lcm.x2c.parameterEditor.X2cParameterEditor_Xcos;
import at.lcm.x2c.scilab.xcos.x2cManager.X2cManager;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.rmi.registry.LocateRegistry;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.scilab.modules.javasci.Scilab;
import org.scilab.modules.types.ScilabDouble;
import org.scilab.modules.types.ScilabString;
import org.scilab.modules.xcos.Xcos;
import org.scilab.modules.xcos.block.BasicBlock;
import org.scilab.modules.xcos.block.SplitBlock;
import org.scilab.modules.xcos.block.SuperBlock;
import org.scilab.modules.xcos.block.io.EventInBlock;
import org.scilab.modules.xcos.block.io.ExplicitInBlock;
import org.scilab.modules.xcos.block.io.ExplicitOutBlock;
import org.scilab.modules.xcos.graph.XcosDiagram;
import org.scilab.modules.xcos.io.scicos.DiagramElement;
import org.scilab.modules.xcos.link.commandcontrol.CommandControlLink;
import org.scilab.modules.xcos.link.explicit.ExplicitLink;
import org.scilab.modules.xcos.port.BasicPort;
import org.scilab.modules.xcos.port.command.CommandPort;
import org.scilab.modules.xcos.port.control.ControlPort;
import org.scilab.modules.xcos.port.input.ExplicitInputPort;
import org.scilab.modules.xcos.port.output.ExplicitOutputPort;

import com.mxgraph.model.mxICell;

/**
 * Drives X2cManager and X2cParameterEditor_Xcos through a fixed sequence of calls, printing each
 * result with say under the tag of the step it exercises. buildDiagram and x2cBlock first build
 * the demo diagram: each X2C block gets its exprs and port names from the parameter editor, with
 * exprs row 3 holding the label that find later matches and row 6 the optional data type. The
 * steps build on each other: the scratch diagram is closed before setCurrentDiagram succeeds, and
 * the Communicator is connected before its model is read or edited. answerDialog must be started
 * before runGUI blocks, because its daemon thread polls every 100 ms for a showing dialog and then
 * fills it on the Swing event thread. When the manager runs in this JVM, the M14 step edits the
 * Communicator's model directly and waits 500 ms; otherwise it waits 30 s for a hand edit.
 */
public class XcosHostExample {

	public static final double TS = 0.001;
	public static final int DIVIDER = 4;

	private static void say(String job, Object what) {
		System.out.println("[" + job + "] " + what);
	}

	public static void main(String[] args) throws Exception {
		List<String> a = Arrays.asList(args);
		String ext = a.contains("-r") ? a.get(a.indexOf("-r") + 1) : null;
		boolean interactive = a.contains("-i");
		if (System.getenv("SCI") == null) {
			System.err.println("SCI is not set: run the example as Scilab does, with SCI set (e.g. SCI=. java ...)");
			System.exit(2);
		}

		// Scilab context of the diagram
		new Scilab(true).exec("Kp = 0.75; Tr = 0.05");

		X2cManager m = X2cManager.getInstance();
		say("M1", m);
		m.setSERVICENAME_extension(ext);
		say("M12", "service name extension: " + m.getSERVICENAME_extension());

		// harmless mistakes the code checks: no diagram, two diagrams
		try {
			m.setCurrentDiagram();
		} catch (Exception e) {
			say("M2", "no diagram open: " + e.getMessage());
		}
		m.updateModel();
		say("M3", "updateModel without diagram: only logged");

		XcosDiagram d = buildDiagram("HostDemo");
		XcosDiagram scratch = new XcosDiagram();
		Xcos.getInstance().open(d);
		Xcos.getInstance().open(scratch);
		try {
			m.setCurrentDiagram();
		} catch (Exception e) {
			say("M2", "two diagrams open: " + e.getMessage());
		}
		Xcos.getInstance().close(scratch);
		m.setCurrentDiagram();
		say("M2", "selected: " + d.getTitle());

		// Communicator
		boolean inProcess = false;
		try {
			LocateRegistry.getRegistry("127.0.0.1", 1099).lookup(ext == null ? "X2C_COMMUNICATOR" : "X2C_COMMUNICATOR__" + ext);
		} catch (Exception e) {
			say("M8", "no Communicator manager running: starting one in this JVM");
			RmiCommunicatorManager.main(ext == null ? new String[0] : new String[] { "-r", ext });
			inProcess = true;
		}
		say("M8/M9", "communicatorConnect: " + m.communicatorConnect());
		say("M11", "isCommunicatorConnected: " + m.isCommunicatorConnected());
		say("M12", "communicator: " + m.getCommunicator());

		// M3: model made from the diagram (also sent by communicatorConnect)
		m.updateModel();
		Model remote = m.getCommunicator().getModel().getModel();
		say("M3", "Communicator's model " + remote.getName() + ": ts=" + remote.getSampleTime()
				+ ", blocks " + Arrays.toString(remote.getAllBlocks()));
		ControlBlock lim = remote.getControlBlock(Collections.singletonList("Ctrl"), "Lim");
		say("M3", "Ctrl/Lim ts_fact=" + lim.getMask().getMaskParameter("ts_fact").getValue() + " changeable="
				+ lim.getMask().getMaskParameter("ts_fact").isChangeable() + ", In fed by "
				+ Arrays.toString(lim.getPreviousBlocks()));

		BasicBlock gain = find(d, "Gain");
		String[][] gainExprs = ((ScilabString) gain.getExprs()).getData();
		String modelId = gainExprs[5][0];
		say("M11", "isCommunicatorConnected(" + modelId + "): " + m.isCommunicatorConnected(modelId));

		// M5/M6/M7
		X2cBlock b = m.getBlock(gainExprs, gain.getId(), TS);
		say("M5", b.identifyBlock() + " partOfModel=" + b.isPartOfModel() + " Gain=" + b.getMask().getMaskParameter("Gain").getValue());
		say("M6", m.getBlock("Gain", "Gain", gain.getId(), "other model", TS).isPartOfModel());
		say("M7", m.getBlockWithDummyModel("Gain", 0).getBlock().getModel().getSampleTime());

		// block dialog ("set" of the Gain block): P2, P4, P5
		X2cParameterEditor_Xcos ed = new X2cParameterEditor_Xcos(gainExprs, gain.getId(), TS);
		say("P8", "online=" + ed.isCommunicatorOnline() + " partOfModel=" + ed.isBlockPartOfModel());
		if (!interactive) {
			answerDialog("Kp");
		}
		boolean ok = ed.runGUI();
		say("P4", "runGUI=" + ok + " isResultValid=" + ed.isResultValid());
		if (ok) {
			gain.setExprs(new ScilabString(ed.getXcosExprs()));
			say("P5", Arrays.deepToString(ed.getXcosExprs()));
		}
		say("P4", "Communicator's Gain after the dialog: " + remoteGain(m));

		// M13: local edit to the Communicator
		m.notifyLocalChange2Remote_BlockMaskParameter("Gain", Collections.<String>emptyList(), "Gain", "Gain", "1.5");
		say("M13", "Communicator's Gain: " + remoteGain(m));
		m.notifyLocalChange2Remote_BlockMaskParameter("Gain", "Gain", "Gain", "-0.5");
		say("M13", "(deprecated form) Communicator's Gain: " + remoteGain(m));

		// M14: edit in the Communicator to the local model
		if (inProcess) {
			for (Frame f : Frame.getFrames()) {
				if (f instanceof Communicator && ((Communicator) f).getModel() != null) {
					// what the Communicator's parameter table does with an edited value
					((Communicator) f).getModel().getControlBlock(Collections.<String>emptyList(), "Gain")
							.getMask().getMaskParameter("Gain").setValue("0.25");
				}
			}
			Thread.sleep(500);
		} else {
			say("M14", "change Gain in the Communicator's parameter table within 30 s");
			Thread.sleep(30000);
		}
		say("M14", "local model's Gain: "
				+ m.getBlock("Gain", "Gain", gain.getId(), modelId, TS).getMask().getMaskParameter("Gain").getValue());

		// P1, P3, P6, P7, P8
		X2cParameterEditor_Xcos lib = new X2cParameterEditor_Xcos("RateLimiter", TS);
		say("P1", lib.identifyBlock() + " partOfModel=" + lib.isBlockPartOfModel());
		X2cParameterEditor_Xcos p3 = new X2cParameterEditor_Xcos(
				m.getBlock(((ScilabString) gain.getExprs()).getData(), gain.getId(), TS));
		say("P3", p3.printBlockParameter().trim());
		say("P6", Arrays.toString(p3.getControlerParameter_IntegerParameter_names()) + "="
				+ Arrays.toString(p3.getControlerParameter_IntegerParameter_values()) + " "
				+ Arrays.toString(p3.getControlerParameter_DoubleParameter_names()) + "="
				+ Arrays.toString(p3.getControlerParameter_DoubleParameter_values()) + " "
				+ Arrays.toString(p3.getControlerParameter_DoubleArrayParameter_names()));
		say("P7", Arrays.deepToString(lib.getBlockInportNames()) + " " + lib.getBlockInportCount() + " "
				+ Arrays.deepToString(lib.getBlockInport_xcosDef()) + " " + Arrays.deepToString(lib.getBlockOutportNames())
				+ " " + lib.getBlockOutportCount() + " " + Arrays.deepToString(lib.getBlockOutport_xcosDef()));
		say("P8", p3.getUsedImplementationName() + " Gain=" + p3.getParameterValue("Gain") + " online="
				+ p3.isCommunicatorOnline());
		try {
			say("P8", p3.getVisualization());
		} catch (Exception e) {
			say("P8", "visualization: " + e.getMessage());
		}

		// M4, M10
		m.resetModel();
		say("M4", "after resetModel: connected=" + m.isCommunicatorConnected() + ", connected(" + modelId + ")="
				+ m.isCommunicatorConnected(modelId));
		m.communicatorDisconnect();
		say("M10", "after communicatorDisconnect: connected=" + m.isCommunicatorConnected());
		System.exit(0);
	}

	private static String remoteGain(X2cManager m) throws Exception {
		return m.getCommunicator().getModel().getModel().getControlBlock(Collections.<String>emptyList(), "Gain")
				.getMask().getMaskParameter("Gain").getValue();
	}

	/**
	 * Like a user: types expr into the first parameter's expression field, double-clicks it (which drops a forced
	 * value and evaluates the expression) and presses OK in the next block dialog.
	 */
	private static void answerDialog(final String expr) {
		Thread t = new Thread(() -> {
			try {
				JDialog dlg = null;
				while (dlg == null) {
					Thread.sleep(100);
					for (Window w : Window.getWindows()) {
						if (w instanceof JDialog && w.isShowing()) {
							dlg = (JDialog) w;
						}
					}
				}
				final JDialog dialog = dlg;
				SwingUtilities.invokeAndWait(() -> {
					JTextField f = first(dialog.getContentPane(), JTextField.class, null);
					f.setText(expr);
					f.dispatchEvent(new MouseEvent(f, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 1, 1, 2, false));
					first(dialog.getContentPane(), JButton.class, "OK").doClick();
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		t.setDaemon(true);
		t.start();
	}

	@SuppressWarnings("unchecked")
	private static <T extends Component> T first(Container c, Class<T> type, String text) {
		for (Component x : c.getComponents()) {
			if (type.isInstance(x) && !(x instanceof JFormattedTextField)
					&& (text == null || text.equals(((JButton) x).getText()))) {
				return (T) x;
			}
			if (x instanceof Container) {
				T r = first((Container) x, type, text);
				if (r != null) {
					return r;
				}
			}
		}
		return null;
	}

	/** The X2C block of the diagram (top level) with the given label. */
	public static BasicBlock find(XcosDiagram d, String label) {
		for (Object c : d.getChildCells(d.getDefaultParent())) {
			if (c instanceof BasicBlock && ((BasicBlock) c).getExprs() instanceof ScilabString
					&& label.equals(((ScilabString) ((BasicBlock) c).getExprs()).getData()[3][0])) {
				return (BasicBlock) c;
			}
		}
		return null;
	}

	/**
	 * The demo diagram: In1 -> Gain -> split -> superblock Ctrl (RateLimiter Lim, In and Init from the
	 * split, Enable from inport En) -> Out1; CLOCK_c (1 ms) -> freq_div (4) -> Ctrl's event input.
	 */
	public static XcosDiagram buildDiagram(String title) throws Exception {
		XcosDiagram d = new XcosDiagram();
		d.setTitle(title);
		BasicBlock in1 = x2cBlock(d, "Inport", "In1", "int16");
		BasicBlock en = x2cBlock(d, "Inport", "En", "int8");
		BasicBlock gain = x2cBlock(d, "Gain", "Gain", null);
		BasicBlock out1 = x2cBlock(d, "Outport", "Out1", "int16");
		SplitBlock split = new SplitBlock("SPLIT_f");
		ports(split, new ExplicitInputPort("", 1), new ExplicitOutputPort("", 1), new ExplicitOutputPort("", 2));
		d.addCell(split);

		SuperBlock sb = new SuperBlock();
		ports(sb, new ExplicitInputPort("1", 1), new ExplicitInputPort("2", 2), new ExplicitInputPort("3", 3),
				new ExplicitOutputPort("1", 1), new ControlPort("1", 1));
		XcosDiagram inner = sb.getChild();
		BasicBlock lim = x2cBlock(inner, "RateLimiter", "Lim", null);
		BasicBlock[] ins = new BasicBlock[3];
		for (int i = 0; i < 3; i++) {
			ins[i] = new ExplicitInBlock(i + 1);
			ports(ins[i], new ExplicitOutputPort("", 1));
			inner.addCell(ins[i]);
			link(inner, port(ins[i], 0), port(lim, i));
		}
		ExplicitOutBlock outB = new ExplicitOutBlock(1);
		ports(outB, new ExplicitInputPort("", 1));
		inner.addCell(outB);
		link(inner, port(lim, 3), port(outB, 0));
		EventInBlock evIn = new EventInBlock(1);
		ports(evIn, new CommandPort("", 1));
		inner.addCell(evIn);
		link(inner, port(evIn, 0), port(lim, 4));
		d.addCell(sb);
		d.cellLabelChanged(d.getOrCreateCellIdentifier(sb), "Ctrl", false);

		BasicBlock clock = new BasicBlock("CLOCK_c");
		ports(clock, new CommandPort("", 1));
		clock.setRealParameters(scicos("EVTDLY_c", new ScilabDouble(new double[][] { { TS }, { 0 } }), null));
		d.addCell(clock);
		BasicBlock div = new BasicBlock("freq_div");
		ports(div, new ControlPort("", 1), new CommandPort("", 1));
		div.setRealParameters(scicos("Modulo_Count", null, new ScilabDouble(DIVIDER)));
		d.addCell(div);

		link(d, port(in1, 0), port(gain, 0));
		link(d, port(gain, 1), port(split, 0));
		link(d, port(split, 1), port(sb, 0));
		link(d, port(split, 2), port(sb, 1));
		link(d, port(en, 0), port(sb, 2));
		link(d, port(sb, 3), port(out1, 0));
		link(d, port(clock, 0), port(div, 0));
		link(d, port(div, 1), port(sb, 4));
		return d;
	}

	/** An X2C library block as the palette makes it: its first exprs and ports come from the block dialog facade (P1, P5, P7). */
	private static BasicBlock x2cBlock(XcosDiagram d, String component, String label, String dataType) throws Exception {
		X2cParameterEditor_Xcos def = new X2cParameterEditor_Xcos(component, TS);
		String[][] exprs = def.getXcosExprs();
		exprs[3][0] = label;
		if (dataType != null) {
			exprs[6][0] = dataType;
		}
		BasicBlock b = new BasicBlock("X2C_" + component);
		b.setExprs(new ScilabString(exprs));
		String[] in = def.getBlockInportNames()[0];
		String[] out = def.getBlockOutportNames()[0];
		for (int i = 0; i < in.length; i++) {
			b.insert(new ExplicitInputPort(in[i], i + 1));
		}
		for (int i = 0; i < out.length; i++) {
			b.insert(new ExplicitOutputPort(out[i], i + 1));
		}
		if (def.getX2cBlock().isTimeDependent()) {
			b.insert(new ControlPort("", 1));
		}
		d.addCell(b);
		return b;
	}

	private static void ports(BasicBlock b, BasicPort... ports) {
		for (BasicPort p : ports) {
			b.insert(p);
		}
	}

	private static BasicPort port(BasicBlock b, int child) {
		return (BasicPort) b.getChildAt(child);
	}

	private static void link(XcosDiagram d, mxICell from, mxICell to) {
		Object l = (from instanceof CommandPort) ? new CommandControlLink() : new ExplicitLink();
		d.addEdge(l, d.getDefaultParent(), from, to, null);
	}

	/** The scicos diagram (real parameters of CLOCK_c / freq_div) holding one block. */
	private static org.scilab.modules.types.ScilabType scicos(String gui, ScilabDouble rpar, ScilabDouble ipar) {
		XcosDiagram inner = new XcosDiagram();
		BasicBlock b = new BasicBlock(gui);
		if (rpar != null) {
			b.setRealParameters(rpar);
		}
		if (ipar != null) {
			b.setIntegerParameters(ipar);
		}
		inner.addCell(b);
		return new DiagramElement().encode(inner, null);
	}
}
