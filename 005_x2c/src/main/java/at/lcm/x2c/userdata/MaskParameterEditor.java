package at.lcm.x2c.userdata;

import at.lcm.bu21.general.dtypes.TData;
import at.lcm.bu21.general.dtypes.TNumeric;
import at.lcm.bu21.general.dtypes.TString;
import at.lcm.x2c.communication.protocol.Protocol;
import at.lcm.x2c.core.structure.Block;
import at.lcm.x2c.core.structure.ControlBlock;
import at.lcm.x2c.core.structure.MaskParameter;
import at.lcm.x2c.core.structure.Model;

import java.io.BufferedReader;
import java.io.IOException;

/** Mask parameter editor which can be used to write parameter data from main memory to target every element is an entry in the userdata list; Element
 * class doesn't implement write and read methods because these are different for variables and mask parameters.
 * 
 */
public class MaskParameterEditor extends Editor implements Writeable {
	static final String TAG_BLOCK = "BLOCK";
	private static final String TAG_PARAMETER = "PARAMETER";
	private static final String TAG_VALUE = "VALUE";

	private MaskParameter maskParam; // mask parameter reference

	/**
	 * Initialize parameter editor with null pointer.
	 */
	MaskParameterEditor() {
	}

	/**
	 * Initialize mask parameter editor with a mask parameter reference object.
	 * @param maskParam Mask parameter reference
	 * @throws Exception Creation of mask parameter editor failed
	 */
	public MaskParameterEditor(MaskParameter maskParam) throws Exception {
		// Only changeable parameters get an editor; maskParam must not be null.
		if (!maskParam.isChangeable())
			throw new Exception("Mask Parameter is not changeable");
		this.maskParam = maskParam;
		// create value object in order to handle userdata better
		updateMaskParameter();
	}

	/** Write userdata to the mask parameter and to the target if hardware is available.
	 * @param prot Protocol object
	 * @param data String which contains parameter value to be set
	 * @throws Exception Writing of data failed
	 */
	@Override
	public void writeData(Protocol prot, String data) throws Exception {
		// validate user data string and read target string
		value.setUserValue(data);
		// Reached only if setUserValue accepted the string. Invalid input throws before the
		// parameter or the target changes.
		maskParam.setValue(value.getTargetValue());
		// block should be control block because other instances don't have
		// parameters
		Block block = maskParam.getDedicatedBlock();
		if (block instanceof ControlBlock) {
			ControlBlock ctrlBlock = (ControlBlock) block;
			// Parameters are converted before the download so the target receives the new value.
			ctrlBlock.convertParameters();

			// target is available and write data
			if ((prot != null) && (prot.getDeviceInfoData() != null))
				ctrlBlock.downloadBlockData(prot);
			// Set only when a target is connected and the block data was downloaded.
			isSync = (prot != null) && (prot.getDeviceInfoData() != null);
		} else
			throw new RuntimeException("Invalid block type");
	}

	/**
	 * Reads and sets configuration + data from the provided string buffer. 
	 * @param reader Handle to the opened configuration file
	 * @param model Model reference
	 * @throws IOException File access error
	 */
	void readConfigData(BufferedReader reader, Model model) throws Exception {
		String curLine; // current line in index file
		String curKey; // current identifier in the line
		String blockName; // name of the current control block
		String paramName; // name of the parameter
		String defaultValue; // default value of the parameter

		// BLOCK node
		curLine = reader.readLine();
		// Expected line order is BLOCK, PARAMETER, then an optional VALUE.
		curKey = ConfigReader.getConfigurationKey(curLine);
		if (!curKey.equals(TAG_BLOCK)) {
			// element with name BLOCK was expected but something else is found
			throw new IOException(TAG_BLOCK + " element expected, " + curKey
					+ " element found");
		}
		// get block name
		blockName = ConfigReader.getConfigurationValue(curKey, curLine);

		// PARAMETER node
		curLine = reader.readLine();
		curKey = ConfigReader.getConfigurationKey(curLine);
		if (!curKey.equals(TAG_PARAMETER)) {
			// element with name PARAMETER was expected but something else is
			// found
			throw new IOException(TAG_PARAMETER + " element expected, " + curKey
					+ " element found");
		}
		// get parameter name
		paramName = ConfigReader.getConfigurationValue(curKey, curLine);

		/*
		 * VALUE Node (optional since this is only for default values)
		 */
		reader.mark(1024);
		// The mark lets a line that is not VALUE be pushed back for value.readConfigData. That
		// line must fit in the 1024-character read-ahead limit for reset to work.
		curLine = reader.readLine();
		curKey = ConfigReader.getConfigurationKey(curLine);
		// optional value
		if (curKey.equals(TAG_VALUE)) {
			defaultValue = ConfigReader.getConfigurationValue(curKey, curLine);
		} else {
			defaultValue = null;
			reader.reset(); // go back to start of this unknown token
		}

		// find mask parameter in the model data
		maskParam = model.getControlBlock(blockName).getMask()
				.getMaskParameter(paramName);
		// Creates a fresh value object for the found parameter before its configuration is read
		// into it.
		updateMaskParameter();
		// read value configuration
		value.readConfigData(reader);
		// user has defined a default value for this editor
		if (defaultValue != null) {
			// Applied after the value configuration so the default overrides it.
			value.setUserValue(defaultValue);
		}
	}

	/** Returns a pointer to the mask parameter of this editor.
	 * @return Pointer to the Mask parameter object
	 */
	public MaskParameter getMaskParameter() {
		return maskParam;
	}

	/** Updates mask parameter values with value object.
	 * @throws Exception
	 */
	private void updateMaskParameter() throws Exception {
		// Only numeric and string mask types are supported; anything else throws.
		TData data = maskParam.getMaskDataType().getData();
		if (data instanceof TNumeric) 
			value = new NumericValue((TNumeric) data);		
		else if (data instanceof TString)
			value = new StringValue((TString) data);			
		else {
			throw new RuntimeException("Unsupported Mask data type");
		}
		
		// add value change listener
		maskParam.addMaskParameterListener(
			new MaskParameter.MaskParameterListener() {
				// Each call adds another listener. It writes into the editor's current value
				// field, so target updates reach the latest value object.
				@Override
				public void valueUpdated(MaskParameter parameter) {
					try {
						value.setTargetValue(parameter.getValue());
					} catch (Exception ex) {
						ex.printStackTrace();	// TODO: handle error!
					}
				}			
			});
	}
}
