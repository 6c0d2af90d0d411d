/*
 * Declares a two-argument functional callback whose invoke returns kotlin.Unit rather than void.
 */
package unnamed;

import kotlin.Unit;

/**
 * A callback that takes an outcome and a detail, such as connected and an error message.
 */
@FunctionalInterface
public interface OutcomeCallback {
    Unit invoke(Object outcome, Object detail);
}
