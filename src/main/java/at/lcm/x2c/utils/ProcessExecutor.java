package at.lcm.x2c.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Runs a command line through the system shell, e.g. the pre- and post-generation scripts, with a
 * timeout. Standard output goes to the log, the error output is kept for the caller.
 */
public class ProcessExecutor {

	private static final Logger logger = LogManager.getLogger(ProcessExecutor.class);

	private final String name;
	private final String command;
	private String errorOutput = "";

	/**
	 * @param name
	 *            name used in log messages
	 * @param command
	 *            command line to run
	 */
	public ProcessExecutor(String name, String command) {
		this.name = name;
		this.command = command;
	}

	/**
	 * Runs the command and waits for it.
	 *
	 * @param timeout
	 *            time to wait in milliseconds
	 * @return true if the command ended within the timeout with exit code 0
	 */
	public boolean execute(int timeout) {
		ProcessBuilder pb;
		if (System.getProperty("os.name").toLowerCase().startsWith("windows")) {
			pb = new ProcessBuilder("cmd", "/c", command);
		} else {
			pb = new ProcessBuilder("sh", "-c", command);
		}
		try {
			logger.info("{}: executing '{}'", name, command);
			final Process process = pb.start();
			process.getOutputStream().close();
			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			final ByteArrayOutputStream err = new ByteArrayOutputStream();
			Thread outReader = pump(process.getInputStream(), out);
			Thread errReader = pump(process.getErrorStream(), err);
			if (!process.waitFor(timeout, TimeUnit.MILLISECONDS)) {
				process.destroyForcibly();
				errorOutput = name + ": timeout after " + timeout + " ms";
				return false;
			}
			outReader.join();
			errReader.join();
			logger.info("{} output: {}", name, out.toString(Charset.defaultCharset().name()));
			errorOutput = err.toString(Charset.defaultCharset().name());
			int exitCode = process.exitValue();
			if (exitCode != 0 && errorOutput.isEmpty()) {
				errorOutput = name + ": exit code " + exitCode;
			}
			return exitCode == 0;
		} catch (IOException e) {
			errorOutput = e.getMessage();
		} catch (InterruptedException e) {
			errorOutput = name + ": interrupted";
			Thread.currentThread().interrupt();
		}
		return false;
	}

	/**
	 * @return the error output of the last run, or the reason it failed
	 */
	public String getErrorOutput() {
		return errorOutput;
	}

	private static Thread pump(final InputStream in, final ByteArrayOutputStream out) {
		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				byte[] buf = new byte[4096];
				int n;
				try {
					while ((n = in.read(buf)) > 0) {
						out.write(buf, 0, n);
					}
				} catch (IOException e) {
					logger.debug(e);
				}
			}
		});
		thread.start();
		return thread;
	}
}
