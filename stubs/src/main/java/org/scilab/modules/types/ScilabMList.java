// Stand-in for the Scilab host's org.scilab.modules.types.ScilabMList: a typed list whose first element is the row of
// its type and field names, the following elements are the field values in that order.
package org.scilab.modules.types;

import java.util.Arrays;

public class ScilabMList extends ScilabList {

	private static final long serialVersionUID = 1L;

	public ScilabMList(String[] types) {
		add(new ScilabString(new String[][] { types }));
	}

	/** Field value by name, null if the field does not exist. */
	public ScilabType get(String field) {
		int i = Arrays.asList(((ScilabString) get(0)).getData()[0]).indexOf(field);
		return (i > 0 && i < size()) ? get(i) : null;
	}

	@Override
	public ScilabTypeEnum getType() {
		return ScilabTypeEnum.sci_mlist;
	}
}
