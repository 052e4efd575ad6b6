package at.lcm.x2c.utils;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * x2c CC Q Format Math
 * Converts numeric values into its decimal representation with defined Q format and vice versa.
 */
public class QFormat {

    /**
     * Returns decimal value of Q format.
     *
     * @param value   Q format value
     * @param bits    Q
     * @param maxBits total bits for this type
     * @param signed  two's complement type
     * @return decimal value
     */
    public static double getDecValue(long value, int bits, int maxBits, boolean signed) {
        /*
         * This is performed algorithm...
         *  -> max n^(num_bits - 1) -1
         *  -> max n^(num_bits) -1
         *  -> value > max: val - n^(num_bits)
         */

        // Check for overflow... The Q format values comes in as shifted unsigned long
        if (signed)
            if (value > Math.pow(2, maxBits - 1) - 1)
                value = (long) (value - Math.pow(2, maxBits));

        // Signed patterns above 2^(maxBits-1)-1 have already been wrapped negative. With maxBits
        // 16 and bits 15, 0xC000 becomes -16384, giving -0.5.
        return ((double) value) / (Math.pow(2, bits));
    }

    /**
     * BigInteger variants. This function is for full 64 bit double with 64 bit fixed point format.
     * <p>
     * Returns decimal value of Q format.
     *
     * @param value   Q format value
     * @param bits    Q
     * @param maxBits total bits for this type
     * @param signed  signed (two's complement) type or unsigned type
     * @return decimal value
     */
    public static double getDecValue(BigInteger value, int bits, int maxBits, boolean signed) {
        /*
         * This is performed algorithm...
         *  -> max n^(num_bits - 1) -1
         *  -> max n^(num_bits) -1
         *  -> value > max: val - n^(num_bits)
         */
        BigInteger maxValue = BigInteger.valueOf(2).pow(maxBits - 1).subtract(BigInteger.ONE);
        BigDecimal tmp;

        // Same wrap as the long variant, done exactly so a full 64-bit pattern keeps its precision
        // before scaling.
        if (signed)
            if (value.compareTo(maxValue) == 1)
                tmp = new BigDecimal(value).subtract(BigDecimal.valueOf(2).pow(maxBits));
            else tmp = new BigDecimal(value);
        else tmp = new BigDecimal(value);

        // Dividing by a power of two always gives a terminating decimal, so no MathContext is
        // needed.
        BigDecimal decValue = tmp.divide(BigDecimal.valueOf(2).pow(bits));

        return decValue.doubleValue();
    }

    /**
     * Returns Q format of decimal value. Left side of decimal point (Q-1, Q-2, ...) is equal more or less 0.
     *
     * @param decValue Decimal value
     * @param maxBits  total bits for this type
     * @param signed   two's complement type
     * @return Q format
     */
    public static int getQFormat(double decValue, int maxBits, boolean signed) {
        /*
         * maxPos value:
         *  q_format = decimal bits
         *  -q + (bit_size - 2)
         *  max_pos = 2^(-q + bit_size - 1) - 2^(-q)
         *
         *  positiv
         *      out of range ->  max_pos_value
         *      within range ->  x*2^(q)
         *  negativ
         *      out of range ->  max_neg_value
         *      within range ->  x*2^(q)
         */

        double maxValue, minValue;
        // Counting down from maxBits means the first Q that fits has the most fractional bits. A
        // value that does not fit even at Q0 throws.
        int qFormat = maxBits;

        do {
            if (--qFormat < 0)
                throw new IllegalArgumentException("Q Format error");

            // Check for range
            if (signed) {
                // Signed range is ±(2^(maxBits-1-q) - 2^-q), e.g. maxBits 16 and q 15 give ±(1 -
                // 2^-15).
                final int maxExp = -qFormat + maxBits - 2;
                minValue = -Math.pow(2L, (maxExp + 1)) + Math.pow(2L, -qFormat);
                maxValue = Math.pow(2L, (maxExp + 1)) - Math.pow(2, -qFormat);
            } else {
                // Unsigned range is 0 to 2^(maxBits-q) - 2^-q, e.g. maxBits 16 and q 15 give up to
                // 2 - 2^-15.
                final int maxExp = -qFormat + maxBits - 1;
                minValue = 0;
                maxValue = Math.pow(2L, (maxExp + 1)) - Math.pow(2, -qFormat);
            }

            if (decValue > maxValue)
                continue;
            if (decValue < minValue)
                continue;
            else
                break;
        } while (true);
        return qFormat;
    }

    /**
     * Returns value of Q format from a decimal value.
     *
     * @param decValue Decimal value
     * @param qFormat  Q value
     * @param maxBits  total bits for this type
     * @param signed   two's complement type
     * @return Q value
     */
    public static long getQValue(double decValue, int qFormat, int maxBits, boolean signed) {
        /*
         * maxPos value:
         *  q_format = decimal bits
         *  -q + (bit_size - 2)
         *  max_pos = 2^(-q + bit_size - 1) - 2^(-q)
         *
         *  positiv
         *      out of range ->  max_pos_value
         *      within range ->  x*2^(q)
         *  negativ
         *      out of range ->  max_neg_value
         *      within range ->  x*2^(q)
         */


        double maxValue, minValue;

        // Check for range
        if (signed) {
            int maxExp = -qFormat + maxBits - 2;
            minValue = -Math.pow(2L, (maxExp + 1)) + Math.pow(2L, -qFormat);
            maxValue = Math.pow(2L, (maxExp + 1)) - Math.pow(2, -qFormat);
            // Out-of-range values saturate to ±(2^(maxBits-1)-1). The negative limit is symmetric,
            // e.g. -32767 for 16 bits.
            if (decValue > maxValue)
                return new Double(Math.pow(2, maxBits - 1) - 1).longValue();
            if (decValue < minValue)
                return new Double(-(Math.pow(2, maxBits - 1) - 1)).longValue();
            else
                return Math.round(decValue * (Math.pow(2L, qFormat)));
        } else {
            // Values above the range saturate to 2^maxBits - 1, and negatives clamp to 0.
            int maxExp = -qFormat + maxBits - 1;
            maxValue = Math.pow(2L, (maxExp + 1)) - Math.pow(2, -qFormat);
            if (decValue > maxValue)
                return new Double(Math.pow(2, maxBits) - 1).longValue();
            if (decValue < 0)
                return 0;
            else
                return Math.round(decValue * (Math.pow(2L, qFormat)));
        }
    }
}
