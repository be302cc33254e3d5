package bps.core.util;

/**
 * String helpers.
 */
public final class StringUtils {

    private StringUtils() {
    }

    /**
     * True for null and "" (a whitespace-only string is not empty).
     */
    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
