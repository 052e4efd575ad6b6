package at.lcm.x2c.utils;

import at.lcm.x2c.core.structure.CodeWriter;

import java.io.IOException;

/**
 * Helpers for generated C files.
 */
public class CCodeWriterUtils {

	/**
	 * Opens the C++ linkage wrapper of a C header.
	 */
	public static void writeCPlusPlusHeader(CodeWriter cw, int pos) throws IOException {
		cw.writeLine("#ifdef __cplusplus", pos);
		cw.writeLine("extern \"C\" {", pos);
		cw.writeLine("#endif", pos);
	}

	/**
	 * Closes the C++ linkage wrapper of a C header.
	 */
	public static void writeCPlusPlusFooter(CodeWriter cw, int pos) throws IOException {
		cw.writeLine("#ifdef __cplusplus", pos);
		cw.writeLine("}", pos);
		cw.writeLine("#endif", pos);
	}
}
