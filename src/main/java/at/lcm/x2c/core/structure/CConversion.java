package at.lcm.x2c.core.structure;

import java.util.Objects;

/**
 * Names of the Conversion-on-Target C glue of an implementation, as declared in the library's
 * ConvFnc_&lt;Block&gt;_&lt;Implementation&gt;.h.
 */
class CConversion {

	private final String fullName;

	CConversion(Implementation imp) {
		fullName = imp.getFullName();
	}

	/** Type of the mask parameter structure, e.g. GAIN_FIP16_MASK_PARAM */
	String getMaskParamTypeName() {
		return fullName.toUpperCase() + "_MASK_PARAM";
	}

	String getHeaderFileName() {
		return "ConvFnc_" + fullName + ".h";
	}

	String getInitFunctionName() {
		return fullName + "_InitMP";
	}

	String getLoadFunctionName() {
		return fullName + "_LoadMP";
	}

	String getSaveFunctionName() {
		return fullName + "_SaveMP";
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof CConversion
				&& fullName.equals(((CConversion) obj).fullName);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(fullName);
	}
}
