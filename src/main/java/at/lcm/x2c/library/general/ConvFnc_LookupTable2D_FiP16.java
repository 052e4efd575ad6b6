/*
 * Converts the mask of a two-dimensional 16-bit fixed-point lookup table into implementation
 * parameters, and writes the mask values back in the other direction. The table arrives as a
 * single row of DimX * DimY values laid out row by row with x varying fastest.
 * convertMaskToImplementation checks that length, derives sfrX and sfrY with their masks and
 * offsets independently from DimX and DimY, stores DimX as the row stride sizeX, converts every
 * entry through QFormat, and writes all eight parameters. convertImplementationToMask reads
 * nothing from the implementation and only rewrites TableData, DimX and DimY from their current
 * mask data.
 */
package at.lcm.x2c.library.general;

import at.lcm.bu21.general.dtypes.TNumeric;
import at.lcm.bu21.general.dtypes.TString;
import at.lcm.x2c.core.structure.JavaConversionFunction;
import at.lcm.x2c.core.structure.MaskComboBox;
import at.lcm.x2c.core.structure.MaskDouble;
import at.lcm.x2c.utils.QFormat;

public class ConvFnc_LookupTable2D_FiP16 extends JavaConversionFunction {
    private static final long serialVersionUID = 1L;

    /**
     * Both failure points, a non-numeric DimX or DimY and the length check, come before any
     * setReal, so a failed call leaves every implementation parameter unchanged.
     */
    @Override
    public void convertMaskToImplementation() throws Exception {
        // Get Mask
        MaskDouble  TableDataMaskVal = (MaskDouble) getMaskParameter("TableData").getMaskDataType();
        TNumeric    TableDataMaskData= TableDataMaskVal.getData();
        MaskComboBox DimXMaskVal = (MaskComboBox)  getMaskParameter("DimX").getMaskDataType();
        TString      DimXMaskData= DimXMaskVal.getData();
        MaskComboBox DimYMaskVal = (MaskComboBox)  getMaskParameter("DimY").getMaskDataType();
        TString      DimYMaskData= DimYMaskVal.getData();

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
        final int BITS = 16;
        double sfrX=8.0;
        double sfrY=8.0;

        // read table dimensions
        size_x = Integer.valueOf(DimXMaskVal.getValue());
        size_y = Integer.valueOf(DimYMaskVal.getValue());

        // Check size
        if ((TableDataMaskData.getNumColumns() != size_x*size_y) || (TableDataMaskData.getNumRows() != SIZE_ROW))
        {
                // The check counts only the total length, so any DimX and DimY with the same
                // product pass. For example, DimX 16 and DimY 8 need a 1 x 128 TableData, and a 1
                // x 120 table throws with expected=(1, 128) got=(1,120).
                throw new Exception( "Lookup Table Size mismatch in column: expected=("+SIZE_ROW+", "+size_x*size_y+") " +
                        "got=("+TableDataMaskData.getNumRows()+","+TableDataMaskData.getNumColumns()+")"    );
        }
        // calculate sfrX

        // take size-1 here, since this is the maximum address index (e.g. 6bit is idx=[0,...,63] 63 is the maximum index)
        sfrX = Double.valueOf( QFormat.getQFormat(size_x-1, BITS+2, true) );

        // Worked numbers: if getQFormat yields sfrX = 8, then maskX is 2^8 - 1 = 255 and
        // idxOffsetX is 2^(15 - 8) = 128. The y-axis values below follow the same rule, using
        // size_y.
        sfrXCtrVal.setReal(0,0,sfrX);
        maskXCtrVal.setReal(0,0, Math.pow(2, sfrX)-1);
        idxOffsetXCtrVal.setReal(0,0, Math.pow(2, (15-sfrX)));   // IDX offset in idx from next idx! -> 2^E

        // row length of the table
        sizeXCtrVal.setReal(0, 0, size_x);

        // take size-1 here, since this is the maximum address index (e.g. 6bit is idx=[0,...,63] 63 is the maximum index)
        sfrY = Double.valueOf( QFormat.getQFormat(size_y-1, BITS+2, true) );

        // The y-axis parameters depend on DimY only. With DimX 16 and DimY 8, sfrX and sfrY can
        // therefore differ, and so can maskX/maskY and idxOffsetX/idxOffsetY.
        sfrYCtrVal.setReal(0,0,sfrY);
        maskYCtrVal.setReal(0,0, Math.pow(2, sfrY)-1);
        idxOffsetYCtrVal.setReal(0,0, Math.pow(2, (15-sfrY)));   // IDX offset in idx from next idx! -> 2^E

        // Set Implementation parameter <- Mask Parameters
        Double[] tmpData = new Double[size_x*size_y];

        // The nested loops visit every flat index from 0 to size_x*size_y - 1 exactly once, in
        // order. For example, with size_x = 4 the entry x = 1, y = 2 is index 4*2 + 1 = 9.
        for( int y=0; y<size_y; ++y)
        {
            for( int x=0; x<size_x; ++x)
            {
                // Each entry goes through getQValue with the fixed arguments 15, 16 and true
                // rather than BITS, at the same flat index it was read from, so the layout is kept
                // unchanged.
                tmpData[(size_x*y)+x] = (double) QFormat.getQValue( TableDataMaskData.getReal(0,(size_x*y)+x), 15, 16, true);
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
     * Re-sets only TableData, DimX and DimY from their current mask data. The implementation
     * parameters fetched below are not used to change the mask and keep the values from the last
     * convertMaskToImplementation.
     */
    @Override
    public void convertImplementationToMask() throws Exception {
        // Get Mask
        MaskDouble  TableDataMaskVal = (MaskDouble) getMaskParameter("TableData").getMaskDataType();
        TNumeric    TableDataMaskData= TableDataMaskVal.getData();
        MaskComboBox DimXMaskVal = (MaskComboBox)  getMaskParameter("DimX").getMaskDataType();
        TString       DimXMaskData= DimXMaskVal.getData();
        MaskComboBox DimYMaskVal = (MaskComboBox)  getMaskParameter("DimY").getMaskDataType();
        TString        DimYMaskData= DimYMaskVal.getData();

        // Do not disturb the implementation!
        // Get Implementation Parameters
        TNumeric TableCtrVal    = getImplementationParameterData("Table");
        TNumeric sfrXCtrVal     = getImplementationParameterData("sfrX");
        TNumeric sfrYCtrVal     = getImplementationParameterData("sfrY");
        TNumeric maskXCtrVal    = getImplementationParameterData("maskX");
        TNumeric maskYCtrVal    = getImplementationParameterData("maskY");
        TNumeric idxOffsetXCtrVal= getImplementationParameterData("idxOffsetX");
        TNumeric idxOffsetYCtrVal= getImplementationParameterData("idxOffsetY");
        TNumeric sizeXCtrVal    = getImplementationParameterData("sizeX");

        // Set Mask Parameters <- Implementation Parameter
        // DO NOTHING


        // Set Mask Parameters FIXED SIZE
        getMaskParameter("TableData").setValue( TableDataMaskData.toFullString());
        getMaskParameter("DimX").setValue(DimXMaskData.getString() );
        getMaskParameter("DimY").setValue(DimYMaskData.getString() );
    }
}
