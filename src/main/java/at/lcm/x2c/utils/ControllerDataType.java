/*
 * Lists the data types usable in controller elements, each with a lower-case name, a bit width,
 * signedness, an integer flag and an IEC name. Readers use the width and flags to choose how raw
 * target bits are read and interpreted. getScaleFactorAsCString builds a C expression for
 * fixed-point scaling, and fromName maps the lower-case name back to a constant.
 */
package at.lcm.x2c.utils;

/**
 * This enum represents all possible data types that can be used in controller elements.
 */
public enum ControllerDataType {
    INT8("int8", (short) 8, true, true, "SINT"),
    INT16("int16", (short) 16, true, true, "INT"),
    INT32("int32", (short) 32, true, true, "DINT"),
    INT64("int64", (short) 64, true, true, "LINT"),
    UINT8("uint8", (short) 8, false, true, "USINT"),
    UINT16("uint16", (short) 16, false, true, "UINT"),
    UINT32("uint32", (short) 32, false, true, "UDINT"),
    UINT64("uint64", (short) 64, false, true, "ULINT"),
    /**
     * The float types are marked signed and non-integer; BOOL is treated as an unsigned 8-bit
     * integer.
     */
    FLOAT32("float32", (short) 32, true, false, "REAL"),
    FLOAT64("float64", (short) 64, true, false, "LREAL"),
    BOOL("bool", (short) 8, false, true, "BOOL");

    private final String name;
    private final short bitWidth;
    private final boolean isSigned;
    private final boolean isInteger;
    private final String iecName;

    ControllerDataType(String name, short bitWidth, boolean isSigned, boolean isInteger, String iecName) {
        this.name = name;
        this.bitWidth = bitWidth;
        this.isSigned = isSigned;
        this.isInteger = isInteger;
        this.iecName = iecName;
    }

    public String getName() {
        return name;
    }

    public short getBitWidth() {
        return bitWidth;
    }

    /**
     * Every width is a multiple of 8, so the division is exact: INT16 gives 2 and FLOAT64 gives 8.
     */
    public short getByteSize() {
        return (short) (this.bitWidth / 8);
    }

    public boolean isSigned() {
        return isSigned;
    }

    public boolean isInteger() {
        return isInteger;
    }

    /**
     * Integer types give a shift expression for 2 to the power of the bit width, one less if
     * signed: INT16 gives "((int16)1 << 15)" and UINT16 gives "((uint16)1 << 16)". Float types
     * give "1.0".
     */
    public String getScaleFactorAsCString() {
        String factor;
        if (isInteger) {
            int bitWidth_ = this.bitWidth;
            if (isSigned) bitWidth_--; // Signed type has smaller decimal Q format
            factor = "((" + this.name + ")1 << " + bitWidth_ + ")";
        } else {
            factor = "1.0";
        }
        return factor;
    }

    public String getIECName() {
        return iecName;
    }

    /**
     * Matches the lower-case name such as "int16", not the IEC name. A null or unknown name throws
     * IllegalArgumentException.
     */
    public static ControllerDataType fromName(String name) throws IllegalArgumentException {
        if (name != null) {
            for (ControllerDataType obj : ControllerDataType.values()) {
                if (name.equals(obj.name)) return obj;
            }
        }
        throw new IllegalArgumentException("Invalid type: " + name);
    }
}
