/*
 * Commits the trigger delay text field on Enter or focus loss by calling updateDelay on the panel.
 * Errors are shown in a modal dialog: malformed numbers get a fixed message, and any other
 * exception shows its own message.
 */
package at.lcm.x2c.gui.scope.triggerconfig;

import java.awt.AWTEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JOptionPane;

/**
 ** This class implements an action and focus listener for the delay text field
 ** of the oscilloscope.
 **
 */
class TrgDelayListener implements ActionListener, FocusListener {

    private TrgConfigPane gui;

    TrgDelayListener(TrgConfigPane gui) {
        this.gui = gui;
    }

    public void actionPerformed(ActionEvent e) {
        doWork(e);
    }

    public void focusGained(FocusEvent e) {
    }

    public void focusLost(FocusEvent e) {
        doWork(e);
    }

    private void doWork(AWTEvent e) {
        try {
            gui.updateDelay();
        } catch (NumberFormatException nfex) {
            // NumberFormatException is caught first because the general Exception catch below
            // would otherwise take it.
            JOptionPane.showMessageDialog(gui, "Invalid trigger delay value", "ERROR", JOptionPane.ERROR_MESSAGE);
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(gui, ex.getMessage(), "ERROR", JOptionPane.ERROR_MESSAGE);
        }

    }

}
