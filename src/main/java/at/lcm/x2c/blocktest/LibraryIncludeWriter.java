package at.lcm.x2c.blocktest;

import at.lcm.x2c.core.structure.ControlBlock;
import at.lcm.x2c.core.structure.BlockLicense;
import at.lcm.x2c.core.structure.CodeWriter;
import at.lcm.x2c.core.structure.Block;
import at.lcm.x2c.utils.LibraryUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;

/**
 * Writes the C-header files for the blockset libraries.
 * 
 */
public class LibraryIncludeWriter {

	/**
	 * Replaced on every write call, so one instance writes one file at a time.
	 */
	private CodeWriter writer;

	/**
	 * Writes the include files for all blockset libraries
	 * 
	 * @throws Exception
	 *             Exception
	 */
	public LibraryIncludeWriter() throws Exception {
		String[] libNames = LibraryUtils.getLibraryNames();

		for (String libName : libNames) {
			write(libName);
		}
	}

	/**
	 * Writes the include files for a library
	 * 
	 * @param libName
	 *            Library name
	 * @throws Exception
	 *             Exception
	 */
	public LibraryIncludeWriter(String libName) throws Exception {
		write(libName);
	}

	/**
	 * @return name (without extension) of the include file of a library
	 */
	public static String getIncludeFileName(String libName) {
		return libName;
	}

	/**
	 * Writes <libName>.h into the library's controller header directory. Example: library "foo"
	 * gets the include guard __FOO_H__.
	 */
	private void write(String libName) throws Exception {
		LibraryUtils.getControllerHeaderDirectory(libName).mkdirs();
		writer = new CodeWriter(new File(LibraryUtils.getControllerHeaderDirectory(libName), libName
				+ ".h").toString(), 0, 120, "/*", "*/");
		writer.writeHeader(BlockLicense.readTemplate().get(2),
				CodeWriter.ProgrammingLanguage.C);
		// beginning of file (only code & comment)
		writer.writeLine("#ifndef __" + libName.toUpperCase() + "_H__", 0);
		writer.writeLine("#define __" + libName.toUpperCase() + "_H__", 0);
		writer.writeNewLine();
		// includes
		writer.beginBox('*');
		writer.writeCommentLine("INCLUDES", 0);
		writer.endBox();
		writeIncludes(libName);
		writer.writeNewLine();
		// defines
		writer.beginBox('*');
		writer.writeCommentLine("DEFINES", 0);
		writer.endBox();
		writeDefines(libName);
		// Closes the include guard opened at the top, so it must stay the last directive.
		writer.writeLine("#endif", 0);
		writer.writeNewLine();
		writer.writeAndClose();
	}

	private void writeIncludes(String libName) throws Exception {
		String[] names = getBlockImpNames(libName);

		for (String name : names) {
			writer.writeLine("#include \"" + name + ".h" + "\"", 0);
		}
	}

	private void writeDefines(String libName) throws Exception {
		// Lists the directory and loads every block XML again, a second time after writeIncludes.
		String[] names = getBlockImpNames(libName);
		// Without blocks the macro is empty; a continuation would swallow the closing #endif.
		writer.writeLine("#define FUNCTIONS" + (names.length > 0 ? " \\" : ""), 0);
		String suffix = "";
		for (String curName : names) {
			// Entries are joined with ", \" line continuations. The entry equal to the last name
			// gets no suffix and ends the macro.
			if (curName.equals(names[names.length-1])) {
				suffix="";
			} else {
				suffix=", \\";
			}
			writer.writeLine(curName.toUpperCase() + "_FUNCTIONS" + suffix, 3);
		}
	}

	/**
	 * Get block-implementation names of a library
	 * 
	 * @param libName
	 *            library name
	 * @return array with block-implementation names
	 * @throws Exception
	 *             exception
	 */
	private String[] getBlockImpNames(String libName) throws Exception {
		ArrayList<String> blockImpNames = new ArrayList<String>();

		String[] xmlFileNames = getLibraryXML(libName);

		for (String curXMLFileName : xmlFileNames) {
			// For each file ...
			Block m2cblock = Block.loadBlockXML(libName, curXMLFileName);

			// Only ControlBlock instances contribute. Each implementation adds
			// "<block>_<implementation>", e.g. block "Foo" with implementation "Bar" gives
			// "Foo_Bar".
			if (m2cblock instanceof ControlBlock) {
				ControlBlock block = (ControlBlock) m2cblock;

				String blockName = block.getName();
				String[] impNames = block.getExistingImplementationNames();
				for (String curImpName : impNames) {
					blockImpNames.add(blockName + "_" + curImpName);
				}
			}
		}

		return blockImpNames.toArray(new String[blockImpNames.size()]);
	}

	/**
	 * Get XML files included in a library (*.xml without directory)
	 * 
	 * @param libName
	 *            library name
	 * @return xml-file name list in library
	 */
	private String[] getLibraryXML(String libName) {
		// File.list gives no ordering guarantee, so the header order follows the file system. It
		// returns null if the directory cannot be listed.
		String[] xmlFileNames = LibraryUtils.getXmlDirectory(libName).list(new FilenameFilter() {

			@Override
			public boolean accept(File dir, String name) {
				// Only regular files whose names end in ".xml" are accepted.
				return !(new File(dir, name).isDirectory()) && name.endsWith(".xml");
			}
		});

		// remove extension
		String[] xmlFileNamesNoExt = new String[xmlFileNames.length];

		for (int i = 0; i < xmlFileNames.length; i++) {
			// The name without extension is what loadBlockXML expects.
			xmlFileNamesNoExt[i] = xmlFileNames[i].replace(".xml", "");
		}

		return xmlFileNamesNoExt;
	}

}
