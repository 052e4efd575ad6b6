/*
 * Swing panel that edits the scope's trigger configuration: mode, source, edge, level, delay and
 * integer mode. Controls write into the scope's TriggerConfig through listeners and through combo
 * models that read and write the config directly. updateGui reads the config back to set values
 * and enabled states, and it runs again after mode changes and source config changes. The delay is
 * shown both as a percent text field and as a -100..100 slider. The two stay in sync through the
 * updatingDelaySlider flag, which stops programmatic slider moves from being written back to the
 * model. paintChildren draws a groove and a grid rectangle behind the slider before the children
 * paint.
 */
package at.lcm.x2c.gui.scope.triggerconfig;

import at.lcm.x2c.gui.scope.JSourcePane;
import at.lcm.x2c.scope.Scope;
import at.lcm.x2c.scope.TriggerConfig;
import at.lcm.x2c.utils.ControllerDataType;
import at.lcm.x2c.utils.QFormat;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.NumberFormatter;

import net.miginfocom.swing.MigLayout;

public class TrgConfigPane extends JPanel {

    private static final long serialVersionUID = 1L;

    /**
     * Fixed slider width; the rectangle height and grid constants below size the shape painted
     * behind the slider's right half.
     */
    private static final int DELAY_SLIDER_WIDTH = 200;
    private static final int DELAY_SLIDER_RECT_HEIGHT = 20;
    private static final Color RECT_FILL_COLOR = Color.LIGHT_GRAY;
    private static final Color RECT_FILL_COLOR_DISABLED = new Color(0xE8, 0xE8, 0xE8);
    private static final Color RECT_BORDER_COLOR = Color.BLACK;
    private static final Color RECT_BORDER_COLOR_DISABLED = new Color(0xD8, 0xD8, 0xD8);
    private static final Color RECT_GRID_COLOR = Color.WHITE;
    private static final int RECT_GRID_DIVISIONS_VERTICAL = 3;
    private static final int RECT_GRID_DIVISIONS_HORIZONTAL = 1;
    private static final float[] RECT_GRID_DASH_PATTERN = { 1, 2 };

    /**
     * Distance from the slider's {@code getX()} to the first tick mark, in pixels.
     */
    private static final int SLIDER_TRACK_INSET = 13;

    /**
     * Package-visible scope whose TriggerConfig every control reads and writes.
     */
    Scope mScope;

    private JComboBox cmbMode, cmbEdge;
    private JTextField txtLevel;
    private JFormattedTextField txtDelay;
    private JSlider sldDelay;
    private JLabel lblEdgeIcon;
    private JSourcePane srcPane;
    private JCheckBox chcNative;

    /** Set while the slider is updated programmatically so its listener can ignore the change. */
    private boolean updatingDelaySlider;

    public TrgConfigPane(Scope scope) {
        mScope = scope;
        // draw() must run first, because updateGui() uses the components it creates.
        draw();
        updateGui();
    }

    private void draw() {
        setLayout(new MigLayout("wrap 2"));

        // TrgModeModel stores no selection of its own, so the chosen mode lands in the config
        // before this listener refreshes the enabled states.
        cmbMode = new JComboBox(new TrgModeModel(mScope));
        cmbMode.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                updateGui();
            }
        });
        cmbMode.setToolTipText("<html>AUTO: No trigger<br>NORMAL: Trigger</html>");

        srcPane = new JSourcePane(mScope);
        srcPane.setBorder(BorderFactory.createTitledBorder("Source Config"));
        srcPane.addConfigChangedListener(new JSourcePane.ConfigChangedListener() {

            @Override
            public void changedChannelConfig(int channelIdx) {
                updateGui();
            }
        });

        cmbEdge = new JComboBox(new TrgEdgeModel(mScope));
        cmbEdge.setToolTipText("<html>RISING: Trigger on rising edge<br>" + "FALLING: Trigger on falling edge<br>"
                + "ANY: Trigger on either edge</html>");
        // Two listeners: the first writes the edge into the config, the second redraws the icon.
        // Both react only to SELECTED, so the DESELECTED event for the old item is ignored.
        cmbEdge.addItemListener(new TrgEdgeListener(mScope));
        // Keep the edge icon in sync with the selected edge type.
        cmbEdge.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    setEdgeIcon((TriggerConfig.EdgeType) e.getItem());
                }
            }
        });

        lblEdgeIcon = new JLabel();
        setEdgeIcon(mScope.getTriggerConfig().getEdgeType()); // seed icon; updateGui() drives it later

        // Placeholder text; updateGui() replaces it with the configured level.
        txtLevel = new JTextField("0.0", 8);
        TrgLevelListener listener = new TrgLevelListener(this);
        // The same listener commits the level both on Enter and on focus loss.
        txtLevel.addActionListener(listener);
        txtLevel.addFocusListener(listener);

        chcNative = new JCheckBox("Integer mode", false);
        chcNative.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                TriggerConfig trgConfig = mScope.getTriggerConfig();
                ControllerDataType type = trgConfig.getDataType();
                // Conversion applies only to integer data types; for other types the text is left
                // unchanged.
                if (!type.isInteger()) {
                    return;
                }
                // Parses the current text; a malformed value throws NumberFormatException.
                double levelValue = Double.valueOf(txtLevel.getText());
                boolean isNativeMode = chcNative.isSelected();
                double newVal;
                if (isNativeMode) {
                    // QFormat converts between the scaled value and the integer value, given bit
                    // width − 1, bit width and signedness of the data type.
                    newVal = QFormat.getQValue(levelValue, type.getBitWidth() - 1, type.getBitWidth(), type.isSigned());
                } else {
                    // new BigDecimal(levelValue).toBigInteger() drops the fraction toward zero, so
                    // 12.7 becomes 12 and −3.9 becomes −3 before conversion.
                    newVal = QFormat.getDecValue(new BigDecimal(levelValue).toBigInteger(), type.getBitWidth() - 1,
                            type.getBitWidth(), type.isSigned());
                }

                // Locale.US forces '.' as the decimal separator so that updateLevel's
                // Double.valueOf can parse the text back. The pattern prints at most 10 fraction
                // digits and no trailing zeros.
                DecimalFormat df = new DecimalFormat("#.##########", new DecimalFormatSymbols(Locale.US));

                txtLevel.setText(df.format(newVal));
                // Commits the converted text together with the new checkbox state to the config.
                updateLevel();
            }
        });

        // The "#####" pattern has no fraction or grouping, so the field shows whole percent
        // values.
        txtDelay = new JFormattedTextField(new NumberFormatter(new DecimalFormat("#####")));
        txtDelay.setColumns(8);
        txtDelay.setValue(0);
        TrgDelayListener delayListener = new TrgDelayListener(this);
        txtDelay.addActionListener(delayListener);
        txtDelay.addFocusListener(delayListener);
        txtDelay.setToolTipText("<html>&gt; 0: Pre-Trigger<br>&lt; 0: Post-Trigger</html>");

        // Slider values are percent; the model stores a fraction, so 25 becomes setDelay(0.25).
        sldDelay = new JSlider(-100, 100, 0);
        sldDelay.setOpaque(false);
        sldDelay.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                if (updatingDelaySlider) {
                    return;
                }
                int value = sldDelay.getValue();
                // The text field is updated before the model call, so it shows the slider value
                // even if setDelay throws.
                txtDelay.setValue(value);
                try {
                    mScope.getTriggerConfig().setDelay((double) value / 100);
                } catch (Exception ex) {
                    // rejected delay values are ignored here
                }
            }
        });
        // The slider's own track is hidden because paintChildren draws a custom groove in its
        // place.
        sldDelay.setPaintTrack(false);
        sldDelay.setToolTipText("<html>&gt; 0: Pre-Trigger<br>&lt; 0: Post-Trigger</html>");
        sldDelay.setMajorTickSpacing(20);
        sldDelay.setPaintTicks(true);
        // Label only both ends and the zero point.
        Dictionary<Integer, JLabel> delayLabels = new Hashtable<Integer, JLabel>();
        delayLabels.put(-100, new JLabel("-100"));
        delayLabels.put(0, new JLabel("0"));
        delayLabels.put(100, new JLabel("100"));
        sldDelay.setLabelTable(delayLabels);
        sldDelay.setPaintLabels(true);
        // Keeps the preferred height but forces the width to 200. The minimum size is a separate
        // copy at the same size, so the layout cannot shrink the slider.
        Dimension sldDelaySize = sldDelay.getPreferredSize();
        sldDelaySize.width = DELAY_SLIDER_WIDTH;
        sldDelay.setPreferredSize(sldDelaySize);
        sldDelay.setMinimumSize(new Dimension(sldDelaySize));

        // add elements to panel
        add(new JLabel("Mode:"));
        add(cmbMode, "wrap");
        add(srcPane, "span 2, wrap");
        add(new JLabel("Edge:"));
        // The MigLayout size group "delayFields" gives the edge combo, level field and delay field
        // the same width so they line up.
        add(cmbEdge, "split 2, sgx delayFields");
        add(lblEdgeIcon, "wrap");
        add(new JLabel("Level:"));
        add(txtLevel, "split 2, sgx delayFields");
        add(chcNative);
        add(new JLabel("Delay [%]:"));
        add(txtDelay, "split 2, sgx delayFields");
        add(sldDelay, "span 2, wrap");
    }

    @Override
    protected void paintChildren(Graphics g) {

        // Behind the slider: a track groove from the first tick to the slider's
        // midpoint, and a plot rectangle from the midpoint to the last tick.
        int zeroMarkX = sldDelay.getX() + sldDelay.getWidth() / 2;
        int y = sldDelay.getY();
        int rectWidth = sldDelay.getWidth() / 2 - SLIDER_TRACK_INSET;

        paintTrackGroove(g, sldDelay.getX() + SLIDER_TRACK_INSET, zeroMarkX, y + 10, sldDelay.isEnabled());
        paintPlotRectangle(g, zeroMarkX, y, rectWidth, DELAY_SLIDER_RECT_HEIGHT, sldDelay.isEnabled());

        // Painted last so the slider's ticks, labels and thumb appear on top of the groove and
        // rectangle.
        super.paintChildren(g);
    }

    /**
     * Paints the track groove between {@code x0} and {@code x1} at height {@code y},
     * using the Look-and-Feel colors {@code Slider.shadow} (upper line) and
     * {@code Slider.highlight} (lower line) while enabled.
     */
    private static void paintTrackGroove(Graphics g, int x0, int x1, int y, boolean enabled) {
        Graphics2D g2 = (Graphics2D) g.create();
        if (enabled) {
            // UIManager returns null if the Look-and-Feel lacks the key, hence the gray/white
            // fallbacks.
            Color shadow = UIManager.getColor("Slider.shadow");
            Color highlight = UIManager.getColor("Slider.highlight");
            g2.setColor(shadow != null ? shadow : Color.GRAY);
            g2.drawLine(x0, y, x1, y);
            g2.setColor(highlight != null ? highlight : Color.WHITE);
            g2.drawLine(x0, y + 1, x1, y + 1);
        } else {
            // Single muted line, no shadow/highlight pair.
            g2.setColor(RECT_BORDER_COLOR_DISABLED);
            g2.drawLine(x0, y, x1, y);
        }
        g2.dispose();
    }

    /**
     * Fill + dashed vertical/horizontal grid (white) + border. The fill and border
     * are drawn in lighter gray tones while disabled.
     */
    private static void paintPlotRectangle(Graphics g, int x, int y, int w, int h, boolean enabled) {
        Graphics2D g2 = (Graphics2D) g.create();

        // Fill — solid in both states; the "disabled" look comes from the gray tones.
        g2.setColor(enabled ? RECT_FILL_COLOR : RECT_FILL_COLOR_DISABLED);
        g2.fillRect(x, y, w, h);

        // Dashed grid
        g2.setColor(RECT_GRID_COLOR);
        // Dash pattern: 1 pixel on, 2 off.
        g2.setStroke(new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1, RECT_GRID_DASH_PATTERN, 0));

        // vertical grid lines: one less than the number of divisions
        for (int i = 1; i <= RECT_GRID_DIVISIONS_VERTICAL; i++) {
            // The loop draws RECT_GRID_DIVISIONS_VERTICAL lines, splitting the width into that
            // count plus one parts. With w=87 the integer math gives offsets 21, 43 and 65.
            int gx = x + w * i / (RECT_GRID_DIVISIONS_VERTICAL + 1);
            g2.drawLine(gx, y, gx, y + h - 1);
        }

        for (int i = 1; i <= RECT_GRID_DIVISIONS_HORIZONTAL; i++) {
            // With h=20 the single horizontal line lands at y+10.
            int gy = y + h * i / (RECT_GRID_DIVISIONS_HORIZONTAL + 1);
            g2.drawLine(x, gy, x + w - 1, gy);
        }

        // Outer border — black when enabled, gray when disabled.
        g2.setStroke(new BasicStroke(1));
        g2.setColor(enabled ? RECT_BORDER_COLOR : RECT_BORDER_COLOR_DISABLED);
        // Width and height minus 1, because drawRect covers w+1 by h+1 pixels.
        g2.drawRect(x, y, w - 1, h - 1);
        g2.dispose();
    }

    /**
     * Aktualisiert das GUI
     */
    public void updateGui() {
        // Only NORMAL mode enables the edge, level and delay controls; every other mode disables
        // them.
        TriggerConfig config = mScope.getTriggerConfig();

        boolean enableMenus;

        if (config.getMode() == TriggerConfig.TriggerMode.NORMAL) {
            enableMenus = true;
        } else {
            enableMenus = false;
        }

        cmbEdge.setEnabled(enableMenus);
        lblEdgeIcon.setEnabled(enableMenus);
        txtLevel.setEnabled(enableMenus);
        txtDelay.setEnabled(enableMenus);
        sldDelay.setEnabled(enableMenus);
        // Repaints so paintChildren redraws the groove and rectangle in the colors for the new
        // enabled state.
        repaint();

        srcPane.updateGui();
        // Setting the combo goes through TrgEdgeModel, which writes the same edge type back into
        // the config.
        cmbEdge.setSelectedItem(config.getEdgeType());
        setEdgeIcon(config.getEdgeType());
        txtLevel.setText(String.valueOf(config.getLevel()));
        double delayPercent = config.getDelay() * 100;
        // Fraction to whole percent, rounded: 0.257 → 25.7 → 26.
        int roundedDelayPercent = Math.round((float) delayPercent);
        txtDelay.setValue(roundedDelayPercent);
        updatingDelaySlider = true;
        try {
            sldDelay.setValue(roundedDelayPercent);
        } finally {
            updatingDelaySlider = false;
        }
        // A null data type counts as non-integer, which disables the checkbox.
        boolean isInteger = config.getDataType() != null && config.getDataType().isInteger();
        if (isInteger) {
            chcNative.setToolTipText(
                    "<html><b>Enabled:</b> use integer value<br><b>Disabled:</b> use scaled value</html>");
        } else {
            chcNative.setToolTipText("Not applicable for floating point types");
        }
        // Non-short-circuit &, which gives the same result as && for these two booleans.
        chcNative.setEnabled(enableMenus & isInteger);
        // The checkbox reflects the config even while it is disabled.
        chcNative.setSelected(config.isNativeLevel());
    }

    /** Swap the edge-type icon shown next to the combo box. */
    private void setEdgeIcon(TriggerConfig.EdgeType edgeType) {
        EdgeIcon icon = new EdgeIcon(edgeType);
        lblEdgeIcon.setIcon(icon);
        // The same icon serves as the disabled icon, so EdgeIcon picks gray itself from the
        // label's enabled state.
        lblEdgeIcon.setDisabledIcon(icon);
    }

    /** Called when the level field is edited; pushes the parsed value into the model. */
    void updateLevel() {
        boolean isNative = chcNative.isSelected();
        // A NumberFormatException from malformed text propagates to TrgLevelListener, which shows
        // the error dialog.
        double level = Double.valueOf(txtLevel.getText());
        mScope.getTriggerConfig().setLevel(level, isNative);
    }

    /**
     * Called when the delay text field is edited; pushes the parsed value into the
     * model and keeps the slider in sync. Clamps to the slider range and uses the
     * {@code updatingDelaySlider} guard so the slider's {@link ChangeListener}
     * doesn't write back to the model a second time.
     */
    void updateDelay() throws Exception {
        // The formatter may yield different Number subclasses, so the value is read through
        // Number. For example, text "150" calls setDelay(1.5), and then the slider is clamped to
        // 100.
        double delay = ((Number) txtDelay.getValue()).doubleValue();
        // If setDelay throws, the exception reaches TrgDelayListener before the slider moves.
        mScope.getTriggerConfig().setDelay(delay / 100);

        // Rounds to an int, then clamps to the slider range, so −130 becomes −100.
        int clamped = Math.max(sldDelay.getMinimum(), Math.min(sldDelay.getMaximum(), Math.round((float) delay)));
        updatingDelaySlider = true;
        try {
            sldDelay.setValue(clamped);
        } finally {
            updatingDelaySlider = false;
        }
    }
}
