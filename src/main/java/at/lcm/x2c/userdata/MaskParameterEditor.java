package at.lcm.x2c.userdata;

import at.lcm.bu21.general.dtypes.TData;
import at.lcm.bu21.general.dtypes.TNumeric;
import at.lcm.bu21.general.dtypes.TString;
import at.lcm.x2c.communication.protocol.Protocol;
import at.lcm.x2c.core.structure.ControlBlock;
import at.lcm.x2c.core.structure.Block;
import at.lcm.x2c.core.structure.MaskParameter;
import at.lcm.x2c.core.structure.Model;

import java.io.BufferedReader;
import java.io.IOException;

/** A MaskParameterEditor creates a element for changing mask parameters. */
public class MaskParameterEditor extends Editor implements Writeable {
	
	/** Configuration tag for blocks. */
	static final String TAG_BLOCK = "BLOCK";
	/** Configuration tag for mask parameters. */
	private static final String TAG_PARAMETER = "PARAMETER";
	/**
	 * Optional line after PARAMETER. Its value is applied through writeData as the default.
	 */
	private static final String TAG_VALUE = "VALUE";
	
	private MaskParameter maskParam;
	
	/** Empty MaskParameterEditor. */
	MaskParameterEditor() { }
	
	/**
	 * Constructor and principal way to add mask parameters. If the mask parameter
	 * is set to changeable, a new MaskParameterEditor element will be created else
	 * an exception will be thrown.
	 * @param maskParam The parameter to be edited.
	 */
	public MaskParameterEditor(MaskParameter maskParam) throws Exception {
		// Only changeable parameters get an editor. updateMaskParameter picks the value type from
		// the mask data.
		if (!maskParam.isChangeable())
			throw new Exception("Mask Parameter is not changeable");
		
		this.maskParam = maskParam;
		updateMaskParameter();
	}
	
	@Override
	public void writeData(Protocol prot, String data) throws Exception {
		// setUserValue runs first, so a limit violation throws before the parameter or block
		// changes. The block then reconverts its parameters and downloads them only when a device
		// is connected.
		value.setUserValue(data);
		maskParam.setValue(value.getTargetValue());
			
		Block block = maskParam.getDedicatedBlock();
			
		if (block instanceof ControlBlock) {
			ControlBlock ctrlBlock = (ControlBlock)block;
			ctrlBlock.convertParameters();
		
			// download block data (not relevant for simulation)
			if (prot != null && prot.getDeviceInfoData() != null)
				ctrlBlock.downloadBlockData(prot);
		} else
			throw new RuntimeException("Invalid block type");
	}
	
	/**
	 * Read and initialize Editor elements according to configuration file.
	 * If a mask parameter was found for this Editor type in the Simulink model,
	 * the according value is set else an exception will be thrown.
	 * @param reader File the element definition will be read from.
	 * @param model Simulink model.
	 * @throws Exception Mask Parameter not found for a given Editor element.
	 */
	void readConfigData(BufferedReader reader, Model model) throws Exception {
		// Expects a BLOCK line, then PARAMETER, then an optional VALUE, then value properties up
		// to an empty line. Any other order throws IOException.
		String curLine = reader.readLine();
		String curKey = ConfigReader.getConfigurationKey(curLine);
		
		if(curKey.equals(TAG_BLOCK)) {
			String blockName = ConfigReader.getConfigurationValue(curKey, curLine);
			
			curLine = reader.readLine();
			curKey = ConfigReader.getConfigurationKey(curLine);
			
			if (curKey.equals(TAG_PARAMETER)) {
				String paramName = ConfigReader.getConfigurationValue(curKey, curLine);

				String defaultValue;
				// If the next line is not VALUE, reset hands it back so value.readConfigData reads
				// it as a property.
				reader.mark(1024);
				curLine = reader.readLine();
				curKey = curLine == null ? null : ConfigReader.getConfigurationKey(curLine);
				if (TAG_VALUE.equals(curKey)) {
					defaultValue = ConfigReader.getConfigurationValue(curKey, curLine);
				} else {
					defaultValue = null;
					reader.reset();
				}
				
				maskParam = model.getBlock(blockName).getMask().getMaskParameter(paramName);
				// The value object must exist before its properties are read.
				updateMaskParameter();
				value.readConfigData(reader);
							
				// Written after the properties are read, so limits, gain and offset apply to the
				// default.
				if (defaultValue != null)
					writeData(model.getProtocol(), defaultValue);
			} else
				throw new IOException(
						"PARAMETER element expected, "
						+ curKey + " element found");
		} else
			throw new IOException(
					"BLOCK element expected, " 
					+ curKey + " element found");
	}
	
	public MaskParameter getMaskParameter() {
		return maskParam;
	}
	
	/**
	 * Create value object.
	 * @throws Exception
	 */
	private void updateMaskParameter() throws Exception {
		// The value class follows the mask data type, numeric or string. Any other type throws.
		TData data = maskParam.getMaskDataType().getData();
		
		if (data instanceof TNumeric) {
			value = new NumericValue((TNumeric)data);
		} else if (data instanceof TString) {
			value = new StringValue((TString)data);
		} else {
			throw new RuntimeException("Unsupported Mask data type");
		}
		
		// Mirrors parameter changes into the value. Each call registers another listener, and
		// conversion errors are only printed.
		maskParam.addMaskParameterListener(new MaskParameter.MaskParameterListener() {
			@Override
			public void valueUpdated(MaskParameter parameter) {
				try {
					value.setTargetValue(parameter.getValue());
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
}
