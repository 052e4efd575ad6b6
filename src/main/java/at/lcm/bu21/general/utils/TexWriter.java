package at.lcm.bu21.general.utils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Collects TeX text and writes it to a file.
 */
public class TexWriter {

	protected final File file;
	protected final StringBuilder content = new StringBuilder();

	public TexWriter(File file) {
		this.file = file;
	}

	public void add(String text) {
		content.append(text);
	}

	/**
	 * Writes the collected text to the file (UTF-8), replacing its content.
	 */
	public void write() throws IOException {
		File dir = file.getAbsoluteFile().getParentFile();
		if (dir != null)
			dir.mkdirs();
		Files.write(file.toPath(), content.toString().getBytes(StandardCharsets.UTF_8));
	}
}
