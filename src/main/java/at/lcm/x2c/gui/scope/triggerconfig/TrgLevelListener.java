/*
 * Commits the trigger level text field on Enter or focus loss by calling updateLevel on the panel.
 * Malformed numbers show an error dialog.
 */
package at.lcm.x2c.gui.scope.triggerconfig;

import java.awt.AWTEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JOptionPane;

/**
 ** This class implements an action and focus listener for the trigger level
 ** text field of the oscilloscope.
 **
 */
class TrgLevelListener implements ActionListener, FocusListener {

    private TrgConfigPane gui;

    TrgLevelListener(TrgConfigPane gui) {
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
            gui.updateLevel();
        } catch (NumberFormatException nfex) {
            // Only NumberFormatException is handled here; other exceptions from updateLevel are
            // not caught by this listener.
            JOptionPane.showMessageDialog(gui, "Invalid trigger level value", "ERROR", JOptionPane.ERROR_MESSAGE);
        }

    }

}
