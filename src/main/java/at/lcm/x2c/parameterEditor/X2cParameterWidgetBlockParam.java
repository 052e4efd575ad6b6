/*
 * Base Swing panel for a widget that edits one block parameter. It holds the mask parameter
 * definition, the simple block parameter and the owning editor, so subclasses can read the mask,
 * write the block parameter and reach the editor's manager and GUI. The constructor only stores
 * these references; layout and listeners are left to subclasses.
 */
package at.lcm.x2c.parameterEditor;

import at.lcm.x2c.core.X2cBlockParameterSimple;
import at.lcm.x2c.core.structure.MaskParameter;

import javax.swing.JPanel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.Marker;
import org.apache.logging.log4j.MarkerManager;

public class X2cParameterWidgetBlockParam extends JPanel {

    private static final long serialVersionUID = 1L;
    protected static final Logger logger = LogManager.getLogger(X2cParameterWidgetBlockParam.class);
    /**
     * Tags debug output from widget event listeners so it can be filtered separately.
     */
    protected static final Marker LISTENER_MARKER = MarkerManager.getMarker("LISTENER");

    protected MaskParameter maskParameter;
    protected X2cBlockParameterSimple blockParameter;

    protected X2cParameterEditor x2cParameterEditor;

    public X2cParameterWidgetBlockParam(X2cParameterEditor x2cParameterEditor, MaskParameter maskParameter, X2cBlockParameterSimple blockParameter) {
        logger.entry(maskParameter);
        this.x2cParameterEditor = x2cParameterEditor;
        this.maskParameter = maskParameter;
        this.blockParameter = blockParameter;
        logger.exit();
    }
}
