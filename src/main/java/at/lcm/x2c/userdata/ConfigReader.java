package at.lcm.x2c.userdata;

import at.lcm.x2c.core.structure.Model;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/** This class creates interface elements from a given configuration file. */
public class ConfigReader {
	/** Token to separate key and value. */
	private static final String CMD_DELIMITER = "=";
	
	/**
	 * Matched against the trimmed line start. The value is whatever follows the first "=".
	 */
	private static final String TAG_MODEL = "MODEL";
	
	/** List of created interface elements. */
	private List<Element> elements = new ArrayList<Element>();
	private File file; 
	
	/** Private constructor. ConfigReader has to be initialized with a file. */
	@SuppressWarnings("unused")
	private ConfigReader() {}
	
	/**
	 * Custom constructor. Sets the file to be used for processing.
	 * @param file The configuration file.
	 */
	public ConfigReader(File file) {
		this();
		
		this.file = file;
	}
	
	/**
	 * Read model file name from configuration file.
	 * @return If a element with key tag {@link ConfigReader#TAG_MODEL} was found, the corresponding value will be returned. Else an empty string will be returned.
	 * @throws IOException
	 */
	public String readModelFilename() throws IOException {
		// Decodes as UTF-8, while readItems uses FileReader with the platform default charset.
		BufferedReader reader = new BufferedReader(new InputStreamReader(
				new FileInputStream(file), "utf-8"));
		
		String curLine;
		boolean hasModelElement = false;

		// Stops at the first line starting with MODEL. The reader is closed on every path,
		// including errors.
		try {
			do {
				curLine = reader.readLine();
				if (curLine != null) {
					hasModelElement = curLine.trim().startsWith(TAG_MODEL);
				}
			} while (curLine != null && !hasModelElement);
		}
		catch (IOException e) {
			reader.close();
			throw e;
		}
		catch (RuntimeException re) {
			reader.close();
			throw re;
		}
		
		reader.close();
		
		String modelFilename;
		
		if (hasModelElement) {
			// Get path of the model from the config file
			String[] strCmd = curLine.split(CMD_DELIMITER);
			// For example, "MODEL = plant.mdl" gives "plant.mdl". A MODEL line without a value
			// gives "".
			modelFilename = strCmd.length > 1 ? strCmd[1].trim() : "";
		} else {
			modelFilename = "";
		}
		
		return modelFilename;
	}
	
	/**
	 * @return the model file named in the configuration file, null if it names none
	 */
	public File getModelFile() throws IOException {
		String modelFilename = readModelFilename();
		return modelFilename.isEmpty() ? null : new File(modelFilename);
	}

	/**
	 * Read interface elements from file.
	 * @param model The current Simulink model.
	 * @throws IOException
	 * @throws Exception
	 */
	public void readItems(Model model) throws IOException, Exception {
		BufferedReader reader = new BufferedReader(new FileReader(file));
		
		try {
			// The mark lets element readers reset and re-read the key line themselves. That line must
			// be under 1024 characters, or reset fails.
			reader.mark(1024);
			String curLine = reader.readLine();
			while(curLine != null) {
				curLine = curLine.trim();
				String curKey = getConfigurationKey(curLine);
				
				// Lines with any other key, including blank and malformed lines, are skipped.
				if(curKey.equals("VARIABLE")) {
					VariableViewer curElement = new VariableViewer();
					reader.reset();
					curElement.readConfigData(reader);
					elements.add(curElement);
				} else if(curKey.equals(MaskParameterEditor.TAG_BLOCK)) {
					MaskParameterEditor curElement = new MaskParameterEditor();
					reader.reset();
					curElement.readConfigData(reader, model);
					elements.add(curElement);
				}
				
				reader.mark(1024);
				curLine = reader.readLine();
			}
		} finally {
			reader.close();
		}
	}
	
	/**
	 * Extract configuration value from input.
	 * @param key Key tag of the input string.
	 * @param cmd Input string.
	 * @return Value of the configuration element (empty string if key tag did not match)
	 */
	static String getConfigurationValue(String key, String cmd) {
		// For example, "GAIN = 2" with key GAIN gives "2". A line with a second "=" or another key
		// gives "".
		String value;
		String[] splitCmd = cmd.split(CMD_DELIMITER);
		if (splitCmd.length == 2 && splitCmd[0].trim().equals(key))
			value = splitCmd[1].trim();
		else
			value = "";
		
		return value;
	}
	
	/**
	 * Get the created interface elements.
	 * @return List of interface elements.
	 */
	public List<Element> getElements() {
		return elements;
	}
	
	/**
	 * Get key tag from input.
	 * @param cmd Input string from configuration file.
	 * @return Key tag (empty string if the input is malformed)
	 */
	static String getConfigurationKey(String cmd) {
		String key;
		
		// "ALIAS" and "KEY=" both give a key, since the trailing empty part is dropped. "A=B=C"
		// gives "".
		String[] splitCmd = cmd.split(CMD_DELIMITER);
		if (splitCmd.length != 1 && splitCmd.length !=2)
			key = "";
		else
			key = splitCmd[0].trim();
		
		return key;
	}
}
