/*
 * Static double helpers: finite checks plus min and max that ignore a NaN operand, giving NaN only
 * when both are NaN.
 */
package jp.ralvovik.util;

/**
 * Range helpers for chart values. NaN and the infinities count as not finite, and the min/max
 * helpers skip a NaN operand so a scan can start from Double.NaN.
 */
public final class SafeMath {

    private SafeMath() {
    }

    public static boolean isFinite(double v) {
        return !Double.isNaN(v) && !Double.isInfinite(v);
    }

    public static boolean isNotFinite(double v) {
        return !isFinite(v);
    }

    public static double maxValid(double a, double b) {
        if (Double.isNaN(a)) return b;
        if (Double.isNaN(b)) return a;
        // Example: maxValid(NaN, 3) gives 3 and maxValid(2, 3) gives 3; infinities compare
        // normally.
        return Math.max(a, b);
    }

    public static double minValid(double a, double b) {
        if (Double.isNaN(a)) return b;
        if (Double.isNaN(b)) return a;
        return Math.min(a, b);
    }
}
