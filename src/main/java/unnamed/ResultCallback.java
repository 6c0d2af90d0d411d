package unnamed;

import kotlin.Unit;

/**
 * A callback that takes one value, such as a bond or registration outcome.
 */
@FunctionalInterface
public interface ResultCallback {
    Unit invoke(Object value);
}
