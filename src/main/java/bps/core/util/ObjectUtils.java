package bps.core.util;

/**
 * Object helpers.
 */
public final class ObjectUtils {

    private ObjectUtils() {
    }

    /**
     * The value, or the default when the value is null.
     */
    public static <T> T orDefault(T value, T defaultValue) {
        return value != null ? value : defaultValue;
    }

    /**
     * Null counts as false.
     */
    public static boolean toBoolean(Boolean value) {
        return value != null && value;
    }
}
