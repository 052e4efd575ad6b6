// Stand-in for the Scilab host's org.scilab.modules.types.ScilabType (Scilab 5.x Java API): the common type of Scilab values.
package org.scilab.modules.types;

import java.io.Serializable;

public interface ScilabType extends Serializable {

	ScilabTypeEnum getType();
}
