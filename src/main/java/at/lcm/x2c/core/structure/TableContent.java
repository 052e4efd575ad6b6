package at.lcm.x2c.core.structure;

import at.lcm.bu21.general.dtypes.TNumeric;
import at.lcm.x2c.utils.ControllerDataType;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * An abstract class to model all different table contents with different data
 * types.
 * 
 * 
 */
public abstract class TableContent {

	/**
	 * Maps each data type to its parameters in insertion order. A key exists only after at least
	 * one element of that type was added.
	 */
	private HashMap<ControllerDataType, ArrayList<TNumeric>> content;

	/** Directory the files are written to; null means the working directory. */
	File directory;

	/**
	 * Class constructor.
	 */
	public TableContent() {
		this.content = new HashMap<>();
	}

	/**
	 * Adds the content of a parameter. Only array parameters are added.
	 * 
	 * @param param
	 *            The parameter to be added.
	 * @throws Exception
	 *             Thrown by the parameter accessors.
	 * @see at.lcm.x2c.core.structure.ControllerParameter#isArray()
	 */
	public void addContent(ControllerParameter param) throws Exception {
		if (param.isArray()) {
			addContent(param.getDataType(), param.getData());
		}
	}

	/**
	 * Adds a content element to the table.
	 * 
	 * @param type
	 *            Type of the data to be added.
	 * @param content
	 *            The content value to be added.
	 */
	public void addContent(ControllerDataType type, TNumeric content) {
		// The list for a type is created on its first add. Later adds append, so insertion order
		// fixes element order and the indices from getIndices.
		if (this.content.containsKey(type)) {
			this.content.get(type).add(content);
		} else {
			ArrayList<TNumeric> tmp = new ArrayList<>();
			tmp.add(content);
			this.content.put(type, tmp);
		}
	}

	/**
	 * Returns the content of a certain data type.
	 * 
	 * @param type
	 *            Data type of the data.
	 * @return The added content.
	 */
	public TNumeric[] getContent(ControllerDataType type) {
		ArrayList<TNumeric> tmp = this.content.get(type);
		TNumeric[] content;
		// An unknown type yields an empty array, so getSize gives 0 and getContentString gives "".
		if (tmp == null) {
			content = new TNumeric[0];
		} else {
			content = tmp.toArray(new TNumeric[tmp.size()]);
		}

		return content;
	}

	/**
	 * Makes the array content string out of the data.
	 * 
	 * @param type
	 *            Data type of the output data.
	 * @param separator
	 *            String to be inserted between the single elements.
	 * @return The string which contains the numbers.
	 */
	public String getContentString(ControllerDataType type, String separator) {
		TNumeric[] content = getContent(type);
		StringBuilder builder = new StringBuilder();
		for (TNumeric curContent : content) {
			// Only row 0 is read, and each parameter contributes getNumColumns elements.
			int cols = curContent.getNumColumns();
			for (int i = 0; i < cols; i++) {
				if (type.isInteger()) {
					// Integer types parse the text as double and truncate toward zero, e.g. "3.7"
					// becomes 3 and "-2.5" becomes -2. Values beyond the int range clamp to its
					// limits.
					builder.append(Double.valueOf(curContent.getStringVal(0, i, 0)).intValue());
				} else {
					builder.append(curContent.getStringVal(0, i));
				}
				builder.append(separator);
			}
		}
		// Removes the trailing separator. The length check skips this when no element was written.
		if (builder.length() > 0) {
			builder = builder.delete(builder.length() - separator.length(), builder.length());
		}
		return builder.toString();
	}

	/**
	 * Returns all the data types which were added to the content.
	 * 
	 * @return All added data types.
	 */
	public ControllerDataType[] getTypes() {
		ArrayList<ControllerDataType> types = new ArrayList<>();
		// Types are returned in enum declaration order, not insertion order, so the generated file
		// layout is deterministic.
		ControllerDataType[] allTypes = ControllerDataType.values();
		for (ControllerDataType type : allTypes) {
			if (hasType(type))
				types.add(type);
		}
		return types.toArray(new ControllerDataType[types.size()]);
	}

	/**
	 * Checks if a certain data type was added to the table.
	 * 
	 * @param type
	 *            Type to be searched.
	 * @return True if added, false otherwise.
	 */
	public boolean hasType(ControllerDataType type) {
		return content.containsKey(type);
	}

	/**
	 * Returns an arrays of the indices in which the blocks appear.
	 * 
	 * @param type
	 *            Type of the searched data.
	 * @return Indices of the different blocks, perfix-sum algorithm is
	 *         implemented.
	 */
	public int[] getIndices(ControllerDataType type) {
		// This is an exclusive prefix sum of column counts. Counts 3, 2, 4 give indices 0, 3, 5,
		// and getSize returns 9.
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
	 * Returns the total size of the item.
	 * 
	 * @param type
	 *            Data type of the item to return the size from.
	 * @return Size of the stored item.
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
	 * Returns the variable name of the table type.
	 * 
	 * @param type
	 *            Type of variable.
	 * @return Variable name.
	 */
	public abstract String getVariableName(ControllerDataType type);

	/**
	 * Returns if some content was at all added to the table.
	 * 
	 * @return Content if true, false otherwise.
	 */
	public boolean hasContent() {
		return !this.content.isEmpty();
	}

	/**
	 * Gets the index which would be the next index of an additional block.
	 * 
	 * @param type
	 *            Type of block to return the index.
	 * @return The next index, in order to append an element.
	 */
	public int getNextIndex(ControllerDataType type) {
		// The next block starts right after all stored elements, so the next index equals the
		// total size.
		return getSize(type);
	}

	/**
	 * Writes the table content to its output files.
	 * 
	 * @throws IOException
	 *             Thrown if file cannot be created.
	 */
	public abstract void writeContent() throws IOException;

}
