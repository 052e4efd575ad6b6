/*
 * Builds a grid with one row of editors per scope channel and keeps them in step with that
 * channel's config in the scope. Each editor writes straight into the ChannelConfig fetched by
 * index, then tells the registered listeners the channel id. Source changes from the embedded
 * JSourcePane are passed on the same way. updateGui goes the other way, copying stored values back
 * into the controls.
 */
package at.lcm.x2c.gui.scope.channelconfig;

import at.lcm.x2c.gui.scope.JSourcePane;
import at.lcm.x2c.scope.ChannelConfig;
import at.lcm.x2c.scope.Scope;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

/**
 * One row per scope channel: enable, source, gain, offset, colour and visibility. Every change is
 * written into the channel's config and reported to the listeners.
 */
public class ChannelConfigPane extends JPanel {

    private static final long serialVersionUID = 1L;

    /**
     * Called with the id of the channel that was changed.
     */
    public interface ChannelConfigListener {
        void configChanged(int chanId);
    }

    private final Scope scope;
    private final List<ChannelConfigListener> listeners = new ArrayList<ChannelConfigListener>();
    /**
     * Per-channel controls, each array indexed by channel id from 0 to channelCount - 1. addRow
     * fills slot id of every array.
     */
    private final JCheckBox[] chkEnable;
    private final JCheckBox[] chkVisible;
    private final JSourcePane[] srcPanes;
    private final JTextField[] txtGain;
    private final JTextField[] txtOffset;
    private final JButton[] btnColor;

    public ChannelConfigPane(Scope scope, int channelCount) {
        this.scope = scope;
        chkEnable = new JCheckBox[channelCount];
        chkVisible = new JCheckBox[channelCount];
        srcPanes = new JSourcePane[channelCount];
        txtGain = new JTextField[channelCount];
        txtOffset = new JTextField[channelCount];
        btnColor = new JButton[channelCount];

        // Seven columns match the seven header labels and the seven components each row adds, so
        // every channel starts a new line. Only the source column grows.
        setLayout(new MigLayout("wrap 7", "[][][grow][][][][]"));
        for (String title : new String[] { "Channel", "Enable", "Source", "Gain", "Offset", "Color", "Visible" }) {
            add(new JLabel(title));
        }
        for (int i = 0; i < channelCount; i++) {
            addRow(i);
        }
        // addRow leaves the controls empty, so they are filled here from the current configs.
        updateGui();
    }

    private void addRow(final int id) {
        chkEnable[id] = new JCheckBox();
        chkEnable[id].addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                scope.getChannelConfig(id).setEnable(chkEnable[id].isSelected());
                // The source pane is redrawn from the config once the enable flag has changed.
                srcPanes[id].updateGui();
                fireConfigChanged(id);
            }
        });

        srcPanes[id] = new JSourcePane(scope, id);
        srcPanes[id].addConfigChangedListener(new JSourcePane.ConfigChangedListener() {
            @Override
            public void changedChannelConfig(int channelId) {
                // Source edits are forwarded under the id the source pane reports.
                fireConfigChanged(channelId);
            }
        });

        txtGain[id] = numberField(id, true);
        txtOffset[id] = numberField(id, false);

        btnColor[id] = new JButton();
        btnColor[id].setPreferredSize(new Dimension(24, 16));
        btnColor[id].addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                ChannelConfig config = scope.getChannelConfig(id);
                // showDialog returns null on cancel; then nothing is changed and no event fires.
                Color color = JColorChooser.showDialog(ChannelConfigPane.this, "Channel color", config.getColor());
                if (color != null) {
                    config.setColor(color);
                    btnColor[id].setBackground(color);
                    fireConfigChanged(id);
                }
            }
        });

        chkVisible[id] = new JCheckBox();
        chkVisible[id].addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                scope.getChannelConfig(id).setVisible(chkVisible[id].isSelected());
                fireConfigChanged(id);
            }
        });

        // Components are added in header order, so a change here needs the same change to the
        // header labels.
        add(new JLabel(scope.getChannelConfig(id).getName()));
        add(chkEnable[id]);
        add(srcPanes[id], "growx");
        add(txtGain[id]);
        add(txtOffset[id]);
        add(btnColor[id]);
        add(chkVisible[id]);
    }

    /**
     * Gain or offset field; the value is taken on Enter and when the field loses focus.
     */
    private JTextField numberField(final int id, final boolean isGain) {
        final JTextField field = new JTextField(6);
        // Shared by the Enter and focus-lost handlers, so both paths parse, store and notify the
        // same way.
        final Runnable apply = new Runnable() {
            @Override
            public void run() {
                ChannelConfig config = scope.getChannelConfig(id);
                double old = isGain ? config.getGain() : config.getOffset();
                try {
                    double value = Double.parseDouble(field.getText().trim());
                    // An unchanged value fires nothing, so pressing Enter and then leaving the
                    // field notifies only once.
                    if (value == old) {
                        return;
                    }
                    if (isGain) {
                        config.setGain(value);
                    } else {
                        config.setOffset(value);
                    }
                    fireConfigChanged(id);
                } catch (NumberFormatException ex) {
                    // On bad input the field is reset to the stored value. For example, typing
                    // "abc" over a gain of 1.0 shows 1.0 again, and the config keeps 1.0.
                    JOptionPane.showMessageDialog(ChannelConfigPane.this,
                            "Invalid " + (isGain ? "gain" : "offset") + " value", "ERROR", JOptionPane.ERROR_MESSAGE);
                    field.setText(String.valueOf(old));
                }
            }
        };
        field.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                apply.run();
            }
        });
        field.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
                // Temporary focus loss, such as switching to another window, does not apply the
                // value. It is applied when focus moves on within the window.
                if (e.isTemporary()) {
                    return;
                }
                apply.run();
            }
        });
        return field;
    }

    /**
     * Listeners are called in the order they were added, once per change.
     */
    public void addUpdatePlotListener(ChannelConfigListener listener) {
        listeners.add(listener);
    }

    private void fireConfigChanged(int id) {
        for (ChannelConfigListener listener : listeners) {
            listener.configChanged(id);
        }
    }

    /**
     * Shows the channel configs of the scope again, e.g. after loading settings.
     */
    public void updateGui() {
        // setSelected and setText do not fire the action listeners, so reloading the view neither
        // writes back to the configs nor notifies listeners.
        for (int i = 0; i < srcPanes.length; i++) {
            ChannelConfig config = scope.getChannelConfig(i);
            chkEnable[i].setSelected(config.isEnabled());
            chkVisible[i].setSelected(config.isVisible());
            txtGain[i].setText(String.valueOf(config.getGain()));
            txtOffset[i].setText(String.valueOf(config.getOffset()));
            btnColor[i].setBackground(config.getColor());
            srcPanes[i].updateGui();
        }
    }
}
