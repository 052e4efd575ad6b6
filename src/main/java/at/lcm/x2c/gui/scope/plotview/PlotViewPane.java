/*
 * Draws the scope's captured channel data and keeps the drawing current. While the panel is
 * displayed, a Swing timer polls the scope's update count every 100 ms. When the count has moved,
 * the timer repaints and adds the difference to the capture counter. Each paint collects the data
 * of enabled, visible, non-empty channels under the scope's lock and finds one shared x and y
 * range for all of them. It then draws grid, axis values, trigger line, curves in the current plot
 * type, legend and counter.
 */
package at.lcm.x2c.gui.scope.plotview;

import at.lcm.x2c.scope.ChannelConfig;
import at.lcm.x2c.scope.Scope;
import at.lcm.x2c.scope.TriggerConfig;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.Timer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Plots the enabled, visible channels of the scope (time in s against value after gain and
 * offset) with grid, axis values, legend and the trigger point. A timer looks for new captures of
 * the scope and counts them.
 */
public class PlotViewPane extends JPanel {

    private static final long serialVersionUID = 1L;
    private static final Logger logger = LogManager.getLogger(PlotViewPane.class);
    /**
     * Channel indexes 0 to 7 are read on each paint.
     */
    private static final int CHANNEL_COUNT = 8;
    /**
     * Number of grid divisions: GRID_X + 1 vertical and GRID_Y + 1 horizontal lines are drawn,
     * each with a value.
     */
    private static final int GRID_X = 10;
    private static final int GRID_Y = 8;
    /**
     * The left margin is wider to make room for the y-axis values.
     */
    private static final int MARGIN_LEFT = 70;
    private static final int MARGIN = 25;

    private final Scope scope;
    private final Timer timer;
    private PlotType plotType;
    private int sampleCounter;
    private int lastUpdateCount;

    public PlotViewPane(Scope scope, PlotType plotType) {
        this.scope = scope;
        this.plotType = plotType;
        // Starting from the current count means captures made before the pane existed are not
        // counted.
        this.lastUpdateCount = scope.getUpdateCount();
        setBackground(Color.WHITE);
        setPreferredSize(new Dimension(800, 350));
        timer = new Timer(100, new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                int count = PlotViewPane.this.scope.getUpdateCount();
                if (count != lastUpdateCount) {
                    // Every capture since the last tick is added. For example, a count going from
                    // 5 to 8 adds 3, even if single steps were not seen.
                    sampleCounter += count - lastUpdateCount;
                    lastUpdateCount = count;
                    repaint();
                }
            }
        });
    }

    @Override
    public void addNotify() {
        super.addNotify();
        // The timer runs only while the panel is part of a displayed hierarchy. removeNotify stops
        // it again.
        timer.start();
    }

    @Override
    public void removeNotify() {
        timer.stop();
        super.removeNotify();
    }

    public void update() {
        repaint();
    }

    public void resetSampleCounter() {
        sampleCounter = 0;
        repaint();
    }

    public void updatePlotType(PlotType plotType) {
        this.plotType = plotType;
        repaint();
    }

    @Override
    protected void paintComponent(Graphics graphics) {
        super.paintComponent(graphics);
        Graphics2D g = (Graphics2D) graphics.create();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        List<ChannelConfig> shown = new ArrayList<ChannelConfig>();
        List<double[][]> data = new ArrayList<double[][]>();
        // The bounds start at the extremes, so the first sample sets each one.
        double xMin = Double.MAX_VALUE, xMax = -Double.MAX_VALUE, yMin = Double.MAX_VALUE, yMax = -Double.MAX_VALUE;
        // The scope's monitor is held while configs and data vectors are collected, so code that
        // updates them under the same lock cannot interleave.
        synchronized (scope) {
            for (int i = 0; i < CHANNEL_COUNT; i++) {
                ChannelConfig channel = scope.getChannelConfig(i);
                if (!channel.isEnabled() || !channel.isVisible() || channel.getVectorSize() == 0) {
                    continue;
                }
                try {
                    // xy[0] holds the times and xy[1] the values, read at the same index k.
                    double[][] xy = channel.getDataVector();
                    shown.add(channel);
                    data.add(xy);
                    for (int k = 0; k < xy[0].length; k++) {
                        xMin = Math.min(xMin, xy[0][k]);
                        xMax = Math.max(xMax, xy[0][k]);
                        yMin = Math.min(yMin, xy[1][k]);
                        yMax = Math.max(yMax, xy[1][k]);
                    }
                } catch (Exception e) {
                    // A channel whose getDataVector throws is logged and left out of the plot.
                    logger.error(e);
                }
            }
        }
        // With nothing to show, a default frame of 0 to 1 by -1 to 1 is drawn.
        if (shown.isEmpty()) {
            xMin = 0;
            xMax = 1;
            yMin = -1;
            yMax = 1;
        }
        // A single sample, or equal times, would make the x scale divide by zero, so the range is
        // widened by 1.
        if (xMax <= xMin) {
            xMax = xMin + 1;
        }
        // Adds 5% above and below. For example, values 0 to 10 become -0.5 to 10.5, and a flat
        // line at 3 becomes 2 to 4.
        double yPad = (yMax > yMin) ? (yMax - yMin) * 0.05 : 1;
        yMin -= yPad;
        yMax += yPad;

        int x0 = MARGIN_LEFT, y0 = MARGIN, w = getWidth() - MARGIN_LEFT - MARGIN, h = getHeight() - 2 * MARGIN;
        // A panel too small for the margins draws nothing further; the graphics copy is released
        // first.
        if (w <= 0 || h <= 0) {
            g.dispose();
            return;
        }
        FontMetrics fm = g.getFontMetrics();

        // grid and axis values
        g.setStroke(new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1, new float[] { 2, 2 }, 0));
        for (int i = 0; i <= GRID_X; i++) {
            // Integer pixel positions, e.g. w = 700 gives a line every 70 px.
            int x = x0 + w * i / GRID_X;
            g.setColor(Color.LIGHT_GRAY);
            g.drawLine(x, y0, x, y0 + h);
            g.setColor(Color.BLACK);
            String text = String.format("%.4g", xMin + (xMax - xMin) * i / GRID_X);
            g.drawString(text, x - fm.stringWidth(text) / 2, y0 + h + fm.getAscent() + 2);
        }
        for (int i = 0; i <= GRID_Y; i++) {
            // Swing's y grows downward, so i = 0 is the bottom line, labelled yMin.
            int y = y0 + h - h * i / GRID_Y;
            g.setColor(Color.LIGHT_GRAY);
            g.drawLine(x0, y, x0 + w, y);
            g.setColor(Color.BLACK);
            String text = String.format("%.4g", yMin + (yMax - yMin) * i / GRID_Y);
            g.drawString(text, x0 - fm.stringWidth(text) - 4, y + fm.getAscent() / 2);
        }
        g.setStroke(new BasicStroke(1));
        g.drawRect(x0, y0, w, h);
        g.drawString("t [s]", x0 + w - fm.stringWidth("t [s]"), y0 - 4);

        // trigger point
        TriggerConfig trigger = scope.getTriggerConfig();
        if (trigger.getMode() == TriggerConfig.TriggerMode.NORMAL && !shown.isEmpty() && xMin <= 0 && xMax >= 0) {
            // Time 0 is marked: its pixel is the share of the range below zero. For example, -0.2
            // to 0.8 s on 700 px puts it 140 px from the left.
            int xt = x0 + (int) Math.round(-xMin / (xMax - xMin) * w);
            g.setColor(Color.GRAY);
            g.drawLine(xt, y0, xt, y0 + h);
        }

        // curves
        g.clipRect(x0, y0, w + 1, h + 1);
        for (int c = 0; c < shown.size(); c++) {
            double[][] xy = data.get(c);
            g.setColor(shown.get(c).getColor());
            int prevX = 0, prevY = 0;
            for (int k = 0; k < xy[0].length; k++) {
                int x = x0 + (int) Math.round((xy[0][k] - xMin) / (xMax - xMin) * w);
                int y = y0 + h - (int) Math.round((xy[1][k] - yMin) / (yMax - yMin) * h);
                // DOTS draws a 3x3 square per sample. STEP holds the previous value until the next
                // time, then jumps vertically. LINE joins samples directly. In the two line modes
                // the first sample only sets the start point.
                if (plotType == PlotType.DOTS) {
                    g.fillRect(x - 1, y - 1, 3, 3);
                } else if (k > 0 && plotType == PlotType.STEP) {
                    g.drawLine(prevX, prevY, x, prevY);
                    g.drawLine(x, prevY, x, y);
                } else if (k > 0) {
                    g.drawLine(prevX, prevY, x, y);
                }
                prevX = x;
                prevY = y;
            }
        }
        g.setClip(null);

        // legend and capture counter
        int ly = y0 + fm.getHeight();
        // One legend line per plotted channel, each a font height below the last, with a colour
        // box, the channel name and the source label.
        for (ChannelConfig channel : shown) {
            g.setColor(channel.getColor());
            g.fillRect(x0 + 6, ly - fm.getAscent() + 2, 10, fm.getAscent() - 2);
            g.setColor(Color.BLACK);
            g.drawString(channel.getName() + ": " + channel.getSource().getLabel(), x0 + 20, ly);
            ly += fm.getHeight();
        }
        // Captures seen by the timer since the pane was created or since the last
        // resetSampleCounter.
        String counter = "Captures: " + sampleCounter;
        g.drawString(counter, x0 + w - fm.stringWidth(counter) - 6, y0 + fm.getHeight());
        g.dispose();
    }
}
