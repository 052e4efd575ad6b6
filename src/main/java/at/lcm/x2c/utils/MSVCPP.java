package at.lcm.x2c.utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Builds generated code with Microsoft Visual C++ through its command line build tool (MSBuild),
 * run in the given folder. The command can be replaced by the system property
 * <code>x2c.msbuild</code> (a command line, split at blanks).
 */
public class MSVCPP implements Compiler {

	private static final Logger logger = LogManager.getLogger(MSVCPP.class);

	private static final String DEFAULT_COMMAND = "msbuild /nologo";

	@Override
	public void build(File folder) throws IOException {
		List<String> cmd = new ArrayList<>(Arrays.asList(
				System.getProperty("x2c.msbuild", DEFAULT_COMMAND).trim().split("\\s+")));
		ProcessBuilder pb = new ProcessBuilder(cmd);
		pb.directory(folder);
		pb.redirectErrorStream(true);
		pb.redirectOutput(ProcessBuilder.Redirect.INHERIT);
		logger.info("Building in {}: {}", folder.getAbsolutePath(), cmd);
		Process process = pb.start();
		int exitCode;
		try {
			exitCode = process.waitFor();
		} catch (InterruptedException e) {
			process.destroyForcibly();
			Thread.currentThread().interrupt();
			throw new IOException("MSVC++ build interrupted");
		}
		if (exitCode != 0) {
			throw new IOException("MSVC++ build failed with exit code " + exitCode);
		}
	}
}
