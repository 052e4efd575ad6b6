// Stand-in for the Scilab host's org.scilab.modules.types.ScilabString: a string matrix.
package org.scilab.modules.types;

import java.util.Arrays;

public class ScilabString implements ScilabType {

	private static final long serialVersionUID = 1L;

	private final String[][] data;

	public ScilabString(String value) {
		this(new String[][] { { value } });
	}

	public ScilabString(String[][] data) {
		this.data = data == null ? new String[0][0] : data;
	}

	public String[][] getData() {
		return data;
	}

	@Override
	public ScilabTypeEnum getType() {
		return ScilabTypeEnum.sci_strings;
	}

	@Override
	public boolean equals(Object obj) {
		return (obj instanceof ScilabString) && Arrays.deepEquals(data, ((ScilabString) obj).data);
	}

	@Override
	public int hashCode() {
		return Arrays.deepHashCode(data);
	}

	@Override
	public String toString() {
		return Arrays.deepToString(data);
	}
}
