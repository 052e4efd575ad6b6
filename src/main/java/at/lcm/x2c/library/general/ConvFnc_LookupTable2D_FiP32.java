/*
 * Converts the mask of a two-dimensional 32-bit fixed-point lookup table into implementation
 * parameters, and writes the mask values back in the other direction. TableData is one row of DimX
 * * DimY values stored row by row, x varying fastest. convertMaskToImplementation checks that
 * length, derives sfrX and sfrY from the largest index on each axis with BITS + 2 = 34, sets the
 * matching masks and offsets, stores DimX as the row stride sizeX, converts each entry through
 * QFormat, and writes all eight parameters. convertImplementationToMask only rewrites TableData,
 * DimX and DimY from their current mask data.
 */
package at.lcm.x2c.library.general;

import at.lcm.bu21.general.dtypes.TNumeric;
import at.lcm.bu21.general.dtypes.TString;
import at.lcm.x2c.core.structure.JavaConversionFunction;
import at.lcm.x2c.core.structure.MaskComboBox;
import at.lcm.x2c.core.structure.MaskDouble;
import at.lcm.x2c.utils.QFormat;

public class ConvFnc_LookupTable2D_FiP32 extends JavaConversionFunction {
    private static final long serialVersionUID = 1L;

    /**
     * Every failure point, parsing DimX and DimY or the length check, comes before any parameter
     * is written, so a failed conversion changes no implementation parameter.
     */
    @Override
    public void convertMaskToImplementation() throws Exception {
        // Get Mask
        MaskDouble  TableDataMaskVal = (MaskDouble) getMaskParameter("TableData").getMaskDataType();
        TNumeric    TableDataMaskData = TableDataMaskVal.getData();
        MaskComboBox DimXMaskVal = (MaskComboBox)  getMaskParameter("DimX").getMaskDataType();
        TString      DimXMaskData = DimXMaskVal.getData();
        MaskComboBox DimYMaskVal = (MaskComboBox)  getMaskParameter("DimY").getMaskDataType();
        TString      DimYMaskData = DimYMaskVal.getData();

        // Get Implementation Parameters
        TNumeric TableCtrVal    = getImplementationParameterData("Table");
        TNumeric sfrXCtrVal     = getImplementationParameterData("sfrX");
        TNumeric sfrYCtrVal     = getImplementationParameterData("sfrY");
        TNumeric maskXCtrVal    = getImplementationParameterData("maskX");
        TNumeric maskYCtrVal    = getImplementationParameterData("maskY");
        TNumeric idxOffsetXCtrVal= getImplementationParameterData("idxOffsetX");
        TNumeric idxOffsetYCtrVal= getImplementationParameterData("idxOffsetY");
        TNumeric sizeXCtrVal    = getImplementationParameterData("sizeX");

        // Create Data
        int size_x=256;
        int size_y=256;
        final int SIZE_ROW = 1;
        final int BITS = 32;
        double sfrX=8.0;
        double sfrY=8.0;

        // read table dimensions
        size_x = Integer.valueOf(DimXMaskVal.getValue());
        size_y = Integer.valueOf(DimYMaskVal.getValue());

        // Check size
        if ((TableDataMaskData.getNumColumns() != size_x*size_y) || (TableDataMaskData.getNumRows() != SIZE_ROW))
        {
            // Only the product is checked, so swapping DimX and DimY still passes. For example,
            // DimX 32 and DimY 4 need a 1 x 128 TableData, and a 1 x 127 table throws with
            // expected=(1, 128) got=(1,127).
            throw new Exception( "Lookup Table Size mismatch in column: expected=("+SIZE_ROW+", "+size_x*size_y+") " +
                    "got=("+TableDataMaskData.getNumRows()+","+TableDataMaskData.getNumColumns()+")"    );
        }
        // calculate sfrX

        // take size-1 here, since this is the maximum address index (e.g. 6bit is idx=[0,...,63] 63 is the maximum index)
        sfrX = Double.valueOf( QFormat.getQFormat(size_x-1, BITS+2, true) );

        // Worked numbers: if getQFormat yields sfrX = 8, then maskX is 2^8 - 1 = 255 and
        // idxOffsetX is 2^(31 - 8) = 8388608. The base exponent is 31 here, against 15 in the
        // 16-bit converter.
        sfrXCtrVal.setReal(0,0,sfrX);
        maskXCtrVal.setReal(0,0, Math.pow(2, sfrX)-1);
        idxOffsetXCtrVal.setReal(0,0, Math.pow(2, (31-sfrX)));   // IDX offset in idx from next idx! -> 2^E

        // row length of the table
        sizeXCtrVal.setReal(0, 0, size_x);

        // take size-1 here, since this is the maximum address index (e.g. 6bit is idx=[0,...,63] 63 is the maximum index)
        sfrY = Double.valueOf( QFormat.getQFormat(size_y-1, BITS+2, true) );

        // The y-axis parameters depend only on DimY. With DimX 32 and DimY 4, the x and y shift,
        // mask and offset can all differ.
        sfrYCtrVal.setReal(0,0,sfrY);
        maskYCtrVal.setReal(0,0, Math.pow(2, sfrY)-1);
        idxOffsetYCtrVal.setReal(0,0, Math.pow(2, (31-sfrY)));   // IDX offset in idx from next idx! -> 2^E

        // Set Implementation parameter <- Mask Parameters
        Double[] tmpData = new Double[size_x*size_y];

        // The loops walk the flat indices 0 to size_x*size_y - 1 in order. For example, with
        // size_x = 32 the entry x = 5, y = 3 is index 32*3 + 5 = 101.
        for( int y=0; y<size_y; ++y)
        {
            for( int x=0; x<size_x; ++x)
            {
                // Each entry goes through getQValue with the fixed arguments 31, 32 and true
                // rather than BITS, and is written back to the same flat index, so the layout is
                // unchanged.
                tmpData[(size_x*y)+x] = (double) QFormat.getQValue( TableDataMaskData.getReal(0,(size_x*y)+x), 31, 32, true);
            }
        }
        TableCtrVal = new TNumeric(tmpData);


        // sfrX, sfrY, maskX, maskY, idxOffsetX, idxOffsetY and sizeX pass back the objects changed
        // by setReal above, while Table is a new TNumeric built from tmpData.
        setImplementationParameterData("Table",     TableCtrVal );
        setImplementationParameterData("sfrX",      sfrXCtrVal);
        setImplementationParameterData("sfrY",      sfrYCtrVal);
        setImplementationParameterData("maskX",     maskXCtrVal);
        setImplementationParameterData("maskY",     maskYCtrVal);
        setImplementationParameterData("idxOffsetX",idxOffsetXCtrVal);
        setImplementationParameterData("idxOffsetY",idxOffsetYCtrVal);
        setImplementationParameterData("sizeX",     sizeXCtrVal );
    }

    /**
     * Re-sets only TableData, DimX and DimY from their current mask data; the implementation
     * parameters fetched below do not flow into the mask.
     */
    @Override
    public void convertImplementationToMask() throws Exception {
        // Get Mask
        MaskDouble TableDataMaskVal = (MaskDouble) getMaskParameter("TableData").getMaskDataType();
        TNumeric TableDataMaskData = TableDataMaskVal.getData();
        MaskComboBox DimXMaskVal = (MaskComboBox) getMaskParameter("DimX").getMaskDataType();
        TString DimXMaskData = DimXMaskVal.getData();
        MaskComboBox DimYMaskVal = (MaskComboBox) getMaskParameter("DimY").getMaskDataType();
        TString DimYMaskData = DimYMaskVal.getData();

        // Do not disturb the implementation!
        // Get Implementation Parameters
        TNumeric TableCtrVal = getImplementationParameterData("Table");
        TNumeric sfrXCtrVal = getImplementationParameterData("sfrX");
        TNumeric sfrYCtrVal = getImplementationParameterData("sfrY");
        TNumeric maskXCtrVal = getImplementationParameterData("maskX");
        TNumeric maskYCtrVal = getImplementationParameterData("maskY");
        TNumeric idxOffsetXCtrVal = getImplementationParameterData("idxOffsetX");
        TNumeric idxOffsetYCtrVal = getImplementationParameterData("idxOffsetY");
        TNumeric sizeXCtrVal = getImplementationParameterData("sizeX");

        // Set Mask Parameters <- Implementation Parameter
        // DO NOTHING


        // Set Mask Parameters FIXED SIZE
        getMaskParameter("TableData").setValue(TableDataMaskData.toFullString());
        getMaskParameter("DimX").setValue(DimXMaskData.getString());
        getMaskParameter("DimY").setValue(DimYMaskData.getString());
    }
}
