package unnamed;

/**
 * This class contains methods for decimal fixed point arithmetic on strings.
 * Both input and output are String objects; the other operand is an
 * unscaled long value with a scale argument.
 *
 * All decimal strings have an optional '.' character, which is the decimal separator.
 * The value of the scale argument is the number of fraction digits of the
 * unscaled long value.
 */
public final class DecimalStrings {
    /**
     * This method adds a fixed point decimal string and
     * a long integer value.
     *
     * @param decimal fixed point decimal string
     * @param unscaledValue unscaled long value
     * @param scale how many fraction digits the unscaled value has
     * @return the sum
     *
     * @throws ArithmeticException Scale is negative.
     * @throws NumberFormatException decimal has wrong number format
     */
    private static String addScaled(final String decimal, long unscaledValue, final int scale) throws ArithmeticException, NumberFormatException {
        // Scale must not be negative.
        if (scale < 0) {
            throw new ArithmeticException(String.valueOf(scale));
        }
        // Searching the position of the decimal point:
        // Convert "12.34" into the unscaled (precise) long value "1234" and have "2" after the decimal point.
        final String unscaledDecimal;
        final int scale1;
        int index;
        if ((index = decimal.lastIndexOf('.')) == -1) {
            unscaledDecimal = decimal;
            scale1 = 0;
        } else {
            unscaledDecimal = new StringBuffer(decimal).deleteCharAt(index).toString();
            scale1 = decimal.length() - 1 - index;
        }
        int diff;
        // Adjust the unscaled value to the scale of the decimal string.
        if ((diff = scale1 - scale) > 0) {
            // Scale up the value by 10^diff.
            for (; diff > 0; --diff) {
                unscaledValue *= 10;
            }
        } else if (diff < 0) {
            // Scale down the value by 10^(-diff).
            for (; diff < 0; ++diff) {
                unscaledValue /= 10;
            }
        }
        // Parse the integer string and add the value:
        StringBuffer sb;
        if ((sb = new StringBuffer(String.valueOf(Long.parseLong(unscaledDecimal) + unscaledValue))).charAt(0) == '-') {
            // Fill up with zeroes after the minus sign:
            // Convert "-12" for scale 2 into "-0.12".
            int i = 2 + scale1 - sb.length();
            for (int j = 0; j < i; ++j) {
                sb.insert(1, '0');
            }
        } else {
            // Fill up with leading zeroes:
            // Convert "4" for scale 2 into "0.04".
            int i = 1 + scale1 - sb.length();
            for (int j = 0; j < i; ++j) {
                sb.insert(0, '0');
            }
        }
        // Add the decimal point:
        // Convert "-104" for scale 2 into "-1.04".
        sb.insert(sb.length() - scale1, '.');
        return sb.toString();
    }

    /**
     * This method adds a long integer value to a fixed point
     * decimal string.
     *
     * @param decimal fixed point decimal string
     * @param unscaledValue unscaled long value
     * @param scale how many fraction digits the unscaled value has
     * @return the sum
     *
     * @throws ArithmeticException Scale is negative.
     * @throws NumberFormatException decimal has wrong number format
     */
    public static String add(final String decimal, final long unscaledValue, final int scale) throws ArithmeticException, NumberFormatException {
        // e.g. "1.00", 25, 2 gives 100 + 25 = 125, i.e. "1.25".
        return addScaled(decimal, unscaledValue, scale);
    }
    
    /**
     * This method multiplies a fixed point decimal string and
     * a long integer value.
     *
     * @param decimal fixed point decimal string
     * @param multiplier multiplier
     * @param scale how many fraction digits the multiplier has
     * @return the product
     * 
     * @throws ArithmeticException Scale is negative.
     * @throws NumberFormatException decimal has wrong number format
     */
    public static String multiply(final String decimal, final long multiplier, final int scale) throws ArithmeticException, NumberFormatException {
        if (scale < 0) {
            throw new ArithmeticException(String.valueOf(scale));
        }
        // Searching the position of the decimal point:
        // Convert "0.1" into the unscaled (precise) long value "1" and have "1" after the decimal point.
        final String unscaledDecimal;
        final int scale1;
        int index;
        if ((index = decimal.lastIndexOf('.')) == -1) {
            unscaledDecimal = decimal;
            scale1 = 0;
        } else {
            unscaledDecimal = new StringBuffer(decimal).deleteCharAt(index).toString();
            scale1 = decimal.length() - 1 - index;
        }
        // The raw product has the fraction digits of both operands, e.g. "1.5" * 25 at scale 1 is
        // 375 at scale 2.
        final int scale2 = scale1 + scale;
        // Parse the integer string and multiply:
        StringBuffer sb;
        if ((sb = new StringBuffer(String.valueOf(Long.parseLong(unscaledDecimal) * multiplier))).charAt(0) == '-') {
            // Fill up with zeroes after the minus sign:
            // Convert "-10" for scale 3 into "-0.010".
            int i = 2 + scale2 - sb.length();
            for (int j = 0; j < i; ++j) {
                sb.insert(1, '0');
            }
        } else {
            // Fill up with leading zeroes:
            // Convert "10" for scale 3 into "0.010".
            int i = 1 + scale2 - sb.length();
            for (int j = 0; j < i; ++j) {
                sb.insert(0, '0');
            }
        }
        // Add the decimal point:
        // Convert "-0104" for scale 3 into "-0.104".
        sb.insert(sb.length() - scale2, '.');
        // The product carries the multiplier's fraction digits, so delete the last scale digits.
        int length = sb.length();
        // Truncates to the decimal's own fraction digits without rounding: "3.75" becomes "3.7".
        // With scale1 0 a trailing point remains.
        sb.delete(length - scale, length);
        return sb.toString();
    }
}
