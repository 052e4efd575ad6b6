package at.lcm.x2c.blocktest;

import at.lcm.bu21.general.dtypes.TData;
import at.lcm.bu21.general.dtypes.TNumeric;
import at.lcm.bu21.general.dtypes.TString;
import at.lcm.x2c.docu.DocTexWriter;

import java.io.File;
import java.math.BigDecimal;
import java.math.MathContext;

/**
 * Helpers of the block test generator: report cell texts and the folder for generated files.
 */
public class Utils {

	/**
	 * @return the folder for the generated test setup C files
	 */
	public static File getDefaultGeneratedDirectory() {
		return new File(at.lcm.x2c.utils.Utils.getRootDirectory(), "Development" + File.separator + "CUnit_Test"
				+ File.separator + "Generated");
	}

	/** Report text of a number: integral values without decimals, others in short exponent form. */
	public static String getReportString(Number value) {
		if (value == null) {
			return "---";
		}
		double d = value.doubleValue();
		if (value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte) {
			return String.valueOf(value.longValue());
		}
		if (d == Math.rint(d) && Math.abs(d) < 1e15) {
			return String.valueOf((long) d);
		}
		return new BigDecimal(d, new MathContext(5)).stripTrailingZeros().toString();
	}

	/** Report text of a numeric value; a matrix is written as [a, b; c, d]. */
	public static String getReportString(TNumeric value) {
		if (value == null) {
			return "---";
		}
		if (value.getNumRows() == 1 && value.getNumColumns() == 1) {
			return getReportString(value.getReal(0, 0));
		}
		StringBuilder sb = new StringBuilder("[");
		for (int i = 0; i < value.getNumRows(); i++) {
			for (int j = 0; j < value.getNumColumns(); j++) {
				sb.append(getReportString(value.getReal(i, j)));
				if (j < value.getNumColumns() - 1) {
					sb.append(", ");
				}
			}
			if (i < value.getNumRows() - 1) {
				sb.append("; ");
			}
		}
		return sb.append("]").toString();
	}

	/** Report text of a string value, LaTeX special characters escaped. */
	public static String getReportString(TString value) {
		if (value == null) {
			return "---";
		}
		return DocTexWriter.escape(value.getString());
	}

	/** Report text of any value. */
	public static String getReportString(TData value) {
		if (value instanceof TNumeric) {
			return getReportString((TNumeric) value);
		} else if (value instanceof TString) {
			return getReportString((TString) value);
		}
		return "---";
	}
}
