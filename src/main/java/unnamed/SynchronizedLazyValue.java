/*
 * Double-checked lazy initialization: a volatile read returns the value without locking once it is
 * set, and only a caller that still finds the sentinel takes the lock and runs the supplier.
 */
package unnamed;

import java.util.function.Supplier;

/**
 * A {@link LazyValue} whose initializer runs once, under a lock, whichever thread asks first;
 * every later call returns the same value.
 */
public final class SynchronizedLazyValue implements LazyValue {
    /**
     * A private sentinel rather than null, so a supplier that returns null still counts as
     * computed and never runs again.
     */
    private static final Object UNSET = new Object();

    private Supplier<Object> initializer;
    private volatile Object value = UNSET;

    public SynchronizedLazyValue(Supplier<Object> initializer) {
        this.initializer = initializer;
    }

    @Override
    public Object getValue() {
        Object current = value;
        if (current != UNSET) {
            return current;
        }
        synchronized (this) {
            // Checked again under the lock, because another thread may have set the value while
            // this one waited.
            if (value == UNSET) {
                value = initializer.get();
                // Dropping the supplier frees whatever it captured once the value exists.
                initializer = null;
            }
            return value;
        }
    }
}
