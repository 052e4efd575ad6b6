/*
 * Collects controller parameters in three pairs of name and value lists: integer, double and
 * matrix. The lists are package-visible so they can be filled directly. The getters turn each list
 * into a plain array, and names and values are matched by position within each pair.
 */
package at.lcm.x2c.parameterEditor;

import at.lcm.bu21.general.dtypes.TNumeric;

import java.util.ArrayList;

public class X2cXcosControllerParameter {
	final ArrayList<String> integerParameter_names = new ArrayList<String>();
	final ArrayList<Integer> integerParameter_values = new ArrayList<Integer>();

	final ArrayList<String> doubleParameter_names = new ArrayList<String>();
	final ArrayList<Double> doubleParameter_values = new ArrayList<Double>();

	final ArrayList<String> doubleArrayParameter_names = new ArrayList<String>();
	final ArrayList<TNumeric> doubleArrayParameter_values = new ArrayList<TNumeric>();

	public String[] getIntegerParameter_names() {
		return integerParameter_names.toArray(new String[0]);
	}
	/**
	 * Unboxes the values into a new int array of the same length and order as the names.
	 */
	public int[] getIntegerParameter_values() {
		final int[] ret = new int[integerParameter_values.size()];
		for (int i=0;i<integerParameter_values.size();i++) {
			ret[i] = integerParameter_values.get(i);
		}
		return ret;
	}
	public String[] getDoubleArrayParameter_names() {
		return doubleArrayParameter_names.toArray(new String[0]);
	}
	/**
	 * Turns each matrix into a column-major double[column][row]. For 2 rows and 3 columns the
	 * outer array has length 3, each inner array has length 2, and element [i][j] is getReal(j,
	 * i).
	 */
	public ArrayList<double[][]> getDoubleArrayParameter_values() {
		final ArrayList<double[][]> ret = new ArrayList<double[][]>();
		for (TNumeric v : this.doubleArrayParameter_values) {
			final double[][] ret1 = new double[v.getNumColumns()][];
			for (int i=0; i<v.getNumColumns(); i++) {
				final double[] ret2 = new double[v.getNumRows()];
				for (int j=0; j < v.getNumRows(); j++) {
					ret2[j] = v.getReal(j, i);
				}
				ret1[i] = ret2;
			}
			ret.add(ret1);
		}
		return ret;
	}
	public String[] getDoubleParameter_names() {
		return doubleParameter_names.toArray(new String[0]);
	}
	public double[] getDoubleParameter_values() {
		final double[] ret = new double[doubleParameter_values.size()];
		for (int i=0;i<doubleParameter_values.size();i++) {
			ret[i] = doubleParameter_values.get(i);
		}
		return ret;
	}
	@Override
	public String toString() {
		// Lists only the integer and double pairs, with the double pair labelled realParameter.
		// The matrix parameters are not included.
		return "X2cXcosControllerParameter [integerParameter_names=" + integerParameter_names
				+ ", integerParameter_values=" + integerParameter_values + ", realParameter_names="
				+ doubleParameter_names + ", realParameter_values=" + doubleParameter_values + "]";
	}
}
