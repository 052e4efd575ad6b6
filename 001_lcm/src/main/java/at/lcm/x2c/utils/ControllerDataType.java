/*
 * Lists the numeric types the controller supports, each with a lowercase name, a bit width, and
 * signedness and integer flags. It derives byte sizes and C scale-factor expressions from these
 * values. fromName maps a type name back to its constant.
 */
package at.lcm.x2c.utils;

/**
 * This class defines the supported datatypes on the controller
 */
public enum ControllerDataType
{
	INT8("int8", 	(short)8,  true, true),
	INT16("int16", 	(short)16, true, true),
	INT32("int32", 	(short)32, true, true),
	INT64("int64", 	(short)64, true, true),
	
	UINT8("uint8", 	(short)8, false, true),
	UINT16("uint16",(short)16,false, true),
	UINT32("uint32",(short)32,false, true),
	UINT64("uint64",(short)64,false, true),
	
	FLOAT32("float32", (short)32, true, false),
	FLOAT64("float64", (short)64, true, false);
	
	private final String name;
	private final short bitWidth;
	private final boolean isSigned;
	private final boolean isInteger;
	
	ControllerDataType(String name, short bitWidth, boolean isSigned, boolean isInteger) {
		this.name = name;
		this.bitWidth = bitWidth;
		this.isSigned = isSigned;
		this.isInteger = isInteger;
	}
	
	public String getName() {
		return this.name;
	}
	
	public short getBitWidth() {
		return this.bitWidth;
	}
	
	/**
	 * Integer division by 8, so FLOAT64 gives 8 and INT8 gives 1.
	 */
	public short getByteSize() {
	    return (short) (this.bitWidth / 8);
	}
	
	public boolean isSigned() {
		return this.isSigned;
	}
	
	public boolean isInteger() {
		return this.isInteger;
	}
	
	/**
	 * Builds a C expression for full scale: INT16 gives "((int16)1 << 15)" because one bit is the
	 * sign, UINT8 gives "((uint8)1 << 8)", and both float types give "1.0".
	 */
	public String getScaleFactorAsCString()
	{
        String factor;

        if (this.isInteger)
		{
		    int bitWidth_ = this.bitWidth;
			if (this.isSigned) {
				bitWidth_--;
			}
			factor = "((" + this.name + ")1 << " + bitWidth_ + ")";
		} else {
			factor = "1.0";
		}
		
		return factor;
	}
	
	/**
	 * Obtains a ControllerDataType object from a name
	 * @param name type name
	 * @return the matching data type
	 * @throws IllegalArgumentException no data type has the given name
	 */
    public static ControllerDataType fromName(String name)
            throws IllegalArgumentException
    {
        // Compares against the lowercase name field, not the constant identifier, so "int16"
        // matches but "INT16" and null both throw.
        if (name != null) {
            for (ControllerDataType obj : ControllerDataType.values()) {
                if (name.equals(obj.name)) {
                    return obj;
                }
            }
        }
        throw new IllegalArgumentException("Invalid type: " + name);
    }
}
