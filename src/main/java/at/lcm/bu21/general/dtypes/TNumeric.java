package at.lcm.bu21.general.dtypes;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * Real or complex 2-D matrix of doubles.
 * <p>
 * Text form: a scalar "1.5", a row "[1.0, 2.0, 3.0]", a matrix "[1.0, 2.0; 3.0, 4.0]", the empty
 * matrix "[]". Elements are separated by ',' or blanks, rows by ';' or a line break. A complex
 * element is written "1.0+2.0i" ('j' is read as well). {@link #toFullString()} gives this form at
 * full precision, so it reads back through {@link #TNumeric(String)} to the same value.
 */
public class TNumeric extends TData {

	private static final long serialVersionUID = 1L;

	/** Significant digits of the display text {@link #toString()}. */
	private static final int DISPLAY_DIGITS = 6;

	private double[][] real;
	/** Imaginary parts, null while the matrix is real. */
	private double[][] imag;

	public TNumeric(double value) throws TDataException {
		real = new double[][] { { value } };
	}

	public TNumeric(double[][] values) {
		int rows = values.length;
		int cols = rows > 0 ? values[0].length : 0;
		real = new double[rows][cols];
		for (int i = 0; i < rows; i++)
			System.arraycopy(values[i], 0, real[i], 0, cols);
	}

	/**
	 * Row vector 1xN.
	 */
	public TNumeric(Double[] values) {
		real = new double[1][values.length];
		for (int i = 0; i < values.length; i++)
			real[0][i] = values[i];
	}

	/**
	 * Parses the text form (see class comment).
	 * 
	 * @throws NumberFormatException if the text is no valid matrix
	 */
	public TNumeric(String text) {
		parse(text);
	}

	private TNumeric(double[][] real, double[][] imag) {
		this.real = real;
		this.imag = imag;
	}

	public int getNumRows() {
		return real.length;
	}

	public int getNumColumns() {
		return real.length > 0 ? real[0].length : 0;
	}

	public double getReal(int row, int col) {
		return real[row][col];
	}

	public void setReal(int row, int col, double value) {
		real[row][col] = value;
	}

	public boolean isScalar() {
		return getNumRows() == 1 && getNumColumns() == 1;
	}

	public boolean isReal() {
		if (imag != null)
			for (double[] row : imag)
				for (double v : row)
					if (v != 0.0)
						return false;
		return true;
	}

	/**
	 * One element at full precision, e.g. "0.25" or "1.0-2.0i".
	 */
	public String getStringVal(int row, int col) {
		return getStringVal(row, col, 0);
	}

	/**
	 * One element with n significant digits; n &lt;= 0 gives full precision.
	 */
	public String getStringVal(int row, int col, int n) {
		String str = format(real[row][col], n);
		double im = imag == null ? 0.0 : imag[row][col];
		if (im != 0.0) {
			String imStr = format(im, n);
			if (!imStr.startsWith("-"))
				imStr = "+" + imStr;
			str += imStr + "i";
		}
		return str;
	}

	/**
	 * Full-precision text that {@link #TNumeric(String)} reads back to the same value.
	 */
	public String toFullString() {
		return toText(0);
	}

	/**
	 * Display text with {@value #DISPLAY_DIGITS} significant digits.
	 */
	@Override
	public String toString() {
		return toText(DISPLAY_DIGITS);
	}

	@Override
	public TNumeric deepClone() {
		return new TNumeric(copy(real), imag == null ? null : copy(imag));
	}

	/**
	 * Reads the value from the text content of the element the caller has opened. Starts on the
	 * first event after the start tag, stops on the end tag of that element, and takes over the
	 * dimensions of the read value.
	 */
	public void xml2data(XMLStreamReader reader) throws XMLStreamException {
		String text = readText(reader);
		try {
			parse(text);
		} catch (NumberFormatException e) {
			throw new XMLStreamException("Invalid numeric value: " + e.getMessage(), reader.getLocation());
		}
	}

	/**
	 * Writes {@link #toFullString()} as text content of the element the caller has opened.
	 */
	public void data2xml(XMLStreamWriter writer) throws XMLStreamException {
		writer.writeCharacters(toFullString());
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof TNumeric))
			return false;
		TNumeric other = (TNumeric) obj;
		return Arrays.deepEquals(real, other.real) && Arrays.deepEquals(imagOrZero(), other.imagOrZero());
	}

	@Override
	public int hashCode() {
		return Arrays.deepHashCode(real) + 31 * Arrays.deepHashCode(imagOrZero());
	}

	private double[][] imagOrZero() {
		return imag != null ? imag : new double[getNumRows()][getNumColumns()];
	}

	private String toText(int digits) {
		int rows = getNumRows();
		int cols = getNumColumns();
		if (rows == 1 && cols == 1)
			return getStringVal(0, 0, digits);
		StringBuilder str = new StringBuilder("[");
		for (int i = 0; i < rows; i++) {
			if (i > 0)
				str.append("; ");
			for (int j = 0; j < cols; j++) {
				if (j > 0)
					str.append(", ");
				str.append(getStringVal(i, j, digits));
			}
		}
		return str.append("]").toString();
	}

	private static String format(double value, int digits) {
		if (digits <= 0 || Double.isNaN(value) || Double.isInfinite(value))
			return Double.toString(value);
		if (value == 0.0)
			return "0";
		BigDecimal dec = new BigDecimal(value).round(new MathContext(digits)).stripTrailingZeros();
		if (dec.scale() < 0 && dec.precision() - dec.scale() <= digits)
			dec = dec.setScale(0);
		return dec.toString();
	}

	private static double[][] copy(double[][] src) {
		double[][] dst = new double[src.length][];
		for (int i = 0; i < src.length; i++)
			dst[i] = src[i].clone();
		return dst;
	}

	/**
	 * Parses the text form into this object.
	 */
	private void parse(String text) {
		String body = text.trim();
		if (body.startsWith("[")) {
			if (!body.endsWith("]"))
				throw new NumberFormatException("Missing ']' in \"" + text + "\"");
			body = body.substring(1, body.length() - 1);
		}
		List<double[]> reRows = new ArrayList<>();
		List<double[]> imRows = new ArrayList<>();
		boolean complex = false;
		int cols = -1;
		for (String row : body.split("[;\\n]", -1)) {
			String[] elements = row.trim().isEmpty() ? new String[0] : row.trim().split("[,\\s]+");
			if (elements.length == 0)
				continue;
			if (cols >= 0 && elements.length != cols)
				throw new NumberFormatException("Rows of different length in \"" + text + "\"");
			cols = elements.length;
			double[] re = new double[cols];
			double[] im = new double[cols];
			for (int j = 0; j < cols; j++) {
				parseElement(elements[j], re, im, j);
				complex |= im[j] != 0.0;
			}
			reRows.add(re);
			imRows.add(im);
		}
		real = reRows.toArray(new double[0][]);
		imag = complex ? imRows.toArray(new double[0][]) : null;
	}

	/**
	 * Parses one element "a", "a+bi", "bi" or "i" into re[j] and im[j].
	 */
	private static void parseElement(String element, double[] re, double[] im, int j) {
		char last = element.charAt(element.length() - 1);
		if (last != 'i' && last != 'j') {
			re[j] = Double.parseDouble(element);
			return;
		}
		String body = element.substring(0, element.length() - 1);
		// split at the last sign that is neither leading nor part of an exponent
		int split = -1;
		for (int k = body.length() - 1; k > 0; k--) {
			char c = body.charAt(k);
			char prev = body.charAt(k - 1);
			if ((c == '+' || c == '-') && prev != 'e' && prev != 'E') {
				split = k;
				break;
			}
		}
		String imStr = split < 0 ? body : body.substring(split);
		if (split > 0)
			re[j] = Double.parseDouble(body.substring(0, split));
		if (imStr.isEmpty() || imStr.equals("+") || imStr.equals("-"))
			imStr += "1";
		im[j] = Double.parseDouble(imStr);
	}
}
