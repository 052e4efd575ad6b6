package at.lcm.x2c.gui.scope.samplecontrol;

/**
 * Events of the sample control pane, delivered on the event dispatch thread.
 */
public interface SampleListener {

    void sampleStarted();

    void sampleDone();

    void sampleAborted();

    void sampleError(String message);
}
