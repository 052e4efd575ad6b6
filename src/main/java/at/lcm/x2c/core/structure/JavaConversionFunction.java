package at.lcm.x2c.core.structure;

import at.lcm.bu21.general.dtypes.TNumeric;

import java.io.Serializable;

/**
 * Base class of the library's Java conversion functions (ConvFnc_&lt;Block&gt;_&lt;Impl&gt;). It
 * gives access to the mask parameters and the controller parameters of the bound implementation.
 */
public abstract class JavaConversionFunction implements Serializable
{
	private static final long serialVersionUID = 1L;

	private Implementation implementation;

	/** Converts the mask parameters to controller parameters */
	public abstract void convertMaskToImplementation() throws Exception;

	/** Converts the controller parameters back to mask parameters */
	public abstract void convertImplementationToMask() throws Exception;

	void setImplementation(Implementation implementation)
	{
		this.implementation = implementation;
	}

	public ControlBlock getDedicatedBlock()
	{
		return implementation.getDedicatedBlock();
	}

	public MaskParameter getMaskParameter(String name) throws Exception
	{
		return getDedicatedBlock().getMask().getMaskParameter(name);
	}

	/** Working copy of a controller parameter's value */
	public TNumeric getImplementationParameterData(String name) throws Exception
	{
		return implementation.getControllerParameter(name).getData();
	}

	public void setImplementationParameterData(String name, TNumeric data) throws Exception
	{
		implementation.setControllerParameter(name, data);
	}
}
