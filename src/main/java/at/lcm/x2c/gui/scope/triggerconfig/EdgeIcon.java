/*
 * Draws a 24×18 icon for a trigger edge type: a low-to-high or high-to-low step for RISING and
 * FALLING, and a single pulse for any other edge type, each with small chevron arrows on its
 * vertical edges. paintIcon works on a copy of the graphics context. It moves that copy to the
 * icon origin and picks blue or gray from the host component's enabled state. It then draws paths
 * that the static helpers build from the shared coordinate constants.
 */
package at.lcm.x2c.gui.scope.triggerconfig;

import at.lcm.x2c.scope.TriggerConfig;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.GeneralPath;

import javax.swing.Icon;

/**
 * Small drawn icon that visualises the trigger edge type, shown as a
 * polyline with arrows in a compact {@link #W}&times;{@link #H} area.
 */
class EdgeIcon implements Icon {

    private static final int W = 24, H = 18;
    /**
     * Java2D y grows downward, so Y_HIGH (2.5) is the top line of the waveform and Y_LOW (15.5)
     * the bottom, both inside the 18-pixel height.
     */
    private static final float Y_HIGH = 2.5f, Y_LOW = 15.5f;
    private static final float X_START = 1.5f, X_END = 22.5f;
    private static final float X_EDGE = 12f;                   // rising/falling
    /**
     * The pulse rises at x=7 and falls at x=17, so both edges and their 3-pixel-wide arrow halves
     * stay between X_START and X_END.
     */
    private static final float X_EDGE_UP = 7f, X_EDGE_DOWN = 17f; // any-edge pulse
    private static final float ARROW_HALF_WIDTH = 3f;
    private static final float ARROW_HEIGHT = 3f;
    private static final float STROKE_WIDTH = 1.2f;
    private static final Color ENABLED_COLOR = new Color(4, 56, 130);

    private final TriggerConfig.EdgeType edgeType;

    EdgeIcon(TriggerConfig.EdgeType edgeType) {
        this.edgeType = edgeType;
    }

    public int getIconWidth() {
        return W;
    }

    public int getIconHeight() {
        return H;
    }

    public void paintIcon(Component c, Graphics g, int x, int y) {
        // A copy is used so the hints, translation, color and stroke set below do not leak into
        // the caller's Graphics; it is disposed at the end.
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
        g2.translate(x, y);

        // A null host component is treated as disabled and draws gray.
        boolean enabled = c != null && c.isEnabled();
        g2.setColor(enabled ? ENABLED_COLOR : Color.GRAY);
        g2.setStroke(new BasicStroke(STROKE_WIDTH, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));

        // edgeType must not be null, since switching on a null enum throws NullPointerException.
        // The default branch covers every edge type other than RISING and FALLING.
        switch (edgeType) {
        case RISING:
            g2.draw(step(Y_LOW, Y_HIGH));
            g2.draw(chevron(X_EDGE, true));
            break;
        case FALLING:
            g2.draw(step(Y_HIGH, Y_LOW));
            g2.draw(chevron(X_EDGE, false));
            break;
        default:
            g2.draw(pulse());
            g2.draw(chevron(X_EDGE_UP, true));
            g2.draw(chevron(X_EDGE_DOWN, false));
            break;
        }
        g2.dispose();
    }

    /**
     * The path runs horizontally at fromY up to X_EDGE, vertically to toY, then horizontally to
     * X_END. RISING passes Y_LOW→Y_HIGH, which goes upward on screen.
     */
    private static GeneralPath step(float fromY, float toY) {
        GeneralPath p = new GeneralPath();
        p.moveTo(X_START, fromY);
        p.lineTo(X_EDGE, fromY);
        p.lineTo(X_EDGE, toY);
        p.lineTo(X_END, toY);
        return p;
    }

    private static GeneralPath pulse() {
        GeneralPath p = new GeneralPath();
        p.moveTo(X_START, Y_LOW);
        p.lineTo(X_EDGE_UP, Y_LOW);
        p.lineTo(X_EDGE_UP, Y_HIGH);
        p.lineTo(X_EDGE_DOWN, Y_HIGH);
        p.lineTo(X_EDGE_DOWN, Y_LOW);
        p.lineTo(X_END, Y_LOW);
        return p;
    }

    /** Tiny arrow at {@code edgeX} pointing up or down. */
    private static GeneralPath chevron(float edgeX, boolean up) {
        // midY = (2.5 + 15.5) / 2 = 9. For up, the tip is at 7.5 and the base at 10.5, so an arrow
        // at X_EDGE 12 spans x 9 to 15. Down swaps tip and base.
        float midY = (Y_HIGH + Y_LOW) / 2f;
        float tipY = up ? midY - ARROW_HEIGHT / 2f : midY + ARROW_HEIGHT / 2f;
        float baseY = up ? midY + ARROW_HEIGHT / 2f : midY - ARROW_HEIGHT / 2f;
        GeneralPath p = new GeneralPath();
        p.moveTo(edgeX - ARROW_HALF_WIDTH, baseY);
        p.lineTo(edgeX, tipY);
        p.lineTo(edgeX + ARROW_HALF_WIDTH, baseY);
        return p;
    }
}
