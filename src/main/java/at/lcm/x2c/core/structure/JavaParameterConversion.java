/*
 * Runs an implementation's parameter conversion through a Java class looked up by name at runtime,
 * and can write a source skeleton for that class. The name is built from the dedicated block's
 * library name in lower case and the implementation's full name. Each convert or revert loads the
 * class by reflection, creates a new instance through its no-argument constructor and binds it to
 * the implementation before calling it. The XML methods write and read nothing, because the class
 * name is derived again from the implementation each time.
 */
package at.lcm.x2c.core.structure;

import java.io.File;

import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * Conversion through the library class at.lcm.x2c.library.&lt;lib&gt;.ConvFnc_&lt;Block&gt;_&lt;Impl&gt;.
 * The class is taken from the class path (the library's Java/&lt;Lib&gt;.jar when installed).
 */
public class JavaParameterConversion implements ParameterConversion
{
	private static final long serialVersionUID = 1L;

	private static final String PACKAGE_PREFIX = "at.lcm.x2c.library.";

	private Implementation implementation;

	public JavaParameterConversion(Implementation impl)
	{
		this.implementation = impl;
	}

	@Override
	public void writeToXml(XMLStreamWriter xmlWriter)
	{
	}

	@Override
	public void readFromXml(XMLStreamReader xmlReader)
	{
	}

	private String getPackageName()
	{
		// For a library named MyLib this yields at.lcm.x2c.library.mylib.
		return PACKAGE_PREFIX + implementation.getDedicatedBlock().getLibraryName().toLowerCase();
	}

	private String getClassName()
	{
		return "ConvFnc_" + implementation.getFullName();
	}

	/** Creates the conversion function object and binds it to the implementation */
	private JavaConversionFunction getFunction() throws Exception
	{
		// A missing class raises ClassNotFoundException, and a class that does not extend
		// JavaConversionFunction fails at the cast; both reach the caller of convertParameters or
		// revertParameters.
		Class<?> cls = Class.forName(getPackageName() + "." + getClassName());
		JavaConversionFunction fnc = (JavaConversionFunction) cls.getDeclaredConstructor().newInstance();
		// Binding must come before any call, because every accessor of the function goes through
		// this implementation reference.
		fnc.setImplementation(implementation);
		return fnc;
	}

	@Override
	public void convertParameters() throws Exception
	{
		getFunction().convertMaskToImplementation();
	}

	@Override
	public void revertParameters() throws Exception
	{
		getFunction().convertImplementationToMask();
	}

	/** Writes the source skeleton of the conversion class below &lt;root&gt;/&lt;Lib&gt;/Java/src */
	@Override
	public void writeFiles(File libraryRootPath) throws Exception
	{
		ControlBlock block = implementation.getDedicatedBlock();
		// For root R and library MyLib this is R/MyLib/Java/src/at/lcm/x2c/library/mylib, so the
		// file lies in the folder that matches its package.
		File dir = new File(libraryRootPath, block.getLibraryName() + File.separator + "Java" + File.separator + "src"
				+ File.separator + getPackageName().replace('.', File.separatorChar));
		dir.mkdirs();
		CodeWriter cw = new CodeWriter(new File(dir, getClassName() + ".java").toString(), 0, 120, "/*", "*/");
		cw.writeHeader(block.getLicense(), CodeWriter.ProgrammingLanguage.JAVA);
		cw.writeLine("package " + getPackageName() + ";", 0);
		cw.writeNewLine();
		cw.writeLine("import at.lcm.bu21.general.dtypes.TNumeric;", 0);
		cw.writeLine("import at.lcm.x2c.core.structure.*;", 0);
		cw.writeNewLine();
		cw.writeLine("public class " + getClassName() + " extends JavaConversionFunction {", 0);
		cw.writeNewLine();
		cw.writeLine("private static final long serialVersionUID = 1L;", 4);
		cw.writeNewLine();
		cw.writeLine("@Override", 4);
		cw.writeLine("public void convertMaskToImplementation() throws Exception {", 4);
		writeGetters(cw, block);
		// The user section sits between the getters and the setters. Hand-written code can
		// therefore read each nameMaskVal and must leave each nameCtrVal holding the result that
		// the following lines store.
		cw.writeUserCodeSection("Convert", "");
		for (String name : implementation.getControllerParameterNames())
			cw.writeLine("setImplementationParameterData(\"" + name + "\", " + name + "CtrVal);", 8);
		cw.writeLine("}", 4);
		cw.writeNewLine();
		cw.writeLine("@Override", 4);
		cw.writeLine("public void convertImplementationToMask() throws Exception {", 4);
		writeGetters(cw, block);
		cw.writeUserCodeSection("Revert", "");
		for (String name : block.getMask().getMaskParameterNames())
			cw.writeLine("getMaskParameter(\"" + name + "\").setValue(" + name + "MaskVal.getValue());", 8);
		cw.writeLine("}", 4);
		cw.writeLine("}", 0);
		cw.close();
	}

	/**
	 * Both generated methods begin with this same block: one local per mask parameter, typed and
	 * cast to the simple class name of its mask data type, then one TNumeric local per controller
	 * parameter.
	 */
	private void writeGetters(CodeWriter cw, ControlBlock block) throws Exception
	{
		cw.writeCommentLine("Get Mask", 8);
		for (String name : block.getMask().getMaskParameterNames())
		{
			String type = block.getMask().getMaskParameter(name).getMaskDataType().getClass().getSimpleName();
			cw.writeLine(type + " " + name + "MaskVal = (" + type + ") getMaskParameter(\"" + name + "\").getMaskDataType();", 8);
		}
		cw.writeCommentLine("Get Implementation Parameters", 8);
		for (String name : implementation.getControllerParameterNames())
			cw.writeLine("TNumeric " + name + "CtrVal = getImplementationParameterData(\"" + name + "\");", 8);
	}

	@Override
	public ConversionType getType()
	{
		return ConversionType.Java;
	}
}
