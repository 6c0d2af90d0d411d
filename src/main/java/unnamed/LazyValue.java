/*
 * Declares the single accessor through which callers get a lazily computed value.
 */
package unnamed;

/**
 * A value computed when it is first asked for.
 */
public interface LazyValue {
    Object getValue();
}
