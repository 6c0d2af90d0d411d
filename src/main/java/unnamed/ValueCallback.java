/*
 * Declares a one-argument functional callback whose invoke returns kotlin.Unit rather than void.
 */
package unnamed;

import kotlin.Unit;

/**
 * A callback that takes one value, such as a bond or registration outcome.
 */
@FunctionalInterface
public interface ValueCallback {
    Unit invoke(Object value);
}
