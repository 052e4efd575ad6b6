/*
 * Adapts subclasses written against convert and revert to the JavaConversionFunction contract:
 * mask-to-implementation calls convert, the reverse direction calls revert. getCtrlParamData and
 * setCtrlParamData forward to the implementation parameter accessors under their older names.
 */
package at.lcm.x2c.core.structure;

import at.lcm.bu21.general.dtypes.TNumeric;

/**
 * Older form of a Java conversion function (convert/revert, get/setCtrlParamData), mapped onto
 * JavaConversionFunction.
 */
public abstract class ConversionFunction extends JavaConversionFunction
{
	private static final long serialVersionUID = 1L;

	public ConversionFunction() throws Exception
	{
	}

	public abstract void convert() throws Exception;

	public abstract void revert() throws Exception;

	@Override
	public void convertMaskToImplementation() throws Exception
	{
		convert();
	}

	@Override
	public void convertImplementationToMask() throws Exception
	{
		revert();
	}

	public TNumeric getCtrlParamData(String name) throws Exception
	{
		return getImplementationParameterData(name);
	}

	public void setCtrlParamData(String name, TNumeric data) throws Exception
	{
		setImplementationParameterData(name, data);
	}
}
