package at.lcm.x2c.core.structure;

import at.lcm.x2c.utils.ControllerDataType;

import java.io.File;
import java.io.IOException;

/**
 * Content of the FlashTable and its export to source and header file.
 */
public class FlashTableContent extends TableContent {

	/**
	 * Default name of the FlashTable files is "FlashTable".
	 */
	static final String FILE_NAME = "FlashTable";

	/**
	 * File names are relative to directory (the working directory when it is null).
	 */
	static final String C_SOURCE_NAME = FILE_NAME + ".c";

	static final String C_HEADER_NAME = FILE_NAME + ".h";

	@Override
	public void addContent(ControllerParameter parameter) throws Exception {
		// Only FLASH parameters are included into the flash table
		if (parameter.isFlashArray()) {
			super.addContent(parameter);
		}
	}

	@Override
	public String getContentString(ControllerDataType type, String separator) {
		StringBuilder builder = new StringBuilder();

		builder.append("const ");
		builder.append(type.getName() + " ");
		// Example for a type named int16 with 3 entries: const int16 FlashTable_int16[3] = {...};
		builder.append(getVariableName(type) + "[" + getSize(type) + "] = ");
		builder.append("{" + super.getContentString(type, separator) + "};");

		return builder.toString();
	}

	@Override
	public String getVariableName(ControllerDataType type) {
		return "FlashTable_" + type.getName();
	}

	@Override
	public void writeContent() throws IOException {
		// The source is written before the header. Each file has its own CodeWriter, so an
		// existing file is backed up before being overwritten.
		writeSource();
		writeHeader();
	}

	/**
	 * Writes the source file.
	 */
	private void writeSource() throws IOException {
		CodeWriter cw = new CodeWriter(new File(directory, C_SOURCE_NAME).getPath(), 0, 120, "/*", "*/");
		cw.writeGeneratedHeader();
		cw.writeLine("#include \"" + C_HEADER_NAME + "\"");

		if (this.hasContent()) {
			// Write all variables
			for (ControllerDataType type : this.getTypes()) {
				cw.writeNewLine();
				// Wrapping at commas keeps long initializer lists broken between elements. The
				// writeLine that follows flushes the last partial line.
				cw.appendWrap(this.getContentString(type, ","), ",");
				cw.writeLine("", 0);
			}
		} else {
			cw.writeNewLine();
			cw.drawLine('*');
			cw.writeCommentLine("No FLASH tables",
					CodeWriter.StringAlignment.center);
			cw.drawLine('*');
		}

		cw.writeAndClose();
	}

	/**
	 * Writes the header file.
	 */
	private void writeHeader() throws IOException {
		CodeWriter cw = new CodeWriter(new File(directory, C_HEADER_NAME).getPath(), 0, 120, "/*", "*/");

		// Write the doxygen header
		String briefDesc = "Generated FLASH table file.";
		cw.writeGeneratedDoxygenHeader(briefDesc, null, true);

		cw.writeGeneratedHeader();

		// "FlashTable.h" becomes "FLASHTABLE_H", giving the guard __FLASHTABLE_H__.
		String headerDefine = C_HEADER_NAME.toUpperCase().replace(".", "_");
		cw.writeLine("#ifndef __" + headerDefine + "__");
		cw.writeLine("#define __" + headerDefine + "__");
		cw.writeNewLine();
		cw.writeLine("#include \"Target.h\"", 0);

		if (this.hasContent()) {
			// Write all variables
			for (ControllerDataType type : this.getTypes()) {
				cw.writeNewLine();
				cw.writeLine("extern const " + type.getName() + " "
						+ getVariableName(type) + "[" + getSize(type) + "];");
			}
		} else {
			cw.writeNewLine();
			cw.drawLine('*');
			cw.writeCommentLine("No FLASH tables",
					CodeWriter.StringAlignment.center);
			cw.drawLine('*');
		}

		cw.writeNewLine();
		cw.writeLine("#endif");

		cw.writeAndClose();
	}
}
