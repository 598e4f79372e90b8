/*
 * Checks whether strings parse as int or float, without returning the parsed value.
 */
package jp.ralvovik.v2.util;

public final class NumberUtil {

    private NumberUtil() {
    }

    /**
     * True when s parses as an int; false for null, empty or malformed input.
     */
    public static boolean tryParseInt(String s) {
        if (s == null) return false;
        try {
            // Integer.parseInt also rejects surrounding spaces, so " 5" gives false while "+5"
            // gives true.
            Integer.parseInt(s);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * True when s parses as a float; false for null, empty or malformed input.
     */
    public static boolean tryParseFloat(String s) {
        if (s == null) return false;
        try {
            // Float.parseFloat trims whitespace and accepts forms such as "NaN", "Infinity" and
            // "1.5f", so these give true.
            Float.parseFloat(s);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
