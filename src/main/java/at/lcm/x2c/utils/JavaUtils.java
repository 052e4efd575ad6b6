package at.lcm.x2c.utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class JavaUtils {

	private static final Logger logger = LogManager.getLogger(JavaUtils.class);

	/**
	 * Starts the main method of a class in a new Java VM with the class path and library path of
	 * this VM.
	 *
	 * @param mainClass
	 *            class holding the main method
	 * @param args
	 *            arguments for main, may be null
	 * @return the started process
	 * @throws IOException
	 *             if the process cannot be started
	 */
	public static Process run(Class<?> mainClass, String[] args) throws IOException {
		List<String> cmd = new ArrayList<>();
		cmd.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
		cmd.add("-cp");
		cmd.add(System.getProperty("java.class.path"));
		cmd.add("-Djava.library.path=" + System.getProperty("java.library.path"));
		cmd.add(mainClass.getName());
		if (args != null) {
			cmd.addAll(Arrays.asList(args));
		}
		logger.debug("Starting {}", cmd);
		return new ProcessBuilder(cmd).inheritIO().start();
	}
}
