package ctrip.foundation.util;

/**
 * Stand-in for the host's string helpers.
 */
public class StringUtil {
    public static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }

    public static boolean emptyOrNull(String value) {
        return isEmpty(value);
    }
}
