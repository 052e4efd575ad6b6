// Stand-in for the Scilab host's org.scilab.modules.types.ScilabList: an untyped list of Scilab values.
package org.scilab.modules.types;

import java.util.ArrayList;

public class ScilabList extends ArrayList<ScilabType> implements ScilabType {

	private static final long serialVersionUID = 1L;

	@Override
	public ScilabTypeEnum getType() {
		return ScilabTypeEnum.sci_list;
	}
}
