/*
 * Builds a modal dialog around the editor's X2cBlock. The mask parameter widgets, the CoT box and
 * the static id controls write to that block as the user acts. Choosing another implementation
 * converts the parameters and rebuilds the implementation parameter panel. setStatusText is the
 * shared feedback path: it shows the error of the last change and refreshes every implementation
 * parameter widget. runGUI blocks until the dialog is disposed.
 */
package at.lcm.x2c.parameterEditor;

import at.lcm.x2c.core.EvaluationException;
import at.lcm.x2c.core.StaticParamIdExpr;
import at.lcm.x2c.core.X2cBlock;
import at.lcm.x2c.core.X2cBlockParameterSimple;
import at.lcm.x2c.core.structure.ControlBlock;
import at.lcm.x2c.core.structure.MaskComboBox;
import at.lcm.x2c.core.structure.MaskDataType;
import at.lcm.x2c.core.structure.MaskDouble;
import at.lcm.x2c.core.structure.MaskParameter;

import java.awt.Frame;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

import net.miginfocom.swing.MigLayout;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Modal block parameter dialog of an X2cParameterEditor: implementation, one widget per mask
 * parameter, CoT and static parameter id, and the resulting implementation parameters. "OK" makes
 * the editor's result valid, "Cancel" or closing the window does not.
 */
public class X2cParameterEditorGUI {
	private static final Logger logger = LogManager.getLogger(X2cParameterEditorGUI.class);

	private final X2cParameterEditor editor;
	private final X2cBlock x2cBlock;
	private JDialog dialog;
	private final JLabel lblStatus = new JLabel(" ");
	private final JPanel pnlControllerParameters = new JPanel(new MigLayout("fillx, insets 0, wrap 1", "[grow,fill]"));
	/**
	 * Holds the same widgets as pnlControllerParameters so setStatusText can refresh them; both
	 * are rebuilt together.
	 */
	private final List<X2cParameterWidgetControllerParam> controllerWidgets = new ArrayList<>();

	private X2cParameterEditorGUI(X2cParameterEditor editor) {
		this.editor = editor;
		this.x2cBlock = editor.x2cBlock;
	}

	public static X2cParameterEditorGUI getNewInstance(X2cParameterEditor editor) {
		return new X2cParameterEditorGUI(editor);
	}

	/** Shows the dialog and returns when the user has closed it. */
	public void runGUI() throws Exception {
		logger.entry();
		// Has no owner frame and is modal, so the final setVisible blocks until OK, Cancel or the
		// window close disposes the dialog. Closing the window does not call setIsResultValid.
		dialog = new JDialog((Frame) null, x2cBlock.identifyBlock(), true);
		dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		JPanel root = new JPanel(new MigLayout("fillx, wrap 1", "[grow,fill]"));
		dialog.setContentPane(root);

		root.add(new JLabel(x2cBlock.getLabel() + "  (" + x2cBlock.getBlockLibType() + ")"));
		if (x2cBlock.getComponentPrompt() != null && !x2cBlock.getComponentPrompt().isEmpty()) {
			root.add(new JLabel(x2cBlock.getComponentPrompt()));
		}
		root.add(new JLabel("Communicator: " + (editor.isCommunicatorOnline() ? "online" : "offline")
				+ (editor.isTargetOnline() ? ", target online" : "")));

		// implementation
		final JComboBox<String> cmbImplementation = new JComboBox<>(x2cBlock.getExistingImplementationNames());
		// The index is set before the listener is added, so building the dialog does not fire a
		// change of implementation.
		cmbImplementation.setSelectedIndex(x2cBlock.getUsedImplementationIndex());
		cmbImplementation.addActionListener(e -> {
			try {
				// The order matters: pick the implementation, convert the parameters for it, then
				// rebuild the panel. If either of the first two steps throws, the panel is left as
				// it was and the message goes to the status line.
				x2cBlock.setUsedImplementation((String) cmbImplementation.getSelectedItem());
				x2cBlock.convertParameters();
				buildControllerParameters();
				setStatusText("");
			} catch (Exception ex) {
				logger.catching(ex);
				setStatusText(" :: " + ex.getLocalizedMessage());
			}
		});
		cmbImplementation.setToolTipText(x2cBlock.getDescription());
		root.add(new JLabel("Implementation"), "split 2, grow 0");
		root.add(cmbImplementation);

		// mask parameters
		for (String name : x2cBlock.getMask().getMaskParameterNames()) {
			MaskParameter mp = x2cBlock.getMask().getMaskParameter(name);
			// Hidden mask parameters get no widget, and their block parameters are left untouched.
			if (!mp.isVisible()) {
				continue;
			}
			X2cBlockParameterSimple bp = x2cBlock.getBlockParameter(name);
			// The data type is set before the widget is created from this parameter.
			bp.setMaskParameterDataType(mp.getMaskDataType());
			// the widget edits the block's own parameter, which getXcosExprs() writes back
			x2cBlock.setBlockParameter(bp);
			MaskDataType mdt = mp.getMaskDataType();
			// the double widget edits one value; a matrix is shown read-only
			if (mdt instanceof MaskDouble && ((MaskDouble) mdt).getData().isScalar()) {
				root.add(new X2cParameterWidgetBlockParam_Double(editor, mp, bp));
			} else if (mdt instanceof MaskComboBox) {
				root.add(new X2cParameterWidgetBlockParam_Choice(editor, mp, bp));
			} else {
				root.add(new X2cParameterWidgetBlockParam_Dummy(editor, mp, bp));
			}
		}

		// CoT and static parameter id
		if (x2cBlock.getBlock() instanceof ControlBlock) {
			// Shown only for ControlBlock blocks; each click is written to the block at once.
			final JCheckBox chkCoT = new JCheckBox("Calculation on Target (CoT)", x2cBlock.isCoT());
			chkCoT.addActionListener(e -> x2cBlock.setCoT(chkCoT.isSelected()));
			root.add(chkCoT);
		}
		StaticParamIdExpr sid = x2cBlock.getStaticParamId();
		final JCheckBox chkStaticId = new JCheckBox("Static parameter ID", sid != null);
		// The field shows the id's expression if it has one, otherwise its numeric value, and
		// stays empty when the block has no id.
		final JTextField txtStaticId = new JTextField(sid == null ? "" : (sid.hasExpression() ? sid.getExpression() : String.valueOf(sid.getValue())));
		txtStaticId.setEnabled(sid != null);
		// Shared by the checkbox, Enter in the field and OK. The trimmed text is stored even when
		// its evaluation fails; the failure only appears in the status line.
		Runnable updateStaticId = () -> {
			txtStaticId.setEnabled(chkStaticId.isSelected());
			if (chkStaticId.isSelected()) {
				x2cBlock.setStaticParamId(new StaticParamIdExpr(txtStaticId.getText().trim()));
			} else {
				x2cBlock.clearStaticParamId();
			}
			try {
				x2cBlock.evalStaticParamId();
				setStatusText("");
			} catch (EvaluationException ex) {
				setStatusText(" :: static parameter ID: " + ex.getMessage());
			}
		};
		chkStaticId.addActionListener(e -> updateStaticId.run());
		// A text field fires its action on Enter only, so text typed without Enter is applied when
		// OK is pressed.
		txtStaticId.addActionListener(e -> updateStaticId.run());
		root.add(chkStaticId, "split 2, grow 0");
		root.add(txtStaticId);

		// implementation parameters
		root.add(new JLabel("Implementation parameters"), "gaptop 8");
		root.add(pnlControllerParameters);
		buildControllerParameters();

		JButton btnOk = new JButton("OK");
		btnOk.addActionListener(e -> {
			// Re-applies the field text and evaluates it again. On failure, OK returns early and
			// the dialog stays open with updateStaticId's message. An unchecked id is not
			// evaluated here.
			if (chkStaticId.isSelected()) {
				updateStaticId.run();
				try {
					x2cBlock.evalStaticParamId();
				} catch (EvaluationException ex) {
					return;
				}
			}
			editor.setIsResultValid(true);
			dialog.dispose();
		});
		JButton btnCancel = new JButton("Cancel");
		btnCancel.addActionListener(e -> {
			editor.setIsResultValid(false);
			dialog.dispose();
		});
		root.add(lblStatus);
		root.add(btnOk, "split 2, tag ok, grow 0");
		root.add(btnCancel, "tag cancel, grow 0");
		dialog.getRootPane().setDefaultButton(btnOk);

		// Packed, centred on the screen, then shown; setVisible does not return until the modal
		// dialog is disposed.
		dialog.pack();
		dialog.setLocationRelativeTo(null);
		dialog.setVisible(true);
		logger.exit();
	}

	private void buildControllerParameters() throws Exception {
		// Clears the panel and the list together so they stay aligned.
		pnlControllerParameters.removeAll();
		controllerWidgets.clear();
		for (String name : x2cBlock.getUsedControllerParameterNames()) {
			// Every implementation parameter gets a Dummy widget.
			X2cParameterWidgetControllerParam w = new X2cParameterWidgetControllerParam_Dummy(x2cBlock.getUsedControllerParameter(name));
			controllerWidgets.add(w);
			pnlControllerParameters.add(w);
		}
		pnlControllerParameters.revalidate();
		// Before the dialog is shown, the pack in runGUI sizes it, so packing here is only needed
		// after a change of implementation.
		if (dialog != null && dialog.isVisible()) {
			dialog.pack();
		}
	}

	/** Shows the problems of the last change (empty = none) and refreshes the implementation parameters. */
	public void setStatusText(String text) {
		// An empty text is replaced by a single space, the label's initial text.
		lblStatus.setText(text == null || text.isEmpty() ? " " : text);
		for (X2cParameterWidgetControllerParam w : controllerWidgets) {
			w.updateGUI();
		}
	}
}
