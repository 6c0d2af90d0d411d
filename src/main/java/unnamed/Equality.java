/*
 * Compares two references that may be null without throwing, as the bond receiver does for device
 * addresses.
 */
package unnamed;

/**
 * Null-safe equality: two nulls are equal, a null and a value are not, and otherwise the first
 * value's equals decides.
 */
public class Equality {
    public static boolean areEqual(Object first, Object second) {
        return first == null ? second == null : first.equals(second);
    }
}
