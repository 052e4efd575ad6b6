/*
 * Wraps a structure Block, a ControlBlock or an IoBlock, behind one interface. For control blocks
 * the "implementation" is a named implementation of the block. For IO blocks it is a controller
 * data type, chosen through the DataType mask parameter. For other block classes the
 * type-dependent methods throw. The wrapper also keeps user-entered parameters and an optional
 * static parameter ID expression. evaluateParameters and evalStaticParamId write these back into
 * the block's mask and the block. Model membership is tracked by a flag plus a model
 * identification string.
 */
package at.lcm.x2c.core;

import at.lcm.x2c.core.structure.Block;
import at.lcm.x2c.core.structure.ControlBlock;
import at.lcm.x2c.core.structure.ControllerParameter;
import at.lcm.x2c.core.structure.IoBlock;
import at.lcm.x2c.core.structure.Mask;
import at.lcm.x2c.core.structure.MaskDataType;
import at.lcm.x2c.core.structure.MaskParameter;
import at.lcm.x2c.core.structure.Model;
import at.lcm.x2c.utils.ControllerDataType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class X2cBlock {
	private static final Logger logger = LogManager.getLogger(X2cBlock.class); 

	Block block;

	/**
	 * Null until set; isCurrentModel replaces null with an empty string.
	 */
	private String modelIdentification = null;
	private boolean isPartOfModel = false;

	/**
	 * User-set parameters keyed by name; setting one with an existing name replaces the earlier
	 * entry.
	 */
	private final HashMap<String, X2cBlockParameterSimple> blockParameters = new HashMap<>();
	
	/**
	 * Null means the block's own parameter ID applies, see getParameterId.
	 */
	private StaticParamIdExpr staticParamId;

	public X2cBlock(Block block) throws Exception {
		logger.entry();
		
		this.block = block;
		// Control blocks start with their default implementation and IO blocks with int16, so a
		// new wrapper of either kind has an implementation chosen; other block classes get none.
		if (this.block instanceof ControlBlock){
			ControlBlock b = (ControlBlock) block;
			setUsedImplementation(b.getDefaultImplementation().getName());
		} else if (this.block instanceof IoBlock) {
			this.setUsedImplementation("int16");
		}
		// ts_fact follows the clock dividers of the diagram, it must not be changed by hand
		if (this.block.getMask().isMaskParameter("ts_fact")) {
			this.block.getMask().getMaskParameter("ts_fact").setChangeable(false);
		}

		logger.exit();
	}

	public String getLabel() {
		return block.getMaskName();
	}
	
	public void setLabel(String label) throws Exception {
		block.setMaskName(label);
	}
	
	public String getBlockLibType() {
		// Qualified type, e.g. library Math and name Gain give Math.Gain.
		String type = block.getLibraryName() + "." + block.getName();
		return type;
	}
	
	public String getLibraryName() {
		return block.getLibraryName();
	}
	
	public String getComponentName() {
		return block.getName();
	}
	
	public String getComponentPrompt() {
		return block.getPrompt();
	}
	
	public String getDescription() {
		return block.getDescription();
	}


	/**
	 * Same lookup as getUsedImplementationName, but unknown block classes raise a checked
	 * Exception, and IO data type errors are not wrapped.
	 */
	public String getImplementation() throws Exception {
		String impl = null;
		if (block instanceof ControlBlock) {
			ControlBlock b = (ControlBlock) block;
			impl = b.getUsedImplName();
		} else if (block instanceof IoBlock) {
			IoBlock b = (IoBlock) block;
			impl = b.getDataType().getName();
		} else {
			Exception e = new Exception("block class not known");
			logger.throwing(e);
			throw e;
		}
		return impl;
	}

	public Mask getMask() {
		return block.getMask();
	}

	@Deprecated
	public void setStaticParamId(int id) throws Exception {
		// The int becomes a fixed, already valid StaticParamIdExpr.
		setStaticParamId(new StaticParamIdExpr(id));
	}

	/**
	 * Only stores the expression; it reaches the block when evalStaticParamId runs.
	 */
	public void setStaticParamId(StaticParamIdExpr id) {
		staticParamId = id;
	}

	public void clearStaticParamId() {
		staticParamId = null;
	}

	public boolean isStaticParameterId() {
		return staticParamId != null;
	}
	
	@Deprecated
	public int getParameterId() {
		// Returns the stored static value whether or not it has been evaluated; for an ID built
		// from an expression alone that is 0 until eval.
		if (staticParamId == null) {
			return block.getParameterId();
		} else {
			return staticParamId.getValue();
		}
	}
	
	public StaticParamIdExpr getStaticParamId() {
		return staticParamId;
	}

	public void setCoT (boolean cotEnabled) {
		if (this.block instanceof ControlBlock) {
			((ControlBlock)this.block).setCoT(cotEnabled);
		} else {
			// IO blocks and any other block class cannot use CoT; both the setter and the getter
			// throw IllegalStateException, logged at ERROR level.
			throw logger.throwing(Level.ERROR, new IllegalStateException("CoT only allowed for ControlBlocks"));
		}
	}

	public boolean isCoT() {
		if (this.block instanceof ControlBlock) {
			return ((ControlBlock)this.block).isCoT();
		} else {
			throw logger.throwing(Level.ERROR, new IllegalStateException("CoT only allowed for ControlBlocks"));
		}
	}
	
	public String[] getExistingImplementationNames() {
		String[] impNames;
		if (block instanceof ControlBlock) {
			ControlBlock b = (ControlBlock) block;
			impNames = b.getExistingImplementationNames();
		} else if (block instanceof IoBlock) {
			ArrayList<String> impL = new ArrayList<>();
			// IO blocks offer every ControllerDataType by name, in enum declaration order.
			for (ControllerDataType t : ControllerDataType.values()) {
				impL.add(t.getName());
			}
			impNames = impL.toArray(new String[0]);
		} else {
			NotImplementedException e = new NotImplementedException("block class not known");
			logger.throwing(e);
			throw e;
		}

		return impNames;
	}

	public String getUsedImplementationName() {
		String impName;
		if (block instanceof ControlBlock) {
			ControlBlock b = (ControlBlock) block;
			impName = b.getUsedImplName();
		} else if (block instanceof IoBlock) {
			IoBlock b = (IoBlock) block;
			try {
				// The data type lookup can throw a checked exception, which is rethrown wrapped in
				// RuntimeException so callers need not declare it.
				impName = b.getDataType().getName();
			} catch (Exception e) {
				logger.catching(e);
				throw new RuntimeException(e);
			}
		} else {
			NotImplementedException e = new NotImplementedException("block class not known");
			logger.throwing(e);
			throw e;
		}
		return impName;
	}

	public int getUsedImplementationIndex() throws Exception {
		List<String> implList = new ArrayList<>();
		Collections.addAll(implList, getExistingImplementationNames());
		// Index of the used name among the existing names, or -1 when absent, e.g. used "B" among
		// [A, B] gives 1.
		int i = implList.indexOf(getUsedImplementationName());
		return i;
	}

	public void setUsedImplementation(String impl) throws Exception {
		logger.entry(impl);

		if (block instanceof ControlBlock) {
			ControlBlock b = (ControlBlock) block;
			b.setUsedImplementation(impl);
		} else if (block instanceof IoBlock) {
			IoBlock b = (IoBlock) block;
			try {
				Mask mask = b.getMask();
				// An IO block's data type is driven by its DataType mask parameter. The name is
				// written there first, then setUsedDataType applies it. Failures in either step
				// are logged and not rethrown.
				MaskParameter mp = mask.getMaskParameter("DataType");
				mp.setValue(impl);
				b.setUsedDataType();
			} catch (Exception e) {
				logger.catching(e);
			}
		} else {
			NotImplementedException e = new NotImplementedException("block class not known");
			logger.throwing(e);
			throw e;
		}
		// Reads the implementation back for the exit log, so an error from getImplementation
		// surfaces from this setter.
		logger.exit(getImplementation());
	}

	// Return array of used controller parameter names
	public String[] getUsedControllerParameterNames() throws Exception {
		logger.entry();

		String[] impl;
		if (block instanceof ControlBlock) {
			ControlBlock b = (ControlBlock) block;
			impl = b.getUsedControllerParameterNames();
		} else if (block instanceof IoBlock) {
			// IO blocks have no controller parameters, so they get an empty array rather than
			// null.
			impl = new String[0];
		} else {
			Exception e = new Exception("block class not known");
			logger.throwing(e);
			throw e;
		}
		logger.exit(Arrays.toString(impl));
		return impl;
	}

	public ControllerParameter getUsedControllerParameter(String strCtrlParameter) throws Exception {
		ControllerParameter cp = null;
		if (block instanceof ControlBlock) {
			ControlBlock b = (ControlBlock) block;
			cp = b.getUsedControllerParameter(strCtrlParameter);
		} else if (block instanceof IoBlock) {
			// IoBlocks have no implementation parameters
		} else {
			Exception e = new Exception("block class not known");
			logger.throwing(e);
			throw e;
		}
		
		// Always null for IO blocks.
		return cp;
	}

	@Deprecated
	public String getMaskName() {
		return block.getMaskName();
	}
	
	public Block getBlock() {
		return this.block;
	}

	public String getModelIdentification() {
		return modelIdentification;
	}

	public void setModelIdentification(String modelIdentification) {
		this.modelIdentification = modelIdentification;
	}

	/**
	 * Compares with equals, so a null argument never matches, and an unset identification matches
	 * only "".
	 */
	public boolean isCurrentModel(String modelIdentification) {
		if (this.modelIdentification == null) {
			// Side effect: from here on getModelIdentification returns "" instead of null.
			this.modelIdentification = new String("");
		}
		return logger.exit(this.modelIdentification.equals(modelIdentification));
	}

	public void convertParameters() throws Exception {
		logger.entry();

		if (block instanceof ControlBlock) {
			ControlBlock b = (ControlBlock) block;
			b.convertParameters();
		} else if (block instanceof IoBlock) {
			// nothing to convert for IoBlocks
		} else {
			Exception e = new Exception("block class not known");
			logger.throwing(e);
			throw e;
		}
		logger.exit();
	}
	
	public boolean isPartOfModel() {
		return isPartOfModel;
	}

	public void setPartOfModel(boolean isPartOfModel) {
		this.isPartOfModel = isPartOfModel;
	}
	
	/**
	 * Attaching a model also sets the membership flag, whereas setPartOfModel alone leaves the
	 * block untouched.
	 */
	public void setModel(Model model) {
		block.setModel(model);
		isPartOfModel = true;
	}
	
	public void setBlockParameter(X2cBlockParameterSimple param) {
		blockParameters.put(param.getName(), param);
	}
	
	/**
	 * Returns the stored parameter if there is one. Otherwise it builds a throwaway one from the
	 * mask value without storing it, so evaluateParameters never processes it.
	 */
	public X2cBlockParameterSimple getBlockParameter(String parameterName) throws Exception {
		X2cBlockParameterSimple param = this.blockParameters.get(parameterName);
		if (param == null) {
			Mask m = getMask();
			MaskParameter mp = m.getMaskParameter(parameterName);
			
			try {
				param = new X2cBlockParameterSimple(parameterName, mp.getValue(), "", "");
			} catch (Exception e) {
				// Falls back to an empty value when reading the mask value throws.
				param = new X2cBlockParameterSimple(parameterName, "", "", "");
			}
		}
		
		return param;
	}
	
	/**
	 * For each stored parameter, the mask parameter's data type is handed over before eval,
	 * because eval depends on it. Only a valid result's string is then written back into the mask;
	 * invalid ones are logged as errors.
	 */
	public void evaluateParameters() {
		logger.entry();
		try {
			Mask mask = block.getMask();
			
			// HashMap iteration, so parameters are evaluated in no fixed order.
			for (String paramName : blockParameters.keySet()) {
				logger.debug(paramName);
				X2cBlockParameterSimple parameter = blockParameters.get(paramName);
				
				MaskParameter mp = mask.getMaskParameter(paramName);
				MaskDataType mpdt = mp.getMaskDataType();
				
				parameter.setMaskParameterDataType(mpdt);				
				parameter.eval();				
				if (parameter.isValid()) {					
					String tmp = parameter.getParameterValueStr();					
					mp.setValue(tmp);
				} else {
					logger.error(parameter);
				}
			}
		} catch (Exception e) {
			// Any exception, including the unchecked one eval throws, ends the loop, so remaining
			// parameters stay unevaluated; it is only logged.
			logger.catching(e);
		}
		logger.exit();
	}
	
	/**
	 * A null expression clears the block's static ID. Otherwise it is evaluated first, and an
	 * EvaluationException propagates before the block is changed.
	 */
	public void evalStaticParamId() throws EvaluationException {
		if (staticParamId == null) {
			block.clearStaticParamId();
		} else {
			staticParamId.eval();
			try {
				// Only a valid ID is written; errors from the block setter are logged at info
				// level and not rethrown.
				if (staticParamId.isValid()) {
					block.setStaticParamId(staticParamId.getValue());
				}
			} catch (Exception e) {
				logger.info("Error setting Static Param ID: {}", e.getMessage());
			}
		}
	}
	
	@Override
	public String toString() {
		return "X2cBlock " + getLabel() + "(" + getLibraryName() + "." + getComponentName() + ")" +
				" [m2cBlock=" + block + ", modelIdentification=" + modelIdentification + "]";
	}
	
	/**
	 * Like toString but without the wrapped block and the model identification.
	 */
	public String identifyBlock() {
		return "X2cBlock " + getLabel() + "(" + getLibraryName() + "." + getComponentName() + ")";
	}

	public boolean isTimeDependent() {
		return block.isTimeDependent();
	}
	
	public void setSampleTimeFactor(Integer sampleTimeFactor) throws Exception {
		block.setSampleTimeFactor(sampleTimeFactor);
	}
}
