package at.lcm.x2c.core.structure;

import at.lcm.bu21.general.dtypes.TData;
import at.lcm.bu21.general.dtypes.TNumeric;
import at.lcm.bu21.general.dtypes.TString;
import at.lcm.x2c.utils.LibraryUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A close-to-generic class for handling conversion and revertion of (mask)
 * parameters in a script-like language.
 */
public class ScriptParameterConversion implements ParameterConversion {
	private static final long serialVersionUID = 1L;
	private final static Logger logger = LogManager.getLogger();
	private Implementation implementation;
	private ScriptLanguage language;

	/**
	 * Each constant carries the engine name passed to ScriptEngineManager, the folder name under
	 * "Conversion", the file suffix and the comment markers handed to CodeWriter. Python's end
	 * marker is empty because its comments end at the line break.
	 */
	public enum ScriptLanguage {
		Python("Python", "python", "py", "#", "", CodeWriter.ProgrammingLanguage.PYTHON), JavaScript("JavaScript",
				"JavaScript", "js", "/*", "*/", CodeWriter.ProgrammingLanguage.JAVASCRIPT);

		String name;
		String jsr223Name;
		String suffix;
		String startComment;
		String endComment;
		CodeWriter.ProgrammingLanguage progLanguage;

		private ScriptLanguage(String name, String jsr223Name, String suffix, String startComment, String endComment,
				CodeWriter.ProgrammingLanguage progLanguage) {
			this.name = name;
			this.jsr223Name = jsr223Name;
			this.suffix = suffix;
			this.startComment = startComment;
			this.endComment = endComment;
			this.progLanguage = progLanguage;
		}
	}

	/**
	 * These prefixes form the variable names that user scripts read and assign, e.g. mask
	 * parameter "Kp" becomes "mp_Kp". Renaming them breaks every script already written.
	 */
	private static final String MASKPARAM_PREFIX = "mp_";
	private static final String CTRLPARAM_PREFIX = "cp_";
	private static final String BLOCKPARAM_PREFIX = "bp_";

	private static final String SAMPLETIME_VARNAME = BLOCKPARAM_PREFIX + "ts";

	/**
	 * Package private constructor for implementations that want to take a default
	 * value.
	 * 
	 * @param impl Reference to the implementation for which the conversion is to be
	 *             performed for
	 */
	ScriptParameterConversion(Implementation impl) {
		this.implementation = impl;
		// Implementations that use this constructor always get JavaScript until readFromXml
		// replaces the language.
		this.language = ScriptLanguage.JavaScript;
	}

	/**
	 * Public constructor
	 * 
	 * @param impl Reference to the implementation for which the conversion is to be
	 *             performed for
	 * @param lang Language to be chosen
	 */
	public ScriptParameterConversion(Implementation impl, ScriptLanguage lang) {
		this.implementation = impl;
		this.language = lang;
	}

	@Override
	public void writeToXml(XMLStreamWriter xmlWriter) throws XMLStreamException {
		// Writes the enum constant name, e.g. "Python", which is exactly what valueOf in
		// readFromXml expects back.
		xmlWriter.writeAttribute("Language", language.toString());
	}

	@Override
	public void readFromXml(XMLStreamReader xmlReader) throws XMLStreamException {
		// A missing attribute makes valueOf throw NullPointerException, and an unknown name makes
		// it throw IllegalArgumentException.
		this.language = ScriptLanguage.valueOf(xmlReader.getAttributeValue(null, "Language"));
	}

	/**
	 * Create the script files for this implementation of code generation.
	 * 
	 * @param libraryRootPath Top-Level library directory in the filesystem
	 * @throws IOException If the files could not be written to disk
	 * @throws Exception   If any calls with some other error cause occur to writing
	 *                     of project files
	 */
	@Override
	public void writeFiles(File libraryRootPath) throws IOException, Exception {
		logger.entry();

		writeConvertFile(libraryRootPath);
		writeRevertFile(libraryRootPath);

		logger.exit();
	}

	/**
	 * Get a script engine that represents the scripting engine using a certain
	 * language.
	 * 
	 * @return The scripting engine
	 */
	private ScriptEngine getEngine() {
		ScriptEngineManager manager = new ScriptEngineManager();
		// getEngineByName returns null when no engine is registered under this name, so the first
		// engine.put in the callers then fails.
		return manager.getEngineByName(this.language.jsr223Name);
	}

	/**
	 * Get the script path from the file name of the model and the block. This is of
	 * the form "../Conversion/<Language>".
	 * 
	 * @return The determined script path
	 * @throws FileNotFoundException When model is unavailable
	 */
	private File getScriptPath() throws FileNotFoundException {
		// A block with its own XML file looks for scripts in "<folder of that
		// file>/../Conversion/<Language>/". Otherwise the path is built from the model file as
		// "<model folder>/../Library/<library name>/Conversion/<Language>/".
		ControlBlock block = ((ControlBlock) this.implementation.getDedicatedBlock());
		File path;

		if (block.xmlFile != null) {
			path = new File(block.xmlFile.getParentFile() + File.separator + ".." + File.separator + "Conversion"
					+ File.separator + this.language.name + File.separator);
		} else {
			if (block.getModel() == null || block.getModel().getXmlFile() == null) {
				throw new FileNotFoundException("Script path not found");
			}
			path = new File(block.getModel().getXmlFile().getParentFile() + File.separator + ".." + File.separator
					+ "Library" + File.separator + block.getLibraryName() + File.separator + "Conversion"
					+ File.separator + this.language.name + File.separator);
		}
		return path;
	}

	/**
	 * Convert the parameter values to controller representation
	 * 
	 * @throws Exception If any error occurs that will prevent the conversion of
	 *                   parameters
	 */
	@Override
	public void convertParameters() throws Exception {
		ControlBlock actBlock = this.implementation.getDedicatedBlock();
		ScriptEngine engine = this.getEngine();

		// Set the sample time
		double sampleTime = actBlock.getModel().getSampleTime() * actBlock.getSampleTimeFactor();
		engine.put(SAMPLETIME_VARNAME, sampleTime);

		// Set the mask parameters:
		// Supported input parameter types:
		// This list decides what types are feasible as input parameters
		// Not all supported types can be handled by the code generation
		// TString: Scalar and two-dimensional arrays of chars
		// TNumeric: Only scalars as each block may treat arrays differently
		String[] maskParamNames = actBlock.getMask().getMaskParameterNames();
		// Real scalar numerics are bound as double and strings as String. Any other type aborts
		// before the script runs, so no controller parameter is touched.
		for (String maskParamName : maskParamNames) {
			MaskParameter maskParam = actBlock.getMask().getMaskParameter(maskParamName);
			TData value = maskParam.getMaskDataType().getData();
			if ((value instanceof TNumeric) && ((TNumeric) value).isReal() && ((TNumeric) value).isScalar()) {
				engine.put(MASKPARAM_PREFIX + maskParamName, ((TNumeric) value).getReal(0, 0));
			} else if (value instanceof TString) {
				engine.put(MASKPARAM_PREFIX + maskParamName, ((TString) value).getString());
			} else {
				throw new Exception("Only TString and TNumeric scalar & real types are being supported yet");
			}
		}

		// Run the script
		try (FileReader scriptReader = new FileReader(new File(getScriptPath(), getConvertScriptName()))) {
			engine.eval(scriptReader);
		}

		// Get the controller parameters:
		// Supported output parameter types:
		// This list decides what types are feasible as output parameters
		// Array parameters are not supported yet
		String[] ctrlParamNames = this.implementation.getControllerParameterNames();
		// Every saveable, non-array parameter must be assigned by the script as "cp_<name>". An
		// unset variable gives null and a NullPointerException, and a non-number gives a
		// ClassCastException. Parameters handled before an array one have already been updated
		// when the exception is thrown.
		for (String ctrlParamName : ctrlParamNames) {
			ControllerParameter ctrlParam = this.implementation.getControllerParameter(ctrlParamName);
			if (ctrlParam.isArray()) {
				throw new Exception("Only non-array controller parameters are being supported yet");
			} else if (ctrlParam.isSaveable()) {
				ctrlParam.setValue(((Number) engine.get(CTRLPARAM_PREFIX + ctrlParamName)).doubleValue());
			}
		}
	}

	/**
	 * Revert the parameter values from controller representation
	 * 
	 * @throws Exception If any error occurs that will prevent the reversion of
	 *                   parameters
	 */
	@Override
	public void revertParameters() throws Exception {
		ControlBlock actBlock = this.implementation.getDedicatedBlock();
		ScriptEngine engine = this.getEngine();

		// Set the sample time
		double sampleTime = actBlock.getModel().getSampleTime() * actBlock.getSampleTimeFactor();
		// Same binding as in convertParameters, so both scripts see the same "bp_ts" value.
		engine.put(SAMPLETIME_VARNAME, sampleTime);

		// Set the controller parameters:
		// Supported input parameter types:
		// This list decides what types are feasible as input parameters
		// Array parameters are not supported yet
		String[] ctrlParamNames = this.implementation.getControllerParameterNames();
		for (String ctrlParamName : ctrlParamNames) {
			ControllerParameter ctrlParam = this.implementation.getControllerParameter(ctrlParamName);
			if (ctrlParam.isArray()) {
				throw new Exception("Only non-array controller parameters are being supported yet");
			} else if (ctrlParam.isSaveable()) {
				// Only element (0, 0) is passed, which is the whole value for the scalar
				// parameters allowed here.
				engine.put(CTRLPARAM_PREFIX + ctrlParamName, ctrlParam.getData().getReal(0, 0));
			}
		}

		// Run the script
		try (FileReader scriptReader = new FileReader(new File(getScriptPath(), getRevertScriptName()))) {
			// The type check on controller parameters runs before this eval. An array parameter
			// therefore aborts before the revert script is executed.
			engine.eval(scriptReader);
		}

		// Get the mask parameters representation:
		// Supported output parameter types:
		// This list decides what types are feasible as output parameters
		// Not all supported types can be handled by the code generation
		String[] maskParamNames = actBlock.getMask().getMaskParameterNames();
		for (String maskParamName : maskParamNames) {
			MaskParameter maskParam = actBlock.getMask().getMaskParameter(maskParamName);
			TData value = maskParam.getMaskDataType().getData();
			if ((value instanceof TNumeric) && ((TNumeric) value).isReal() && ((TNumeric) value).isScalar()) {
				// The cast to Number accepts both integer and floating results from the script.
				// The value is stored as text, e.g. 2 becomes "2.0".
				maskParam.setValue(Double.toString(((Number) engine.get(MASKPARAM_PREFIX + maskParamName)).doubleValue()));
			} else if (value instanceof TString) {
				// The script must assign a string here. Any other object throws
				// ClassCastException.
				maskParam.setValue((String) engine.get(MASKPARAM_PREFIX + maskParamName));
			} else {
				throw new Exception("Only TString and TNumeric scalar & real types are being supported yet");
			}
		}
	}

	/**
	 * Get the ConversionType, i.e. the type of conversion being implemented
	 * 
	 * @return The type of conversion
	 */
	@Override
	public ConversionType getType() {
		switch (this.language) {
		case Python:
			return ConversionType.Python;
		case JavaScript:
			return ConversionType.JavaScript;
		default:
			// Only reachable if a ScriptLanguage constant is added without a matching case.
			throw new java.lang.IllegalStateException("Invalid language type");
		}
	}

	/**
	 * Create the script file that contains a method to convert the parameters from
	 * block representation to C target
	 * 
	 * @throws Exception If any error occurs that will prevent the conversion of
	 *                   parameters
	 */
	private void writeConvertFile(File libRootPath) throws Exception {
		// Section order defines the generated file: header, user imports, documented inputs, user
		// conversion code, documented outputs. The user code sections are the only places meant
		// for hand-written code.
		CodeWriter cw = getCodeWriter(libRootPath, getConvertScriptName());
		try {

		// File header
		cw.writeHeader(this.implementation.getDedicatedBlock().getLicense(), this.language.progLanguage);
		cw.writeNewLine();

		// Start external modules section
		cw.writeUserCodeSection("ExternalModules", "");
		cw.writeNewLine();

		// Input data
		writeSampleTimeVariable(cw);
		cw.writeNewLine();
		cw.writeCommentLine("Mask parameter values", 0);
		writeMaskParameterList(cw);
		cw.writeNewLine();

		// Conversion code
		cw.writeUserCodeSection("Convert", "");
		cw.writeNewLine();

		// Output data
		cw.writeCommentLine("Controller parameter values", 0);
		writeControllerParameterList(cw);
		cw.writeNewLine();

		} finally {
			cw.close();
		}
	}

	/**
	 * Create the script file that contains a method to revert the parameters from
	 * C target to block representation
	 * 
	 * @throws Exception If any error occurs that will prevent the reversion of
	 *                   parameters
	 */
	private void writeRevertFile(File libRootPath) throws Exception {
		CodeWriter cw = getCodeWriter(libRootPath, getRevertScriptName());
		try {

		// File header
		cw.writeHeader(this.implementation.getDedicatedBlock().getLicense(), this.language.progLanguage);
		cw.writeNewLine();

		// Description section and external module section do not contain anything, but
		// may be used by the developer.
		cw.writeUserCodeSection("Description", "");
		cw.writeNewLine();
		cw.writeUserCodeSection("ExternalModules", "");
		cw.writeNewLine();

		// Input data
		writeSampleTimeVariable(cw);
		cw.writeNewLine();
		cw.writeCommentLine("Controller parameter values", 0);
		writeControllerParameterList(cw);
		cw.writeNewLine();

		// Reversion code
		cw.writeUserCodeSection("Revert", "");
		cw.writeNewLine();

		// Output data
		cw.writeCommentLine("Mask parameter values", 0);
		writeMaskParameterList(cw);
		cw.writeNewLine();

		} finally {
			cw.close();
		}
	}

	/**
	 * Attach a list of mask parameters to a {@link CodeWriter} with supported data
	 * types as comments. For each mask parameter, the variable name is of the form
	 * "mp_&lt;PARAMETER_NAME&gt;".
	 * 
	 * @param codeWriter {@link CodeWriter} object to attach the comments to
	 * @throws IOException If code cannot be written
	 * @throws Exception   If data type is not supported
	 * @see CodeWriter
	 */
	private void writeMaskParameterList(CodeWriter codeWriter) throws IOException, Exception {
		ControlBlock actBlock = this.implementation.getDedicatedBlock();
		// Supported parameter types:
		// Only real scalar numerics and strings are supported yet
		String[] maskParamNames = actBlock.getMask().getMaskParameterNames();
		for (String maskParamName : maskParamNames) {
			MaskParameter maskParam = actBlock.getMask().getMaskParameter(maskParamName);
			TData value = maskParam.getMaskDataType().getData();
			// These type checks mirror convertParameters and revertParameters, so the listed
			// variables match what is bound at run time.
			if ((value instanceof TNumeric) && ((TNumeric) value).isReal() && ((TNumeric) value).isScalar()) {
				codeWriter.writeCommentLine(MASKPARAM_PREFIX + maskParamName + " (Number)", 0);
			} else if (value instanceof TString) {
				codeWriter.writeCommentLine(MASKPARAM_PREFIX + maskParamName + " (String)", 0);
			} else {
				throw new Exception("Only TString and TNumeric scalar & real types are being supported yet");
			}
		}
	}

	/**
	 * Attach the sample time variable to a {@link CodeWriter} with supported data
	 * types as comments.
	 * 
	 * @param codeWriter {@link CodeWriter} object to attach the comments to
	 * @throws IOException If code cannot be written
	 * @see CodeWriter
	 */
	private void writeSampleTimeVariable(CodeWriter codeWriter) throws IOException {
		codeWriter.writeCommentLine("Block sample time", 0);
		codeWriter.writeCommentLine(SAMPLETIME_VARNAME, 0);
	}

	/**
	 * Attach a list of (output) controller parameters to a {@link CodeWriter} with
	 * supported data types as comments. For each controller parameter, the variable
	 * name is of the form "cp_&lt;PARAMETER_NAME&gt;".
	 * 
	 * @param codeWriter {@link CodeWriter} object to attach the comments to
	 * @throws IOException If code cannot be written
	 * @throws Exception   If data type is not supported
	 * @see CodeWriter
	 */
	private void writeControllerParameterList(CodeWriter codeWriter) throws IOException, Exception {
		// Supported output parameter types:
		// This list decides what types are feasible as output parameters
		// Array parameters are not supported yet
		String[] ctrlParamNames = this.implementation.getControllerParameterNames();
		for (String ctrlParamName : ctrlParamNames) {
			ControllerParameter ctrlParam = this.implementation.getControllerParameter(ctrlParamName);
			if (ctrlParam.isArray()) {
				throw new Exception("Only non-array controller parameters are being supported yet");
			} else if (ctrlParam.isSaveable()) {
				// The comment uses getName() while the runtime binding uses the name from the
				// list. Both must agree, or the documented variable differs from the bound one.
				codeWriter.writeCommentLine(CTRLPARAM_PREFIX + ctrlParam.getName(), 0);
			}
		}
	}

	/**
	 * Create a new {@link CodeWriter} suitable for object-internal use. The file is
	 * put into the library's conversion directory, in a sub-directory named after
	 * the script language.
	 * 
	 * @param libRootPath top-level library directory in the filesystem
	 * @param fileName    Name of the script to be written
	 * @return The created CodeWriter object
	 * @throws IOException If parent directory could not be created
	 */
	private CodeWriter getCodeWriter(File libRootPath, String fileName) throws IOException {
		ControlBlock actBlock = this.implementation.getDedicatedBlock();
		// Files are written below the library's conversion directory, in a folder named after the
		// language. The maximum line width is 120.
		File convDir = new File(LibraryUtils.getConversionDirectory(actBlock.getLibraryName(), libRootPath.toString()),
				this.language.name);
		File scriptFile = new File(convDir, fileName);
		// Creates any missing folders so CodeWriter can open the file.
		scriptFile.getParentFile().mkdirs();
		return new CodeWriter(scriptFile.toString(), 0, 120, this.language.startComment, this.language.endComment);
	}

	/**
	 * Get the parameter convert script name.
	 * 
	 * @return The script name as of form "Convert_", plus
	 *         "&lt;implementation.getDedicatedBlock.getName&gt;", plus "_",
	 *         plus"&lt;implementation.getName&gt;, plus "." plus suffix of current
	 *         file type.
	 */
	private String getConvertScriptName() {
		// For example, block "Gain", implementation "Impl1" and Python give
		// "Convert_Gain_Impl1.py". getScriptPath must find the same name at run time.
		String name = "Convert_" + this.implementation.getDedicatedBlock().getName() + "_"
				+ this.implementation.getName() + "." + this.language.suffix;
		return name;
	}

	/**
	 * Get the parameter revert script name.
	 * 
	 * @return The script name as of form "Revert_", plus
	 *         "&lt;implementation.getDedicatedBlock.getName&gt;", plus "_",
	 *         plus"&lt;implementation.getName&gt;, plus "." plus suffix of current
	 *         file type.
	 */
	private String getRevertScriptName() {
		String name = "Revert_" + this.implementation.getDedicatedBlock().getName() + "_"
				+ this.implementation.getName() + "." + this.language.suffix;
		return name;
	}
}
