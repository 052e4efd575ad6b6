package at.lcm.x2c.core.structure;

import at.lcm.bu21.general.dtypes.TNumeric;
import at.lcm.x2c.utils.ControllerDataType;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * This class holds the array parameter data that goes into a generated parameter
 * table source file. This object gets passed down to each parameter as each
 * parameter supplies its portion to the entire content.
 */
public abstract class TableContent {
	
	/**
	 * Maps each data type to its parameter arrays in insertion order. That order fixes each
	 * parameter's offset in getIndices.
	 */
	private HashMap<ControllerDataType, ArrayList<TNumeric>> content = new HashMap<ControllerDataType, ArrayList<TNumeric>>();
	
	
	/**
	 * Add a controller parameter to the total content (/=table).
	 * @param param Parameter to add to the total content
	 * @throws Exception If the parameter data type is not supported
	 */
	public void addContent(ControllerParameter param) throws Exception {
		// Scalar parameters are ignored, so only arrays end up in a table.
		if (param.isArray()) {
			addContent(param.getDataType(), param.getData());
		}
	}

	/**
	 * Add content to a total, combined data set. For each data type a list of all 
	 * parameter contents is stored. If a data type is not already present, a new set
	 * is created.
	 * 
	 * @param type The type to group by. This determines where the content is saved to.
	 * @param content The data that shall be added to the data set (aka table)
	 */
	public void addContent(ControllerDataType type, TNumeric content) {
		// A type is only present once it has at least one entry, which is what hasType and
		// getTypes rely on.
		if (this.content.containsKey(type)) {
			this.content.get(type).add(content);
		} else {
			ArrayList<TNumeric> tmp = new ArrayList<TNumeric>();
			tmp.add(content);
			this.content.put(type, tmp);
		}
	}
	
	/**
	 * Get the content (aka table, data set) for a certain data type.
	 * @param type The type for which the content shall be returned
	 * @return The data set
	 */
	public TNumeric[] getContent(ControllerDataType type) {
		ArrayList<TNumeric> tmp = content.get(type);
		TNumeric[] content;
		
		if (tmp == null) {
			// Unknown types yield an empty array rather than null, so the loops below simply do
			// nothing.
			content = new TNumeric[] {};
		} else {
			content = tmp.toArray(new TNumeric[tmp.size()]);
		}
		return content;
	}
	
	/**
	 * Helper function for writing the variable definitions for all data of a certain data type.
	 * 
	 * @param type The type whose content/definition shall be returned
	 * @param separator The string separating the values in the form of an assignment list
	 * @return Data of a certain type in the form of an assignment list. {1, 2, 3, 4, 5} for example.
	 */
	public String getContentString(ControllerDataType type, String separator) {
		TNumeric[] content = getContent(type);
		StringBuilder builder = new StringBuilder();
		int cols;

		for (TNumeric curContent : content) {
			// Only row 0 is read, so each entry is treated as a row vector whose column count is
			// its length.
			cols = curContent.getNumColumns();
			for (int i = 0; i < cols; i++) {
				if (type.isInteger()) {
					// Integer types parse the text as double and truncate toward zero, e.g. "3.7"
					// becomes 3 and "-2.5" becomes -2.
					builder.append(Double.valueOf(curContent.getStringVal(0, i, 0)).intValue());
				} else {
					builder.append(curContent.getStringVal(0, i));
				}
				builder.append(separator);
			}
		}
		
		// Delete the trailing separator
		if (builder.length() > 0) {
			// Every value is followed by the separator, so exactly one separator length is removed
			// from the end.
			builder = builder.delete(builder.length() - separator.length(), builder.length());
		}
		
		return builder.toString();
	}
	
	/**
	 * Get all currently occurring data types.
	 * @return A list of all data types that at least occur once in the content
	 */
	public ControllerDataType[] getTypes() {
		ArrayList<ControllerDataType> types = new ArrayList<ControllerDataType>();
		ControllerDataType[] allTypes = ControllerDataType.values();
		
		// Iterating the enum rather than the map keeps the output order fixed and independent of
		// hashing.
		for (ControllerDataType type : allTypes) {
			if (hasType(type)) {
				types.add(type);
			}
		}
		return types.toArray(new ControllerDataType[types.size()]);
	}
	
	/**
	 * Check if a certain type has content.
	 * @param type The type to check
	 * @return true if the type has at least one parameter stored inside, false when no such parameter is found
	 */
	public boolean hasType(ControllerDataType type) {
		return content.containsKey(type);
	}
	
	public abstract String getVariableName(ControllerDataType type);
	
	/**
	 * Calculate the indices (jumping locations) for each sub-array of the content.
	 * @param type The type for which the indices shall be returned
	 * @return An array with each entry containing the index that indicates where every portion of the type array starts
	 */
	public int[] getIndices(ControllerDataType type) {
		// Offsets are running sums of column counts, e.g. lengths 3, 2 and 4 give 0, 3 and 5, with
		// a total size of 9.
		TNumeric[] content = getContent(type);
		int[] indices = new int[content.length];
		int curIndex = 0;
		for (int i = 0; i < content.length; i++) {
			indices[i] = curIndex;
			curIndex += content[i].getNumColumns();
		}
		return indices;
	}
	
	/**
	 * Find the total number of entries for a data type.
	 * @param type The type for which the size shall be returned 
	 * @return The total number of entries for the given type
	 */
	public int getSize(ControllerDataType type) {
		TNumeric[] content = getContent(type);
		int size = 0;
		for (TNumeric curContent : content) {
			size += curContent.getNumColumns();
		}
		return size;
	}
	
	/**
	 * Calculate the next index for a certain data type. This is the same as {@link #getSize(ControllerDataType)}.
	 * @param type The type for which the next index shall be returned
	 * @return The next index for a certain data type, this is, where parameters of a type are added to the array
	 */
	public int getNextIndex(ControllerDataType type) {
		return getSize(type);
	}
	
	/**
	 * To be implemented. Writes the content to its source file.
	 * @throws Exception If the file could not be written
	 */
	public abstract void writeContent() throws Exception;
	
	/**
	 * Write the content (aka table) to disk as a C source file. If there is no content,
	 * an existing file is deleted instead.
	 * @param filename File name to be saved to; ".c" is appended if missing
	 * @throws Exception If the file could not be written
	 */
	protected void writeContent(String filename) throws Exception {
		if (!filename.endsWith(".c")) {
			filename = filename.concat(".c");
		}
		
		// With no content at all, a stale file from an earlier run is deleted and nothing is
		// written.
		if (this.getTypes().length == 0) {
			File file = new File(filename);
			if (file.exists()) {
				file.delete();
			}
			return;
		}
		
		CodeWriter cw;
		cw = new CodeWriter(filename, 0, 80, "/*", "*/");
		cw.writeGeneratedHeader();
		cw.writeLine("#include \"CommonFcts.h\"", CodeWriter.StringAlignment.left);
		
		// Each data type is written as its own array definition, wrapped at 80 characters.
		for (ControllerDataType type : this.getTypes()) {
			cw.writeNewLine();
			cw.appendWrap(type.getName() + " " + getVariableName(type) + "[" + getSize(type) + "] = {"
					+ this.getContentString(type, ",") + "};", ",");
			cw.writeLine("", 0);
		}
		
		cw.writeAndClose();
	}
}
