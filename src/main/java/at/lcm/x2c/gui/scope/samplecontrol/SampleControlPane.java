/*
 * Swing panel that turns button presses into scope captures on a daemon worker thread. The worker
 * polls the target until a capture is finished, reads it, and repeats while in continuous mode.
 * Stop only raises a volatile flag, which the worker checks between polls. The running flag is
 * written only on the event dispatch thread, in start and in finish's posted task, and updateGui
 * uses it to decide which controls are enabled. Listeners get sampleStarted synchronously and
 * sampleDone after each capture. At the end they get sampleAborted after a stop or sampleError
 * after a failure; a normal end ("Done") sends them nothing.
 */
package at.lcm.x2c.gui.scope.samplecontrol;

import at.lcm.x2c.scope.Scope;

import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import net.miginfocom.swing.MigLayout;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Starts single or continuous captures, stops them, sets the sample time prescaler and shows the
 * timing. A worker thread runs each capture (start, wait until finished, read) and reports to the
 * SampleListeners on the event dispatch thread.
 */
public class SampleControlPane extends JPanel {

    private static final long serialVersionUID = 1L;
    private static final Logger logger = LogManager.getLogger(SampleControlPane.class);
    /**
     * Pause between the worker's isFinished queries to the target.
     */
    private static final long POLL_INTERVAL_MS = 20;

    private final Scope scope;
    private final List<SampleListener> listeners = new ArrayList<SampleListener>();
    private JButton btnSingle, btnContinuous, btnStop;
    private JSpinner spnPrescaler;
    private JLabel lblSampleTime, lblLength, lblStatus;
    /**
     * Volatile because the Stop button sets it on the event dispatch thread while the worker
     * thread reads it.
     */
    private volatile boolean stopRequested;
    /**
     * Set in start and cleared in finish's posted task, so updateGui reads a value owned by the
     * event dispatch thread.
     */
    private boolean running;

    public SampleControlPane(Scope scope) {
        this.scope = scope;
        draw();
        updateGui();
    }

    private void draw() {
        setLayout(new MigLayout("wrap 2", "[][grow]"));
        btnSingle = new JButton("Single");
        btnSingle.setToolTipText("Sample once");
        btnSingle.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                start(false);
            }
        });
        btnContinuous = new JButton("Continuous");
        btnContinuous.setToolTipText("Sample again after each capture until stopped");
        btnContinuous.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                start(true);
            }
        });
        btnStop = new JButton("Stop");
        btnStop.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                stopRequested = true;
            }
        });
        // The bounds 1..0xFFFF match the range Scope.setSampleTimePrescaler accepts, and the
        // spinner starts at the scope's current value.
        spnPrescaler = new JSpinner(new SpinnerNumberModel(scope.getSampleTimePrescaler(), 1, 0xFFFF, 1));
        spnPrescaler.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                try {
                    // A rejected value is only logged; updateGui then puts the scope's actual
                    // prescaler back into the spinner.
                    scope.setSampleTimePrescaler((Integer) spnPrescaler.getValue());
                } catch (Exception ex) {
                    logger.error(ex);
                }
                updateGui();
            }
        });
        lblSampleTime = new JLabel();
        lblLength = new JLabel();
        lblStatus = new JLabel("Idle");

        add(btnSingle, "span 2, split 3");
        add(btnContinuous);
        add(btnStop);
        add(new JLabel("Prescaler:"));
        add(spnPrescaler);
        add(new JLabel("Sample time:"));
        add(lblSampleTime);
        add(new JLabel("Capture:"));
        add(lblLength);
        add(new JLabel("Status:"));
        add(lblStatus);
    }

    public void addSampleListener(SampleListener listener) {
        listeners.add(listener);
    }

    /**
     * Shows prescaler, sample time and the length of the last capture.
     */
    public void updateGui() {
        int prescaler = scope.getSampleTimePrescaler();
        // Only touches the spinner when the scope holds a different value, for example after a
        // rejected entry.
        if (!spnPrescaler.getValue().equals(prescaler)) {
            spnPrescaler.setValue(prescaler);
        }
        // The base sample time of the model times the prescaler: 1e-4 s with prescaler 10 gives
        // 1e-3 s.
        double sampleTime = scope.getModel().getSampleTime() * prescaler;
        int samples = 0;
        // The capture length is the largest getVectorSize() over the eight channel configs. For
        // example, 1000 samples at 1e-3 s is shown as "1000 samples (1.00000 s)".
        for (int i = 0; i < 8; i++) {
            samples = Math.max(samples, scope.getChannelConfig(i).getVectorSize());
        }
        lblSampleTime.setText(String.format("%.6g s", sampleTime));
        lblLength.setText(String.format("%d samples (%.6g s)", samples, samples * sampleTime));
        // While a capture runs, only Stop is enabled, so a second worker cannot be started and the
        // prescaler cannot change mid-capture.
        btnSingle.setEnabled(!running);
        btnContinuous.setEnabled(!running);
        btnStop.setEnabled(running);
        spnPrescaler.setEnabled(!running);
    }

    private void start(final boolean continuous) {
        // Cleared before the worker exists, so a Stop pressed during the previous run cannot end
        // this one at once.
        stopRequested = false;
        running = true;
        lblStatus.setText("Sampling");
        updateGui();
        // Sent before the worker starts, so it always comes before that run's sampleDone,
        // sampleAborted or sampleError.
        for (SampleListener listener : listeners) {
            listener.sampleStarted();
        }
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                sample(continuous);
            }
        }, "Scope sampling");
        // Daemon, so an unfinished capture does not keep the JVM alive.
        worker.setDaemon(true);
        worker.start();
    }

    private void sample(boolean continuous) {
        try {
            do {
                // Passing true keeps Scope from starting its own poller thread, because this loop
                // polls and reads the data itself.
                scope.startSampling(true);
                while (!scope.isFinished()) {
                    // a closed window ends the capture as well
                    if (stopRequested || !isDisplayable()) {
                        // Sends STOP to the target before the panel reports "Stopped".
                        scope.stopSampling();
                        finish("Stopped", null);
                        return;
                    }
                    Thread.sleep(POLL_INTERVAL_MS);
                }
                // The read runs on the worker thread; only the GUI refresh and the listener calls
                // are posted to the event dispatch thread.
                scope.updateSamplingData();
                // Posted once per capture, so in continuous mode a sampleDone can still be queued
                // while the next capture is already running.
                EventQueue.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        updateGui();
                        for (SampleListener listener : listeners) {
                            listener.sampleDone();
                        }
                    }
                });
            } while (continuous && !stopRequested && isDisplayable());
            finish("Done", null);
        } catch (Exception ex) {
            logger.error(ex);
            try {
                scope.stopSampling();
            } catch (Exception stopEx) {
                logger.error(stopEx);
            }
            finish("Error", ex.getMessage() != null ? ex.getMessage() : ex.toString());
        }
    }

    /**
     * Everything in the posted task runs on the event dispatch thread. Clearing running before
     * updateGui re-enables Single, Continuous and the spinner.
     */
    private void finish(final String status, final String error) {
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                running = false;
                lblStatus.setText(status);
                updateGui();
                for (SampleListener listener : listeners) {
                    if (error != null) {
                        listener.sampleError(error);
                    } else if (status.equals("Stopped")) {
                        listener.sampleAborted();
                    }
                }
            }
        });
    }
}
