/*
 * Combo box model for the trigger mode that keeps no list or selection of its own. Its elements
 * are the TriggerMode enum values in declaration order, and the selection goes straight to and
 * from the scope's trigger config.
 */
package at.lcm.x2c.gui.scope.triggerconfig;

import at.lcm.x2c.scope.Scope;
import at.lcm.x2c.scope.TriggerConfig;

import javax.swing.DefaultComboBoxModel;

/**
 ** This class implements the combo box model for the trigger mode.
 **
 */
public class TrgModeModel extends DefaultComboBoxModel {

    private static final long serialVersionUID = 1L;

    private Scope scope;

    TrgModeModel(Scope scope) {
        this.scope = scope;
    }

    @Override
    public int getSize() {
        return TriggerConfig.TriggerMode.values().length;
    }

    @Override
    public Object getElementAt(int index) {
        return TriggerConfig.TriggerMode.values()[index];
    }

    @Override
    public Object getSelectedItem() {
        return scope.getTriggerConfig().getMode();
    }

    @Override
    public void setSelectedItem(Object item) {
        // An item that is not a TriggerMode throws ClassCastException.
        scope.getTriggerConfig().setMode((TriggerConfig.TriggerMode) item);
    }
}
