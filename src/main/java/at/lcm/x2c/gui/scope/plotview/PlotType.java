package at.lcm.x2c.gui.scope.plotview;

/**
 * How the samples are joined in the plot. Stored by constant name in the settings file.
 */
public enum PlotType {
    STEP,
    LINE,
    DOTS
}
