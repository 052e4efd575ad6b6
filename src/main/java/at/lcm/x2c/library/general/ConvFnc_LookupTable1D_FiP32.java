/*
 * Converts the mask settings of a one-dimensional 32-bit fixed-point lookup table into its
 * implementation parameters, and writes the mask values back in the other direction.
 * convertMaskToImplementation reads DimX and the TableData row and requires exactly one row of
 * DimX entries. It then derives sfrX from the largest index with BITS + 2 = 34, plus maskX and
 * idxOffsetX, converts each entry through QFormat, and stores all four parameters.
 * convertImplementationToMask rewrites TableData and DimX from their current mask data without
 * taking anything from the implementation.
 */
package at.lcm.x2c.library.general;

import at.lcm.bu21.general.dtypes.TNumeric;
import at.lcm.bu21.general.dtypes.TString;
import at.lcm.x2c.core.structure.JavaConversionFunction;
import at.lcm.x2c.core.structure.MaskComboBox;
import at.lcm.x2c.core.structure.MaskDouble;
import at.lcm.x2c.utils.QFormat;

public class ConvFnc_LookupTable1D_FiP32 extends JavaConversionFunction {
    private static final long serialVersionUID = 1L;

    /**
     * Both failure points, a non-numeric DimX in Integer.valueOf and the shape check, come before
     * any parameter is written, so a failed conversion leaves the implementation parameters
     * unchanged.
     */
    @Override
    public void convertMaskToImplementation() throws Exception {
        // Get Mask
        MaskDouble TableDataMaskVal = (MaskDouble) getMaskParameter("TableData").getMaskDataType();
        TNumeric TableDataMaskData = TableDataMaskVal.getData();
        MaskComboBox DimXMaskVal = (MaskComboBox) getMaskParameter("DimX").getMaskDataType();
        TString DimXMaskData = DimXMaskVal.getData();

        // Get Implementation Parameters
        TNumeric TableCtrVal = getImplementationParameterData("Table");
        TNumeric sfrXCtrVal = getImplementationParameterData("sfrX");
        TNumeric maskXCtrVal = getImplementationParameterData("maskX");
        TNumeric idxOffsetXCtrVal = getImplementationParameterData("idxOffsetX");

        // Create Data
        int size_x = 257;
        final int SIZE_ROW = 1;
        final int BITS = 32;
        double sfrX = 8.0;

        // read table dimension
        size_x = Integer.valueOf(DimXMaskVal.getValue());

        // Check size
        if (TableDataMaskData.getNumColumns() != size_x || TableDataMaskData.getNumRows() != SIZE_ROW) {
            // For example, DimX 65 with a 1 x 64 TableData throws with expected=(1, 65)
            // got=(1,64); any row count other than one also fails.
            throw new Exception("Lookup Table Size mismatch in column: expected=(" + SIZE_ROW + ", " + size_x + ") " +
                    "got=(" + TableDataMaskData.getNumRows() + "," + TableDataMaskData.getNumColumns() + ")");
        }
        // calculate sfrX

        // take size-1 here, since this is the maximum address index (e.g. 6bit is idx=[0,...,63] 63 is the maximum index)
        sfrX = Double.valueOf(QFormat.getQFormat(size_x - 1, BITS + 2, true));

        // Worked numbers: if getQFormat yields sfrX = 8, then maskX is 2^8 - 1 = 255 and
        // idxOffsetX is 2^(31 - 8) = 8388608. The exponent base is 31 here, against 15 in the
        // 16-bit converter.
        sfrXCtrVal.setReal(0, 0, sfrX);
        maskXCtrVal.setReal(0, 0, Math.pow(2, sfrX) - 1);
        idxOffsetXCtrVal.setReal(0, 0, Math.pow(2, (31 - sfrX)));   // IDX offset in idx from next idx! -> 2^E


        // Set Implementation parameter <- Mask Parameters
        Double[] tmpData = new Double[size_x];

        for (int i = 0; i < size_x; ++i) {
            // Each entry goes through getQValue with the fixed arguments 31, 32 and true rather
            // than BITS, so the conversion width is set here and not by the BITS constant.
            tmpData[i] = (double) QFormat.getQValue(TableDataMaskData.getReal(0, i), 31, 32, true);
        }
        TableCtrVal = new TNumeric(tmpData);

        // The objects changed through setReal above are passed back for sfrX, maskX and
        // idxOffsetX, while Table is a new TNumeric built from tmpData.
        setImplementationParameterData("Table", TableCtrVal);
        setImplementationParameterData("sfrX", sfrXCtrVal);
        setImplementationParameterData("maskX", maskXCtrVal);
        setImplementationParameterData("idxOffsetX", idxOffsetXCtrVal);
    }

    /**
     * Re-sets only TableData and DimX from their current mask data. The implementation parameters
     * fetched below feed nothing into the mask and are left unchanged.
     */
    @Override
    public void convertImplementationToMask() throws Exception {
        // Get Mask
        MaskDouble TableDataMaskVal = (MaskDouble) getMaskParameter("TableData").getMaskDataType();
        TNumeric TableDataMaskData = TableDataMaskVal.getData();
        MaskComboBox DimXMaskVal = (MaskComboBox) getMaskParameter("DimX").getMaskDataType();
        TString DimXMaskData = DimXMaskVal.getData();

        // Do not disturb the implementation!
        // Get Implementation Parameters
        TNumeric TableCtrVal = getImplementationParameterData("Table");
        TNumeric sfrXCtrVal = getImplementationParameterData("sfrX");
        TNumeric maskXCtrVal = getImplementationParameterData("maskX");
        TNumeric idxOffsetXCtrVal = getImplementationParameterData("idxOffsetX");

        // Set Mask Parameters <- Implementation Parameter
        // DO NOTHING


        // Set Mask Parameters FIXED SIZE
        getMaskParameter("TableData").setValue(TableDataMaskData.toFullString());
        getMaskParameter("DimX").setValue(DimXMaskData.getString());
    }
}
