/*
 * Maps the mask of a one-dimensional floating-point lookup table to its implementation parameters
 * and back. convertMaskToImplementation checks that TableData is one row of exactly DimX values,
 * stores the largest index DimX - 1 as dimX, and copies the entries unchanged into a new Table.
 * convertImplementationToMask rewrites TableData and DimX from their current mask data without
 * reading anything back from the implementation.
 */
package at.lcm.x2c.library.general;

import at.lcm.bu21.general.dtypes.TNumeric;
import at.lcm.bu21.general.dtypes.TString;
import at.lcm.x2c.core.structure.JavaConversionFunction;
import at.lcm.x2c.core.structure.MaskComboBox;
import at.lcm.x2c.core.structure.MaskDouble;

public class ConvFnc_LookupTable1D_Float32 extends JavaConversionFunction {
    private static final long serialVersionUID = 1L;

    /**
     * A non-numeric DimX or a wrong table shape throws before dimX or Table is written, so a
     * failed call leaves the implementation parameters as they were.
     */
    @Override
    public void convertMaskToImplementation() throws Exception {
        // Get Mask
        MaskDouble  TableDataMaskVal = (MaskDouble) getMaskParameter("TableData").getMaskDataType();
        TNumeric    TableDataMaskData= TableDataMaskVal.getData();
        MaskComboBox DimXMaskVal = (MaskComboBox)  getMaskParameter("DimX").getMaskDataType();
        TString      DimXMaskData= DimXMaskVal.getData();

        // Get Implementation Parameters
        TNumeric TableCtrVal    = getImplementationParameterData("Table");
        TNumeric dimXCtrVal     = getImplementationParameterData("dimX");

        // Create Data
        int size_x=257;
        final int SIZE_ROW = 1;

        // read table dimension
        size_x = Integer.valueOf(DimXMaskVal.getValue());

        // Check size
        if ((TableDataMaskData.getNumColumns() != size_x) || (TableDataMaskData.getNumRows() != SIZE_ROW))
        {
            // For example, DimX 257 with a 1 x 255 TableData throws with expected=(1, 257)
            // got=(1,255).
            throw new Exception( "Lookup Table Size mismatch in column: expected=("+SIZE_ROW+", "+size_x+") " +
                    "got=("+TableDataMaskData.getNumRows()+","+TableDataMaskData.getNumColumns()+")"    );
        }
        // dimX holds the largest valid index, not the entry count: DimX 257 gives dimX 256. There
        // is no shift, mask or offset here, because no fixed-point scaling is done.
        dimXCtrVal.setReal(0,0,size_x-1);

        // Set Implementation parameter <- Mask Parameters
        Double[] tmpData = new Double[size_x];

        for( int i=0; i<size_x; ++i)
        {
            // Values are copied as plain doubles with no QFormat conversion, unlike the FiP16 and
            // FiP32 converters.
            tmpData[i] = TableDataMaskData.getReal(0,i);
        }
        TableCtrVal = new TNumeric(tmpData);

        setImplementationParameterData("Table",     TableCtrVal );
        setImplementationParameterData("dimX",      dimXCtrVal );
    }

    /**
     * Re-sets only TableData and DimX from their current mask data; Table and dimX fetched below
     * are not used to change the mask.
     */
    @Override
    public void convertImplementationToMask() throws Exception {
        // Get Mask
        MaskDouble  TableDataMaskVal = (MaskDouble) getMaskParameter("TableData").getMaskDataType();
        TNumeric TableDataMaskData= TableDataMaskVal.getData();
        MaskComboBox DimXMaskVal = (MaskComboBox)  getMaskParameter("DimX").getMaskDataType();
        TString        DimXMaskData= DimXMaskVal.getData();

        // Do not disturb the implementation!
        // Get Implementation Parameters
        TNumeric TableCtrVal    = getImplementationParameterData("Table");
        TNumeric dimXCtrVal     = getImplementationParameterData("dimX");

        // Set Mask Parameters <- Implementation Parameter
        // DO NOTHING


        // Set Mask Parameters FIXED SIZE
        getMaskParameter("TableData").setValue( TableDataMaskData.toFullString());
        getMaskParameter("DimX").setValue(DimXMaskData.getString() );
    }
}
