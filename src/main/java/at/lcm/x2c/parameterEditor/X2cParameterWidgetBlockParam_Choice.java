/*
 * Editor widget for a mask parameter of type MaskComboBox. It shows a prompt label, a text field
 * for an expression and a combo box of the choices. In force mode the combo box is enabled and its
 * selected item is stored as the block parameter's value; otherwise the text field is enabled and
 * its expression is evaluated. Double-clicking the field leaves force mode and double-clicking the
 * combo enters it, while Enter in the field or a combo selection reruns updateParameter. That
 * method writes the expression and forced value into the block parameter and evaluates it, copies
 * the result into the mask parameter and combo, notifies the remote side when online, and reports
 * errors in the editor's status line.
 */
package at.lcm.x2c.parameterEditor;

import at.lcm.bu21.general.dtypes.TData;
import at.lcm.bu21.general.dtypes.TString;
import at.lcm.x2c.core.X2cBlockParameterSimple;
import at.lcm.x2c.core.environment.ExpressionEvaluationResult;
import at.lcm.x2c.core.environment.X2cEnvironment;
import at.lcm.x2c.core.structure.Block;
import at.lcm.x2c.core.structure.MaskComboBox;
import at.lcm.x2c.core.structure.MaskDataType;
import at.lcm.x2c.core.structure.MaskParameter;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

public class X2cParameterWidgetBlockParam_Choice extends X2cParameterWidgetBlockParam {

    private static final long serialVersionUID = 1L;

    /**
     * True when the block parameter holds a non-empty value; decides which widget is enabled and
     * whether the combo selection is written as the value.
     */
    private boolean forceIsEnabled;
    private MaskComboBox maskParameterData;
    /**
     * Item names copied in mask order; they become the combo box model.
     */
    private final List<String> choiceItems = new ArrayList<>();

    private JTextField wgParameterExpression;

    private JComboBox wgParameterValue;
    private ComboBoxModel wgParameterValue_model;

    public X2cParameterWidgetBlockParam_Choice(X2cParameterEditor x2cParameterEditor, MaskParameter maskParameter, X2cBlockParameterSimple blockParameter) throws Exception {
        super(x2cParameterEditor, maskParameter, blockParameter);

        logger.entry();


        MaskDataType mdt = this.maskParameter.getMaskDataType();
        // Checked before the cast, so a wrong mask type fails with a message naming the actual
        // class instead of a ClassCastException.
        if (!(mdt instanceof MaskComboBox)) {
            Exception e = new Exception("Wrong MaskDataType, expected MaskComboBox but got " + mdt.getClass().getName());
            logger.throwing(e);
            throw e;
        }
        maskParameterData = (MaskComboBox)mdt;

        for (String item : maskParameterData.getItemNames()) {
            choiceItems.add(item);
        }

        setLayout(new MigLayout("fill"));

        String prompt = this.maskParameter.getPrompt();
        String txt;
        // A null or empty prompt falls back to the parameter name as the label text.
        if (prompt == null || prompt.isEmpty()) {
            txt = this.maskParameter.getName();
        } else {
            txt = prompt;
        }
        JLabel lblPrompt = new JLabel(txt);
        String mpDesc = maskParameter.getDescription();
        if (!mpDesc.isEmpty()) {
           lblPrompt.setToolTipText(mpDesc);
        }
        add(lblPrompt, "growx, wrap");

        wgParameterExpression = new JTextField();
        wgParameterExpression.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent event) {
                logger.debug(LISTENER_MARKER, event);
                if (event.getClickCount() == 2) {
                    logger.debug("parameterExpression double clicked, removing force");
                    updateForceStatus(false);
                }
            }
        });
        wgParameterExpression.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                logger.debug(LISTENER_MARKER, e);
                updateParameter();
            }
        });
        wgParameterExpression.setText(this.blockParameter.getExpression());
        add(wgParameterExpression, "split 2, growx");


        // A non-empty stored value means the parameter is forced and is preselected as is.
        // Otherwise the expression is evaluated against the combo type to find the item to
        // preselect, and a failed evaluation leaves val null so nothing is preselected.
        String val = blockParameter.getValue();
        if (val != null && !val.isEmpty()) {
            forceIsEnabled = true;
        } else {
            forceIsEnabled = false;
            X2cEnvironment x2cEnvironment = X2cEnvironment.getInstance();
            ExpressionEvaluationResult res = x2cEnvironment.evaluateExpression(blockParameter.getExpression(), maskParameterData);
            if (res.isSuccessful()) {
                val = res.getValue().toString();
            } else {
                val = null;
            }
        }

        wgParameterValue_model = new DefaultComboBoxModel<>(choiceItems.toArray());
        wgParameterValue = new JComboBox(wgParameterValue_model);

        wgParameterValue.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2) {
                    logger.debug("parameterValue double clicked, setting force");
                    updateForceStatus(true);
                }
            }
        });
        wgParameterValue.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                logger.debug(LISTENER_MARKER, e);
                updateParameter();
            }
        });
        add(wgParameterValue, "alignx right");

        if (val != null) {
            wgParameterValue_model.setSelectedItem(val);
            logger.debug("setSelectedItem: {}", val);
            logger.debug("getSelectedItem: {}", wgParameterValue_model.getSelectedItem());
        }


        // the DataType choice is not editable here, it is taken from the implementation
        if (this.maskParameter.getName().equals("DataType")) {
            // disable
            logger.debug("disable fields, use implementation");
            wgParameterValue.setEnabled(false);
            wgParameterExpression.setEnabled(false);
        } else {
            // enable widgets according to blockParameter
            wgParameterValue.setEnabled(forceIsEnabled);
            // The text field is enabled exactly when the combo box is not, so only one input
            // drives the parameter.
            wgParameterExpression.setEnabled(!forceIsEnabled);
        }


        logger.exit();
    }

    /**
     * Rereads force mode from the stored value, e.g. after the parameter was changed elsewhere,
     * and then reapplies it, which also reruns updateParameter.
     */
    public void updateForceStatus() {
        String val = blockParameter.getValue();
        if (val != null && !val.isEmpty()) {
            forceIsEnabled = true;
        } else {
            forceIsEnabled = false;
        }
        updateForceStatus(forceIsEnabled);
    }

    /**
     * If the whole panel is disabled, both inputs stay disabled, but the force flag is still
     * recorded and the parameter is still updated.
     */
    private void updateForceStatus(boolean force) {
        forceIsEnabled = force;
        if (this.isEnabled()) {
            // enable widgets according to forceParam
            wgParameterValue.setEnabled(forceIsEnabled);
            wgParameterExpression.setEnabled(!forceIsEnabled);
        } else {
            wgParameterValue.setEnabled(false);
            wgParameterExpression.setEnabled(false);
        }

        updateParameter();
    }

    private String getExpression() {
        return wgParameterExpression.getText();
    }

    private void updateParameter() {
        logger.entry();

        StringBuilder statusText = new StringBuilder();

        String expr = getExpression();
        // The expression is stored even in force mode, so leaving force mode later evaluates the
        // text currently in the field.
        blockParameter.setExpression(expr);

        if (forceIsEnabled) {
            // update forced value
            String v = (String)wgParameterValue_model.getSelectedItem();
            blockParameter.setValue(v);
        } else {
            // Clearing the value to null drops any forced choice, so eval falls back to the
            // expression.
            blockParameter.setValue(null);
        }

        // always evaluate the parameter
        blockParameter.eval();
        String evalResultStr = blockParameter.getEvaluationResultStr();

        String evalParameterValue;
        // The evaluated value is read as a TString; a null value becomes an empty string, which is
        // still pushed to the mask parameter and the combo.
        TData tmp = blockParameter.getParameterValue();
        if (tmp != null) {
            TString tmp2 = (TString)tmp;
            evalParameterValue = tmp2.getString();
        } else {
            evalParameterValue = "";
        }

        // Status text accumulates every problem, each prefixed with " :: ": the evaluation error
        // here, then mask or remote update failures below.
        if (!blockParameter.isValid()) {
            statusText.append(" :: ");
            statusText.append(blockParameter.getEvaluationErrorMessage());
        }

        wgParameterExpression.setToolTipText("value = " + evalResultStr);

        // Each later step has its own try, so a failure in one still lets the following steps run
        // and the status be shown.
        try {
            maskParameter.setValue(evalParameterValue);
            wgParameterValue_model.setSelectedItem(evalParameterValue);
        } catch (Exception e) {
            logger.catching(e);
            statusText.append(" :: ");
            statusText.append(e.getLocalizedMessage());
        }

        try {
            if (x2cParameterEditor.isCommunicatorOnline()) {

                Block block = maskParameter.getDedicatedBlock();

                // The remote side is told the block name, its system path, the mask name, the
                // parameter name and the evaluated value, and only while the communicator is
                // online.
                x2cParameterEditor.x2cManager.notifyLocalChange2Remote_BlockMaskParameter(block.getName(), block.getSystem().asSystemNames(true), block.getMaskName(), maskParameter.getName(), evalParameterValue);
            }
        } catch (Exception e) {
            logger.catching(e);
            statusText.append(" :: ");
            statusText.append(e.getLocalizedMessage());
        }

        try {
            // gui is null until runGUI creates it, so status text produced before then is dropped.
            if (x2cParameterEditor.gui != null) {
                x2cParameterEditor.gui.setStatusText(statusText.toString());
            }
        } catch (Exception e) {
            logger.catching(e);
        }

        logger.exit(evalParameterValue);
    }

}
