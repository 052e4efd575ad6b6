package at.lcm.x2c.scope;

import at.lcm.x2c.core.structure.Model;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Helper for the optional zipped file format of the scope configuration file.
 */
public final class ScopeConfigFile {

	public static final String SUFFIX = "xscf";
	public static final String DESCRIPTION = "Scope Configuration File";
	public static final String ENTRY_SCOPE = "ScopeConfig.xml";
	public static final String ENTRY_SCOPE_GUI = "ScopeGuiConfig.xml";

	private static final String DEFAULT_NAME = "ScopeConfig";

	private ScopeConfigFile() {
	}

	/**
	 * Returns a default configuration file named after the model.
	 */
	public static File getDefaultFile(Model model) {
		String name = model == null ? null : model.getName();
		if (name == null || name.trim().isEmpty()) {
			name = DEFAULT_NAME;
		} else {
			// Replaces characters not allowed in Windows file names, e.g. "Motor:A" becomes
			// "Motor_A.xscf"; the path is relative to the working directory.
			name = name.trim().replaceAll("[\\\\/:*?\"<>|]", "_");
		}
		return new File(name + "." + SUFFIX);
	}

	/**
	 * Returns true when the file already exists and is a zipped configuration file.
	 */
	public static boolean isZipFile(File file) throws IOException {
		if (!file.isFile()) {
			return false;
		}
		byte[] signature = new byte[4];
		FileInputStream inStream = new FileInputStream(file);
		int count = 0;
		try {
			int read = 0;
			// read may return fewer bytes than requested, so it loops until 4 bytes arrive or the
			// stream ends.
			while (count < signature.length && read >= 0) {
				read = inStream.read(signature, count, signature.length - count);
				if (read > 0) {
					count += read;
				}
			}
		} finally {
			inStream.close();
		}
		// The zip local file header signature "PK" 3 4.
		return count == signature.length && signature[0] == 'P' && signature[1] == 'K'
		        && signature[2] == 3 && signature[3] == 4;
	}

	/**
	 * Reads all entries of the zipped configuration file into memory.
	 */
	public static Map<String, byte[]> read(File file) throws IOException {
		Map<String, byte[]> entries = new LinkedHashMap<>();
		ZipInputStream zipInStream = new ZipInputStream(new FileInputStream(file));
		try {
			ZipEntry entry;
			while ((entry = zipInStream.getNextEntry()) != null) {
				if (!entry.isDirectory()) {
					// A repeated entry name keeps the last content; the map keeps entry order.
					entries.put(entry.getName(), readAll(zipInStream));
				}
			}
		} finally {
			zipInStream.close();
		}
		return entries;
	}

	/**
	 * Reads an existing configuration file that may be zipped or not.
	 * A plain or missing file contributes no entries.
	 */
	public static Map<String, byte[]> readExisting(File file) throws IOException {
		// isZipFile returns false for a missing file, so it opens no stream for one.
		if (isZipFile(file)) {
			return read(file);
		}
		return new LinkedHashMap<>();
	}

	/**
	 * Writes all entries as a zipped configuration file.
	 */
	public static void write(File file, Map<String, byte[]> entries) throws IOException {
		ZipOutputStream zipOutStream = new ZipOutputStream(new FileOutputStream(file));
		try {
			for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
				// Entries are written in the map's iteration order; an existing file is
				// overwritten.
				zipOutStream.putNextEntry(new ZipEntry(entry.getKey()));
				zipOutStream.write(entry.getValue());
				zipOutStream.closeEntry();
			}
		} finally {
			zipOutStream.close();
		}
	}

	private static byte[] readAll(InputStream inStream) throws IOException {
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int read;
		// On a ZipInputStream this stops at the end of the current entry.
		while ((read = inStream.read(buffer)) >= 0) {
			outStream.write(buffer, 0, read);
		}
		return outStream.toByteArray();
	}

}
