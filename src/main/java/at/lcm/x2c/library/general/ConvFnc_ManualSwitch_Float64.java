/*
 * Keeps a manual switch block's "Toggle" setting in step between the user-facing mask and the
 * implementation data, forcing it to exactly 0 or 1 in both directions. The mask-to-implementation
 * path reads the mask value, normalizes it and stores it in element (0,0) of the implementation's
 * Toggle data. The reverse path reads that element, normalizes it into the mask data and writes it
 * back as text.
 */
package at.lcm.x2c.library.general;

import at.lcm.bu21.general.dtypes.TNumeric;
import at.lcm.x2c.core.structure.JavaConversionFunction;
import at.lcm.x2c.core.structure.MaskDouble;

/**
 * Conversion function for a manual switching block
 *
 */
public class ConvFnc_ManualSwitch_Float64 extends JavaConversionFunction {

    private static final long serialVersionUID = 1L;

    @Override
    public void convertMaskToImplementation() throws Exception {
        // Define input variables
        MaskDouble ToggleMaskVal = (MaskDouble) getMaskParameter("Toggle").getMaskDataType();
        TNumeric ToggleMaskData = ToggleMaskVal.getData();
        TNumeric ToggleCtrVal = getImplementationParameterData("Toggle");
        TNumeric SelectedInCtrVal = getImplementationParameterData("SelectedIn");

        // The value is compared as a double: -3 becomes 1, and NaN becomes 1 because it never
        // equals 0. Only 0 or -0.0 give 0.
        double toggleValue = Double.valueOf(ToggleMaskVal.getValue());
        if (toggleValue == 0) {
            ToggleCtrVal.setReal(0, 0, 0);
        } else {
            ToggleCtrVal.setReal(0, 0, 1);

        }

        // Set on implementation side
        setImplementationParameterData("Toggle", ToggleCtrVal);
        // SelectedIn is written back with the data just read from the implementation, so only
        // Toggle changes here.
        setImplementationParameterData("SelectedIn", SelectedInCtrVal);

    }

    @Override
    public void convertImplementationToMask() throws Exception {

        // Define input variables
        MaskDouble ToggleMaskVal = (MaskDouble) getMaskParameter("Toggle").getMaskDataType();
        TNumeric ToggleMaskData = ToggleMaskVal.getData();

        TNumeric ToggleCtrVal = getImplementationParameterData("Toggle");
        TNumeric SelectedInCtrVal = getImplementationParameterData("SelectedIn");

        // Get from implementation side
        double Toggle = ToggleCtrVal.getReal(0, 0);

        // An implementation value of -1 or 0.2 is shown in the mask as 1. Exactly 0 stays 0.
        if (Toggle == 0) {
            ToggleMaskData.setReal(0, 0, 0);
        } else {
            ToggleMaskData.setReal(0, 0, 1);
        }

        // The mask parameter takes the full string of the normalized mask data, so the mask shows
        // what the implementation holds.
        getMaskParameter("Toggle").setValue(ToggleMaskData.toFullString());

    }

}
