package at.lcm.x2c.gui.scope.triggerconfig;

import at.lcm.x2c.scope.Scope;
import at.lcm.x2c.scope.TriggerConfig;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JComboBox;

/**
 ** This class implements an item listener for the trigger edge combo
 ** box of the oscilloscope.
 **
 */
public class TrgEdgeListener implements ItemListener {

    private Scope scope;

    protected TrgEdgeListener(Scope scope) {
        this.scope = scope;
    }

    public void itemStateChanged(ItemEvent ev) {
        // Only the SELECTED event writes; the combo box's selected item comes from its model, and
        // the edge type read there is written into the trigger config.
        if (ev.getStateChange() == ItemEvent.SELECTED) {
            scope.getTriggerConfig()
                    .setEdgeType((TriggerConfig.EdgeType) ((JComboBox) ev.getSource()).getSelectedItem());
        }
    }

}
