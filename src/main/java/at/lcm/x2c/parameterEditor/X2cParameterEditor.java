/*
 * Wraps one X2cBlock for parameter editing. The block-taking constructor evaluates the block's
 * parameters, then its static parameter id, then converts the parameters; failures in the last two
 * steps are only logged. runGUI creates a GUI bound to this editor and runs it, and the GUI
 * reports back through setIsResultValid. runGUI then returns whatever flag was stored by the time
 * gui.runGUI returned. The online checks return false here, so only subclasses can report a live
 * connection.
 */
package at.lcm.x2c.parameterEditor;

import at.lcm.x2c.core.X2cBlock;
import at.lcm.x2c.core.structure.Block;
import at.lcm.x2c.core.structure.Mask;
import at.lcm.x2c.core.structure.MaskParameter;
import at.lcm.x2c.scilab.xcos.x2cManager.X2cManager;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class X2cParameterEditor {
    protected static final Logger logger = LogManager.getLogger(X2cParameterEditor.class);


    protected final X2cManager x2cManager = X2cManager.getInstance();

    /* package */ X2cBlock x2cBlock;

    /* package */ static boolean send2Target = true;
    /* package */ static boolean send2TargetOnChange = true;

    /**
     * Stays false until setIsResultValid is called, so runGUI returns false if the GUI never
     * reports a result.
     */
    private boolean isResultValid = false;

    /* package */ X2cParameterEditorGUI gui;


    /**
     * Leaves x2cBlock null and skips the evaluation steps, so a subclass using this constructor
     * must assign the block itself.
     */
    protected X2cParameterEditor() {

    }

    public X2cParameterEditor(X2cBlock block) {
        logger.entry(block);

        x2cBlock = block;
        x2cBlock.evaluateParameters();
        // evaluateParameters sits outside this try, so its exceptions reach the caller, while the
        // two steps inside are only logged.
        try {
            x2cBlock.evalStaticParamId();
            x2cBlock.convertParameters();
        } catch (Exception e) {
            logger.catching(e);
        }

        logger.exit();
    }

    public boolean runGUI() throws Exception {
        logger.entry();
        try {
            gui = X2cParameterEditorGUI.getNewInstance(this);
            gui.runGUI();
        } catch (Exception e) {
            logger.catching(e);
            throw e;
        }
        return logger.exit(isResultValid);
    }

    public X2cBlock getX2cBlock() {
        return x2cBlock;
    }

    /* package */ void setIsResultValid(boolean isValid) {
        isResultValid = isValid;
    }

    public boolean isResultValid() {
        return logger.exit(isResultValid);
    }

    public boolean isCommunicatorOnline() {
        // overwrite in subclass
        return false;
    }

    public boolean isTargetOnline() {
        // overwrite in subclass
        return false;
    }

    @Override
    public String toString() {
        return "X2cParameterEditor [x2cBlock=" + x2cBlock + ", isResultValid=" + isResultValid + "]";
    }

    public String identifyBlock() {
        return "X2cParameterEditor [x2cBlock=" + x2cBlock + ", isResultValid=" + isResultValid + "]";
    }

    /**
     * Builds one line per mask parameter. On an exception, the message is appended after the lines
     * already built, so the text can be partial.
     */
    public String printBlockParameter() {
        StringBuilder ret = new StringBuilder();
        try {
            Block block = x2cBlock.getBlock();
            Mask mask = block.getMask();

            for (String pn : mask.getMaskParameterNames()) {
                MaskParameter p = mask.getMaskParameter(pn);
                ret.append(p.toString());
                ret.append("\n");
            }
        } catch (Exception e) {
            logger.catching(e);
            ret.append(e.getMessage());
        }
        return ret.toString();
    }

}
