package unnamed;

/**
 * Number Utilities
 */
public final class NumberUtils {
    public static boolean isNumber(final String string) {
        // Only rejects empty strings and strings starting with "NaN"; no digit check is made.
        return string.length() > 0 && !string.startsWith("NaN");
    }
    
    /**
     * Parses degrees and decimal minutes, e.g. "48°30.0'N" gives 48 + 30/60 = 48.5. A trailing S
     * or W negates. Without a degree sign it throws NumberFormatException. Minutes must end at an
     * apostrophe.
     */
    public static double parseCoordinate(final String coordinate) throws NumberFormatException {
        int degreeIndex;
        if ((degreeIndex = coordinate.indexOf('\u00b0')) >= 0) {
            double value = Double.parseDouble(coordinate.substring(0, degreeIndex)) + Double.parseDouble(coordinate.substring(degreeIndex + 1, coordinate.indexOf('\''))) / 60;
            if (coordinate.endsWith("S") || coordinate.endsWith("W")) {
                value = -value;
            }
            return value;
        } 
        throw new NumberFormatException(coordinate);
    }
    
    /**
     * Formats float as String.
     *
     * @param value float.
     * @param maxFracDigits maximum number of fraction digits (e.g. 4).
     * @return floating point as String ("0.00017").
     */
    public static String formatFloat(final float value, final int maxFracDigits) {
        // e.g. 1.7E-4f gives "1.7E-4", then "0.00017", then "0.0001" for 4 digits.
        return truncate(expandExponent(String.valueOf(value)), maxFracDigits);
    }
    
    /**
     * Truncates the fraction digits of the given string.
     * 
     * @param string String value
     * @param digits number of digits to keep
     * @return string
     */
    private static String truncate(String string, int digits) {
        int decimalPointIndex;
        int decimalDigitsIndex;
        // Cuts without rounding: "3.14159" with 2 gives "3.14". Strings without '.' are returned
        // unchanged.
        if ((decimalPointIndex = string.indexOf('.')) != -1 && (decimalDigitsIndex = decimalPointIndex + digits + 1) < string.length()) {
            string = string.substring(0, decimalDigitsIndex);
        }
        return string;
    }
    
    /**
     * Replaces a negative "E" exponent by the "normal" floating point notation.
     * 
     * @param string String value with "E" indicator
     * @return string
     */
    public static String expandExponent(String string) {
        int E;
        int exponent;
        // Only negative exponents are expanded. "-1.7E-4" gives "-0.00017": three zeros for
        // exponent -4, then mantissa "17". The mantissa must have exactly one digit before '.'.
        if ((E = string.indexOf('E')) != -1 && (exponent = Integer.parseInt(string.substring(E + 1, string.length()))) < 0) {
            final boolean negative = string.charAt(0) == '-';
            final int start = negative ? 1 : 0;
            final String mantissa = string.substring(start, start + 1) + string.substring(start + 2, E);
            
            final StringBuffer sb = new StringBuffer(negative ? "-0." : "0.");
            for (; exponent < -1; ++exponent) {
                sb.append('0');
            }
            sb.append(mantissa);
            
            string = sb.toString();
        }
        return string;
    }
}
