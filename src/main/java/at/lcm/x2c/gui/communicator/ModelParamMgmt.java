package at.lcm.x2c.gui.communicator;

import at.lcm.x2c.communication.protocol.Protocol;
import at.lcm.x2c.core.structure.ControlBlock;
import at.lcm.x2c.core.structure.Model;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Properties;

import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.SwingWorker;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Model parameter management: saves the mask parameter values of all blocks to a parameter file,
 * loads them back into the model, or restores the values the model had when it was set (initial
 * parameters). Loaded values are converted and, while connected, downloaded to the target. A
 * running load can be aborted between blocks.
 */
class ModelParamMgmt {

	/**
	 * The extension is used for the chooser filter and is appended to file names chosen for
	 * saving.
	 */
	private static final String PARAM_EXT = "prm";

	private final Communicator gui;

	final JMenuItem mniLoadInitParam = new JMenuItem("Load Initial Parameters");
	final JMenuItem mniLoadParam = new JMenuItem("Load Parameters from File");
	final JMenuItem mniSaveParam = new JMenuItem("Save Parameters to File");
	final JMenuItem mniAbort = new JMenuItem("Abort Parameter Load");

	/**
	 * Replaced on every model change rather than edited. Before any model is set it is empty.
	 */
	private Properties initialParams = new Properties();
	/**
	 * Holds the most recent load only. It stays non-null after the load finishes, so idleness is
	 * judged by isDone() rather than by null.
	 */
	private SwingWorker<Void, String> worker;

	ModelParamMgmt(Communicator gui) {
		this.gui = gui;

		mniLoadInitParam.setToolTipText("Restore the parameter values the model had when it was set");
		mniLoadInitParam.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				load(initialParams, "initial parameters");
			}
		});
		mniLoadParam.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				File file = chooseFile(false);
				if (file != null) {
					loadParameters(file);
				}
			}
		});
		mniSaveParam.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				File file = chooseFile(true);
				if (file != null) {
					saveParameters(file);
				}
			}
		});
		mniAbort.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				if (worker != null) {
					// cancel(false) does not interrupt the thread. doInBackground checks
					// isCancelled() before each block, so the block in progress still finishes,
					// including its download.
					worker.cancel(false);
				}
			}
		});

		gui.addModelListener(new Communicator.ModelListener() {

			@Override
			public void modelChanged(Model model) {
				// The snapshot is taken when the model is set, so later edits made through the
				// table or a load do not change what "initial" restores.
				initialParams = getParameters(model);
				updateItems();
			}
		});
		updateItems();
	}

	private void updateItems() {
		boolean idle = worker == null || worker.isDone();
		boolean hasModel = gui.getModel() != null;
		mniLoadInitParam.setEnabled(idle && hasModel);
		mniLoadParam.setEnabled(idle && hasModel);
		mniSaveParam.setEnabled(idle && hasModel);
		mniAbort.setEnabled(!idle);
	}

	private File chooseFile(boolean save) {
		JFileChooser chooser = new JFileChooser(".");
		chooser.setFileFilter(new FileNameExtensionFilter("Model Parameter File (." + PARAM_EXT + ")", PARAM_EXT));
		int result = save ? chooser.showSaveDialog(gui) : chooser.showOpenDialog(gui);
		if (result != JFileChooser.APPROVE_OPTION) {
			return null;
		}
		File file = chooser.getSelectedFile();
		// Applies only when saving: "motor" becomes "motor.prm" and "motor.prm" is kept. A file
		// chosen for opening is used exactly as chosen.
		if (save && !file.getName().endsWith("." + PARAM_EXT)) {
			file = new File(file.getPath() + "." + PARAM_EXT);
		}
		return file;
	}

	private static Properties getParameters(Model model) {
		Properties params = new Properties();
		if (model != null) {
			for (ControlBlock block : model.getControlBlocks()) {
				for (String name : block.getMask().getMaskParameterNames()) {
					try {
						// With unique id U and parameter Kp the key is "U.Kp". loadParameters
						// builds the same key, which is how values find their parameter again.
						params.setProperty(block.getUniqueId(true) + "." + name,
								block.getMask().getMaskParameter(name).getValue());
					} catch (Exception e) {
						// parameter listed but not readable: not saved
					}
				}
			}
		}
		return params;
	}

	void saveParameters(File file) {
		try (OutputStream out = new FileOutputStream(file)) {
			// Properties.store also writes a timestamp comment. Any failure, including a file that
			// cannot be opened, is only logged.
			getParameters(gui.getModel()).store(out, "Model " + gui.getModel().getName());
			gui.addLogLine("Parameters saved to " + file.getPath());
		} catch (Exception e) {
			gui.addLogLine("Error saving parameters: " + e.getMessage());
		}
	}

	void loadParameters(File file) {
		Properties params = new Properties();
		try (InputStream in = new FileInputStream(file)) {
			params.load(in);
		} catch (Exception e) {
			gui.addLogLine("Error loading parameters: " + e.getMessage());
			return;
		}
		load(params, file.getPath());
	}

	private void load(final Properties params, final String source) {
		final Model model = gui.getModel();
		// The connection state is sampled once when the load starts, so whether blocks are
		// downloaded is fixed for the whole run.
		final Protocol protocol = gui.isConnected() ? gui.protocol : null;
		worker = new SwingWorker<Void, String>() {

			@Override
			protected Void doInBackground() {
				publish("Loading parameters from " + source + " ...");
				int count = 0;
				for (ControlBlock block : model.getControlBlocks()) {
					if (isCancelled()) {
						return null;
					}
					boolean changed = false;
					for (String name : block.getMask().getMaskParameterNames()) {
						// Parameters missing from the set (null) or equal to the current value are
						// skipped. count therefore counts real changes only, and a block without a
						// change is neither converted nor downloaded.
						String value = params.getProperty(block.getUniqueId(true) + "." + name);
						try {
							if (value != null && !value.equals(block.getMask().getMaskParameter(name).getValue())) {
								block.getMask().getMaskParameter(name).setValue(value);
								changed = true;
								count++;
							}
						} catch (Exception e) {
							// A failing parameter is reported and the loop goes on with the next
							// one. It does not mark the block as changed.
							publish("* Parameter problem | Block " + block.getUniqueId(true) + "." + name + " | "
									+ e.getMessage());
						}
					}
					if (changed) {
						try {
							// CoT blocks skip conversion but are still downloaded when a protocol
							// was captured.
							if (!block.isCoT()) {
								block.convertParameters();
							}
							if (protocol != null) {
								block.downloadBlockData(protocol);
							}
						} catch (Exception e) {
							publish("* Download problem | Block " + block.getUniqueId(true) + " | " + e.getMessage());
						}
					}
				}
				// For example "3 parameter(s) loaded and downloaded" when connected. A cancelled
				// run returns earlier and never publishes this line.
				publish(count + " parameter(s) loaded" + (protocol != null ? " and downloaded" : ""));
				return null;
			}

			@Override
			protected void process(List<String> chunks) {
				for (String chunk : chunks) {
					gui.addLogLine(chunk);
				}
			}

			@Override
			protected void done() {
				if (isCancelled()) {
					gui.addLogLine("Parameter load aborted");
				}
				// done() runs on the event thread after a normal end or a cancel, and re-enables
				// the menu items because isDone() is now true.
				updateItems();
			}
		};
		// worker is already assigned and not done, so the items are disabled before the run starts
		// and a second load cannot begin.
		updateItems();
		worker.execute();
	}
}
