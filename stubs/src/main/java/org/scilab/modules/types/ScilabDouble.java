// Stand-in for the Scilab host's org.scilab.modules.types.ScilabDouble: a real or complex double matrix.
package org.scilab.modules.types;

import java.util.Arrays;

public class ScilabDouble implements ScilabType {

	private static final long serialVersionUID = 1L;

	private final double[][] realPart;
	private final double[][] imaginaryPart;

	public ScilabDouble(double value) {
		this(new double[][] { { value } });
	}

	public ScilabDouble(double[][] realPart) {
		this(realPart, null);
	}

	public ScilabDouble(double[][] realPart, double[][] imaginaryPart) {
		this.realPart = realPart == null ? new double[0][0] : realPart;
		this.imaginaryPart = imaginaryPart;
	}

	public double[][] getRealPart() {
		return realPart;
	}

	public boolean isReal() {
		return imaginaryPart == null;
	}

	@Override
	public ScilabTypeEnum getType() {
		return ScilabTypeEnum.sci_matrix;
	}

	public int getHeight() {
		return realPart.length;
	}

	public int getWidth() {
		return realPart.length == 0 ? 0 : realPart[0].length;
	}

	public boolean isEmpty() {
		return getHeight() == 0 || getWidth() == 0;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof ScilabDouble)) {
			return false;
		}
		ScilabDouble o = (ScilabDouble) obj;
		return Arrays.deepEquals(realPart, o.realPart) && Arrays.deepEquals(imaginaryPart, o.imaginaryPart);
	}

	@Override
	public int hashCode() {
		return Arrays.deepHashCode(realPart);
	}

	@Override
	public String toString() {
		return Arrays.deepToString(realPart);
	}
}
