/*
 * Holds one static null-tolerant equality check and cannot be instantiated.
 */
package jp.ralvovik.util;

public final class ObjectUtils {

    private ObjectUtils() {
    }

    /**
     * True when both are null or a.equals(b).
     */
    public static boolean equalsNullSafe(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
