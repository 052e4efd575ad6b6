/*
 * Provides a toggle button and an interval spinner that start and stop periodic background reading
 * of the VariableViewer elements shown in the elements panel. Selecting the toggle snapshots those
 * viewers and launches an UpdateWorker, which keeps polling only while it is still the worker held
 * in the shared AtomicReference and the communicator stays connected, so stopping just clears that
 * reference. Connection, map file and UPC file listeners re-check whether polling is possible and
 * deselect and disable the toggle when it is not.
 */
package at.lcm.x2c.gui.communicator;

import at.lcm.x2c.communication.protocol.Protocol;
import at.lcm.x2c.userdata.Element;
import at.lcm.x2c.userdata.VariableViewer;
import at.lcm.x2c.userdata.Viewer;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JToggleButton;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingWorker;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import net.miginfocom.swing.MigLayout;

class UserDataControlPanel extends JPanel {
  private static final long serialVersionUID = 1L;

  private static final int DEFAULT_INTERVAL = 500;

  private Communicator communicator;

  private JToggleButton tggEnable;
  private JSpinner spnInterval;

  /**
   * Identifies the one worker allowed to keep looping; a worker stops at its next loop check once
   * this points elsewhere, so a new start supersedes an old worker.
   */
  private final AtomicReference<UpdateWorker> activeWorker = new AtomicReference<UpdateWorker>();
  /**
   * Pause in milliseconds between polling cycles, read by the worker on every cycle, so a spinner
   * change applies from the next pause.
   */
  private int interval = DEFAULT_INTERVAL;

  private List<Viewer> viewers = new ArrayList<Viewer>();

  private UserDataControlPanel() {
    super(new MigLayout());
  }

  UserDataControlPanel(Communicator communicator) {

    this();

    this.communicator = communicator;

    this.tggEnable = new JToggleButton("Start Update");
    // Start and stop hang on item events, so a programmatic setSelected(false) from done or update
    // also stops polling and resets the label.
    tggEnable.addItemListener(new ItemListener() {

      @Override
      public void itemStateChanged(ItemEvent e) {

        if (e.getStateChange() == ItemEvent.SELECTED) {
          tggEnable.setText("Stop Update");
          startUpdate();
        } else if (e.getStateChange() == ItemEvent.DESELECTED) {
          tggEnable.setText("Start Update");
          stopUpdate();
        }
      }
    });

    // Starts at 500 ms and allows 10 to 60000 ms in steps of 1.
    this.spnInterval = new JSpinner(new SpinnerNumberModel(DEFAULT_INTERVAL, 10, 60000, 1));
    spnInterval.addChangeListener(new ChangeListener() {

      @Override
      public void stateChanged(ChangeEvent e) {
        updateInterval(((SpinnerNumberModel) spnInterval.getModel()).getNumber().intValue());
      }
    });

    this.communicator.addMapFileListener(new Communicator.MapFileListener() {

      @Override
      public void fileChanged(File mapFile) {
        update();
      }
    });
    this.communicator.addConnectionListener(new Communicator.ConnectionListener() {
      @Override
      public void disconnected(Protocol protocol) {
        update();
      }

      @Override
      public void connected(Protocol protocol) {
        update();
      }
    });

    this.communicator.addUPCFileListener(new Communicator.UPCFileListener() {

      @Override
      public void fileChanged(File upcFile) {
        update();
      }
    });

    add(tggEnable);
    add(new JLabel("Interval:"));
    add(spnInterval);
    add(new JLabel("ms"));

  }

  private void startUpdate() {
    // Only VariableViewer elements are polled; the list is replaced rather than cleared, so an
    // older worker keeps iterating its own list.
    Element[] elements = communicator.pnlElements.getElements();

    viewers = new ArrayList<Viewer>();
    for (Element element : elements) {
      if (element instanceof VariableViewer) {
        VariableViewer viewer = (VariableViewer) element;
        viewers.add(viewer);
      }
    }

    UpdateWorker worker = new UpdateWorker();
    // The reference is set before execute so the worker's first loop check sees itself as active.
    activeWorker.set(worker);
    worker.execute();
  }

  private void stopUpdate() {
    activeWorker.set(null);
  }

  /**
   * Background loop that reads every captured viewer over the protocol, repaints the table, then
   * sleeps for the current interval.
   */
  class UpdateWorker extends SwingWorker<Void, Void> {

    private boolean failed;
    private Exception exception;
    /**
     * Captured at construction, which is the list startUpdate has just built.
     */
    private final List<Viewer> workerViewers = viewers;

    @Override
    protected Void doInBackground() throws Exception {

      try {
        // Ends when stopUpdate or a newer start replaces the reference, or the connection drops;
        // at 500 ms each viewer is read about twice a second plus read time.
        while (activeWorker.get() == this && communicator.isConnected()) {

          for (Viewer viewer : workerViewers) {
            viewer.readData(communicator.protocol);
          }
          communicator.pnlElements.updateTable();

          Thread.sleep(interval);
        }
      } catch (Exception e) {
        failed = true;
        exception = e;
      } finally {
        // Clears the reference only if it still points to this worker, so a worker started
        // meanwhile is not stopped.
        activeWorker.compareAndSet(this, null);
      }

      return null;
    }

    @Override
    public void done() {
      // done runs on the event thread; deselecting the toggle resets its label through the item
      // listener.
      if (failed) {
        JOptionPane.showMessageDialog(communicator, exception.getMessage(), "ERROR", JOptionPane.ERROR_MESSAGE);
        tggEnable.setSelected(false);
      }
    }
  }

  void setInterval(int interval) {
    // Zero and negative intervals are rejected; setting the spinner fires its listener, which
    // stores the same value again.
    if (interval > 0) {
      this.interval = interval;
      spnInterval.setValue(interval);
    } else {
      throw new IllegalArgumentException("Invalid Interval");
    }
  }

  private void update() {
    Protocol protocol = communicator.protocol;
    // Polling needs a connection to a non-generic processor plus both a map file and a dashboard
    // file; otherwise the toggle is deselected, stopping any worker through its listener, and
    // disabled.
    if (communicator.isConnected()
        && protocol.getProcessorInfoData().isGeneric() == false
        && communicator.getApplicationMapFile() != null
        && communicator.getDashboardFile() != null) {

      tggEnable.setEnabled(true);
    } else {
      tggEnable.setSelected(false);
      tggEnable.setEnabled(false);
    }

    repaint();

  }

  private void updateInterval(int interval) {
    this.interval = interval;
  }

}
