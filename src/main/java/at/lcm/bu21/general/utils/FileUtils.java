package at.lcm.bu21.general.utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

/**
 * File helpers of the documentation and conversion tools.
 */
public class FileUtils {

	/**
	 * Copies a file or directory, see {@link at.lcm.x2c.utils.FileUtils#copy(File, File, boolean)}.
	 */
	public static void copy(File source, File destination, boolean force) throws IOException {
		at.lcm.x2c.utils.FileUtils.copy(source, destination, force);
	}

	public static File getFile(String path) {
		return new File(path);
	}

	/**
	 * Relative path from a directory to a target, e.g. "../../System/General/Java".
	 */
	public static String getRelativePath(String fromDir, String to) {
		Path from = Paths.get(fromDir).toAbsolutePath().normalize();
		Path target = Paths.get(to).toAbsolutePath().normalize();
		return from.relativize(target).toString();
	}

	/**
	 * Moves a file; an existing destination is replaced only if force is set.
	 */
	public static void move(File source, File destination, boolean force) throws IOException {
		if (force)
			Files.move(source.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
		else
			Files.move(source.toPath(), destination.toPath());
	}

	/**
	 * Deletes a file or a directory with its content.
	 */
	public static void delete(File file) throws IOException {
		File[] children = Files.isSymbolicLink(file.toPath()) ? null : file.listFiles();
		if (children != null)
			for (File child : children)
				delete(child);
		Files.deleteIfExists(file.toPath());
	}
}
