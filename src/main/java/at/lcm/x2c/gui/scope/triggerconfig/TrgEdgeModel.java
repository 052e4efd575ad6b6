/*
 * Combo box model for the trigger edge that keeps no list or selection of its own. Its elements
 * are the EdgeType enum values in declaration order, and the selection is read from and written
 * straight to the scope's trigger config, so the combo always shows the config's edge type.
 */
package at.lcm.x2c.gui.scope.triggerconfig;

import at.lcm.x2c.scope.Scope;
import at.lcm.x2c.scope.TriggerConfig;

import javax.swing.DefaultComboBoxModel;

/**
 ** This class implements the combo box model for the trigger edge.
 ** 
 */
public class TrgEdgeModel extends DefaultComboBoxModel {

    private static final long serialVersionUID = 1L;

    private Scope scope;

    protected TrgEdgeModel(Scope scope) {
        this.scope = scope;
    }

    @Override
    public int getSize() {
        return TriggerConfig.EdgeType.values().length;
    }

    @Override
    public Object getElementAt(int index) {
        return TriggerConfig.EdgeType.values()[index];
    }

    @Override
    public Object getSelectedItem() {
        return scope.getTriggerConfig().getEdgeType();
    }

    @Override
    public void setSelectedItem(Object edge) {
        // An item that is not an EdgeType throws ClassCastException.
        scope.getTriggerConfig().setEdgeType((TriggerConfig.EdgeType) edge);
    }
}
