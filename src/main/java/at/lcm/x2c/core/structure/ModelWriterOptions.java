package at.lcm.x2c.core.structure;

import java.io.File;

/**
 * Switches for the code generation of a model (see Model.writeCCode).
 */
public class ModelWriterOptions {

	/** No X2C_Update function is written, an RTOS calls the X2C_Update_n functions. */
	public boolean enableRTOS;
	/** HotInt.c/.h are written. */
	public boolean enableHotint;
	/** X2CSignals.c/.h are written. */
	public boolean enableSignalFiles;
	/** Block variables are declared as externals in the header (flat mode only). */
	public boolean enableGlobalBlocks;
	/** Code for speed optimizer; not available in this edition, the code generation ignores it. */
	public boolean enableOptimization;
	/** Directory the generated files are written to; null means the working directory. */
	public File workDirectory;

	public ModelWriterOptions() {
	}

	public ModelWriterOptions(boolean rtos, boolean hotint, boolean signalFiles,
			boolean globalBlocks) {
		enableRTOS = rtos;
		enableHotint = hotint;
		enableSignalFiles = signalFiles;
		enableGlobalBlocks = globalBlocks;
	}

	public void enableRTOS(boolean enable) {
		enableRTOS = enable;
	}

	public void enableHotint(boolean enable) {
		enableHotint = enable;
	}

	public void enableSignalFiles(boolean enable) {
		enableSignalFiles = enable;
	}

	public void enableOptimization(boolean enable) {
		enableOptimization = enable;
	}

	public void setWorkDirectory(File dir) {
		workDirectory = dir;
	}
}
