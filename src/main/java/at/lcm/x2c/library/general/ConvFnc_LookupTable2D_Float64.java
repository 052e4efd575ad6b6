/*
 * Converts the mask settings of a 2D lookup-table block into its implementation parameters, and
 * converts them back. convertMaskToImplementation reads the X and Y sizes and checks the shape of
 * the mask table. It then builds a table that is one column and one row larger. Each extra entry
 * repeats the first or the last sample on its axis, depending on whether that axis is set to
 * Periodic. sfrX and sfrY are filled from the sizes through QFormat.
 */
package at.lcm.x2c.library.general;

import at.lcm.bu21.general.dtypes.TNumeric;
import at.lcm.bu21.general.dtypes.TString;
import at.lcm.x2c.core.structure.JavaConversionFunction;
import at.lcm.x2c.core.structure.MaskComboBox;
import at.lcm.x2c.core.structure.MaskDouble;
import at.lcm.x2c.utils.QFormat;

public class ConvFnc_LookupTable2D_Float64 extends JavaConversionFunction {

	private static final long serialVersionUID = 1L;

	@Override
	public void convertMaskToImplementation() throws Exception {

		MaskDouble TableDataMaskVal = (MaskDouble) getMaskParameter("TableData").getMaskDataType();
		TNumeric TableDataMaskData = TableDataMaskVal.getData();
		MaskComboBox DimXMaskVal = (MaskComboBox) getMaskParameter("DimX").getMaskDataType();
		TString DimXMaskData = DimXMaskVal.getData();
		MaskComboBox DimYMaskVal = (MaskComboBox) getMaskParameter("DimY").getMaskDataType();
		TString DimYMaskData = DimYMaskVal.getData();
		MaskComboBox SignalTypeXMaskVal = (MaskComboBox) getMaskParameter("SignalTypeX").getMaskDataType();
		TString SignalTypeXMaskData = SignalTypeXMaskVal.getData();
		MaskComboBox SignalTypeYMaskVal = (MaskComboBox) getMaskParameter("SignalTypeY").getMaskDataType();
		TString SignalTypeYMaskData = SignalTypeYMaskVal.getData();

		TNumeric TableCtrVal = getImplementationParameterData("Table");
		TNumeric sfrXCtrVal = getImplementationParameterData("sfrX");
		TNumeric sfrYCtrVal = getImplementationParameterData("sfrY");

		int size_x = 256;
		int size_y = 256;
		int SIZE_ROW = 1;

		final int BITS = 32;

		// The sizes come from the combo boxes' value strings, so the 256 defaults are always
		// overwritten. A non-integer string makes Integer.valueOf throw NumberFormatException.
		size_x = Integer.valueOf(DimXMaskVal.getValue());
		size_y = Integer.valueOf(DimYMaskVal.getValue());

		// The mask table must be one row of size_x*size_y values in row-major order, at index
		// y*size_x+x. For DimX=4 and DimY=3 that is 1 x 12. Any other shape aborts before any
		// implementation parameter is written.
		if ((TableDataMaskData.getNumColumns() != size_x * size_y) || (TableDataMaskData.getNumRows() != SIZE_ROW)) {
			throw new Exception("Lookup Table Size mismatch in column: " + "expected=" + "(" + SIZE_ROW + ", "
					+ size_x * size_y + ") " + "got=" + "(" + TableDataMaskData.getNumRows() + ","
					+ TableDataMaskData.getNumColumns() + ")");
		}

		// table is extended by one column and one row to hold the interpolation end points
		final int EXTENDED_SIZE_X = size_x + 1;
		final int EXTENDED_SIZE_Y = size_y + 1;

		sfrXCtrVal.setReal(0, 0, QFormat.getQFormat(size_x, 34, true));
		sfrYCtrVal.setReal(0, 0, QFormat.getQFormat(size_y, 34, true));

		// The array is row-major with a stride of EXTENDED_SIZE_X. For a 2x2 source a b / c d it
		// holds 9 entries: the source rows sit at indices 0-2 and 3-5, and the added row sits at
		// 6-8.
		Double[] tmpData = new Double[EXTENDED_SIZE_X * EXTENDED_SIZE_Y];

		for (int y = 0; y < size_y; y++) {
			for (int x = 0; x < size_x; x++) {
				tmpData[y * EXTENDED_SIZE_X + x] = TableDataMaskData.getReal(0, y * size_x + x);
			}
			// A periodic X axis wraps to the row's first sample; otherwise the last sample is
			// repeated. In the 2x2 example, index 2 gets a if X is periodic and b if not.
			if (SignalTypeXMaskVal.getValue().equals("Periodic")) {
				tmpData[y * EXTENDED_SIZE_X + size_x] = TableDataMaskData.getReal(0, y * size_x + 0);
			} else {
				tmpData[y * EXTENDED_SIZE_X + size_x] = TableDataMaskData.getReal(0, y * size_x + (size_x - 1));
			}
		}
		// The added bottom row copies source row 0 when Y is Periodic and the last source row
		// otherwise. In the 2x2 example this puts a b or c d at indices 6 and 7.
		if (SignalTypeYMaskVal.getValue().equals("Periodic")) {
			for (int x = 0; x < size_x; x++) {
				tmpData[size_y * EXTENDED_SIZE_X + x] = TableDataMaskData.getReal(0, 0 * size_x + x);
			}
		} else {
			for (int x = 0; x < size_x; x++) {
				tmpData[size_y * EXTENDED_SIZE_X + x] = TableDataMaskData.getReal(0, (size_y - 1) * size_x + x);
			}
		}
		// Neither loop fills the corner, so it takes the sample at the wrapped or repeated X and Y
		// positions. In the 2x2 example it gets a when both axes are periodic and d when neither
		// is.
		if (SignalTypeXMaskVal.getValue().equals("Periodic")) {
			if (SignalTypeYMaskVal.getValue().equals("Periodic")) {
				tmpData[EXTENDED_SIZE_X * EXTENDED_SIZE_Y - 1] = TableDataMaskData.getReal(0, 0 * size_x + 0);
			} else {
				tmpData[EXTENDED_SIZE_X * EXTENDED_SIZE_Y - 1] = TableDataMaskData.getReal(0, (size_y - 1) * size_x + 0);
			}
		} else {
			if (SignalTypeYMaskVal.getValue().equals("Periodic")) {
				tmpData[EXTENDED_SIZE_X * EXTENDED_SIZE_Y - 1] = TableDataMaskData.getReal(0, 0 * size_x + (size_x - 1));
			} else {
				tmpData[EXTENDED_SIZE_X * EXTENDED_SIZE_Y - 1] = TableDataMaskData.getReal(0,
						(size_y - 1) * size_x + (size_x - 1));
			}
		}

		TableCtrVal = new TNumeric(tmpData);

		setImplementationParameterData("Table", TableCtrVal);
		setImplementationParameterData("sfrX", sfrXCtrVal);
		setImplementationParameterData("sfrY", sfrYCtrVal);
	}

	/**
	 * Each mask parameter is given its own current data back as its value string, so the mask
	 * keeps its original table rather than one rebuilt from the extended Table.
	 */
	@Override
	public void convertImplementationToMask() throws Exception {

		MaskDouble TableDataMaskVal = (MaskDouble) getMaskParameter("TableData").getMaskDataType();
		TNumeric TableDataMaskData = TableDataMaskVal.getData();
		MaskComboBox DimXMaskVal = (MaskComboBox) getMaskParameter("DimX").getMaskDataType();
		TString DimXMaskData = DimXMaskVal.getData();
		MaskComboBox DimYMaskVal = (MaskComboBox) getMaskParameter("DimY").getMaskDataType();
		TString DimYMaskData = DimYMaskVal.getData();
		MaskComboBox SignalTypeXMaskVal = (MaskComboBox) getMaskParameter("SignalTypeX").getMaskDataType();
		TString SignalTypeXMaskData = SignalTypeXMaskVal.getData();
		MaskComboBox SignalTypeYMaskVal = (MaskComboBox) getMaskParameter("SignalTypeY").getMaskDataType();
		TString SignalTypeYMaskData = SignalTypeYMaskVal.getData();

		TNumeric TableCtrVal = getImplementationParameterData("Table");
		TNumeric sfrXCtrVal = getImplementationParameterData("sfrX");
		TNumeric sfrYCtrVal = getImplementationParameterData("sfrY");

		getMaskParameter("TableData").setValue(TableDataMaskData.toFullString());
		getMaskParameter("DimX").setValue(DimXMaskData.getString());
		getMaskParameter("DimY").setValue(DimYMaskData.getString());
		getMaskParameter("SignalTypeX").setValue(SignalTypeXMaskData.getString());
		getMaskParameter("SignalTypeY").setValue(SignalTypeYMaskData.getString());
	}
}
