package at.lcm.x2c.core.structure;

import at.lcm.x2c.utils.ControllerDataType;

/**
 * Inport or outport block of a model. An inport block has one mask outport, an outport block has
 * a mask inport. Its data type is the value of the mask parameter "DataType".
 */
public class IoBlock extends Block
{
	private static final long serialVersionUID = 1L;

	/** Name of the mask parameter that holds the data type */
	public static final String DATATYPE_PARAMETER = "DataType";

	private ControllerDataType dataType = ControllerDataType.INT16;

	public boolean isInport()
	{
		return getOutportSize() > 0 && getInportSize() == 0;
	}

	public boolean isOutport()
	{
		return getInportSize() > 0 && getOutportSize() == 0;
	}

	public ControllerDataType getDataType()
	{
		return dataType;
	}

	/** Takes the data type from the "DataType" mask parameter */
	public void setUsedDataType() throws Exception
	{
		dataType = ControllerDataType.fromName(getMask().getMaskParameter(DATATYPE_PARAMETER).getValue());
	}

	@Override
	public void setMask(Mask mask)
	{
		super.setMask(mask);
		if (mask.isMaskParameter(DATATYPE_PARAMETER))
		{
			try
			{
				setUsedDataType();
			}
			catch (Exception e)
			{
				throw new IllegalStateException("Invalid data type in block " + getName(), e);
			}
		}
	}

}
