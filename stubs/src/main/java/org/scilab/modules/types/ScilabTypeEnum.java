// Stand-in for the Scilab host's org.scilab.modules.types.ScilabTypeEnum: the kinds of Scilab values the stand-in holds.
package org.scilab.modules.types;

public enum ScilabTypeEnum {
	sci_matrix, sci_strings, sci_list, sci_mlist
}
