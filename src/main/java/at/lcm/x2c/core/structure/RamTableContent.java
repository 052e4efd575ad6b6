/*
 * Collects the values of array parameters that are not flash arrays, grouped by data type, and
 * generates RamTable.c and RamTable.h from them. For each type, the source holds a writable array
 * plus a constant init array with the values, and initRamTables copies every init array into its
 * writable array element by element. The header declares that function and the writable arrays as
 * extern. When no parameter was added, both files get only a centered "No RAM tables" banner
 * instead.
 */
package at.lcm.x2c.core.structure;

import at.lcm.x2c.utils.ControllerDataType;

import java.io.File;
import java.io.IOException;

/**
 * Creates a source file containing all the non-flash arrays.
 * 
 * 
 */
public class RamTableContent extends TableContent {

	static final String FILE_NAME = "RamTable";
	static final String C_SOURCE_NAME = FILE_NAME + ".c";
	static final String C_HEADER_NAME = FILE_NAME + ".h";
	static final String INITFUN_NAME = "initRamTables";

	private static final int INDENT_SIZE = 4;

	@Override
	public void addContent(ControllerParameter param) throws Exception {
		// Flash arrays are skipped here, and the superclass then keeps only parameters that are
		// arrays, so a value reaches the table only if it is an array and not a flash array.
		if (!param.isFlashArray()) {
			super.addContent(param);
		}
	}

	@Override
	public String getContentString(ControllerDataType type, String separator) {
		StringBuilder builder = new StringBuilder();
		// Builds the constant initializer. For example, two parameters of a type named int16 with
		// 3 and 2 columns give "static const int16 RamTable_int16_init[5] = {...};", where the
		// size is the summed column count.
		builder.append("static const " + type.getName() + " ");
		builder.append(getInitVariableName(type) + "[" + getSize(type) + "] = ");
		builder.append("{" + super.getContentString(type, separator) + "};");
		return builder.toString();
	}

	@Override
	public String getVariableName(ControllerDataType type) {
		return FILE_NAME + "_" + type.getName();
	}

	private String getInitVariableName(ControllerDataType type) {
		return getVariableName(type) + "_init";
	}

	@Override
	public void writeContent() throws IOException {
		writeSource();
		writeHeader();
	}

	private void writeHeader() throws IOException {
		CodeWriter cw = new CodeWriter(new File(directory, C_HEADER_NAME).getPath(), 0, 120, "/*", "*/");
		cw.writeGeneratedDoxygenHeader("Generated RAM table file.", null, true);
		cw.writeGeneratedHeader();
		// RamTable.h upper-cased with the dot replaced gives RAMTABLE_H, so the guard macro
		// becomes __RAMTABLE_H__.
		String headerDefine = C_HEADER_NAME.toUpperCase().replace(".", "_");
		cw.writeLine("#ifndef __" + headerDefine + "__");
		cw.writeLine("#define " + "__" + headerDefine + "__");
		cw.writeNewLine();
		// add include files
		cw.writeLine("#include \"Target.h\"", 0);

		if (hasContent()) {

			cw.writeNewLine();
			cw.writeLine("/* public prototypes */");
			// add public methods
			cw.writeLine("void " + INITFUN_NAME + "(void);");
			cw.writeNewLine();

			for (ControllerDataType type : getTypes()) {
				cw.writeLine("extern " + type.getName() + " " + getVariableName(type) + "[" + getSize(type) + "];");
			}
		} else {
			cw.writeNewLine();
			cw.drawLine('*');
			cw.writeCommentLine("No RAM tables", CodeWriter.StringAlignment.center);
			cw.drawLine('*');
		}
		cw.writeNewLine();
		cw.writeLine("#endif");
		cw.writeAndClose();

	}

	private void writeSource() throws IOException {
		CodeWriter cw = new CodeWriter(new File(directory, C_SOURCE_NAME).getPath(), 0, 120, "/*", "*/");
		// write fileheader
		cw.writeGeneratedHeader();

		// add include files
		cw.writeLine("#include \"" + C_HEADER_NAME + "\"", 0);

		if (hasContent()) {

			int indent1 = INDENT_SIZE;
			int indent2 = INDENT_SIZE + INDENT_SIZE;

			cw.writeNewLine();
			// add table variables
			ControllerDataType[] types = getTypes();
			// The writable arrays are declared first and the init arrays follow. Both loops walk
			// the same getTypes order, so declarations and initializers line up per type.
			for (ControllerDataType type : types) {
				cw.writeLine(type.getName() + " " + getVariableName(type) + "[" + getSize(type) + "];");
			}

			for (ControllerDataType type : types) {
				cw.writeNewLine();
				cw.appendWrap(getContentString(type, ","), ",");
				cw.writeLine("");
			}

			cw.writeNewLine();
			// add public methods
			cw.writeLine("void " + INITFUN_NAME + "()");
			cw.writeLine("{");
			cw.writeLine("uint16 i;", indent1);

			for (ControllerDataType type : types) {
				cw.writeNewLine();
				// Copies the init values into the writable array at runtime, one loop per type,
				// with the loop at indent 4 and its body at indent 8.
				cw.writeLine("for (i = 0; i < " + getSize(type) + "; i++)", indent1);
				cw.writeLine("{", indent1);
				cw.writeLine(getVariableName(type) + "[i] = " + getInitVariableName(type) + "[i];", indent2);
				cw.writeLine("}", indent1);
			}

			cw.writeLine("}");
		} else {
			cw.writeNewLine();
			cw.drawLine('*');
			cw.writeCommentLine("No RAM tables", CodeWriter.StringAlignment.center);
			cw.drawLine('*');
		}
		cw.writeAndClose();
	}
}
