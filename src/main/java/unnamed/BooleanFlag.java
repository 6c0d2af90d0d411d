/*
 * Holds one public boolean that several callbacks read and set together.
 */
package unnamed;

/**
 * A mutable flag shared between callbacks, such as a run-once guard; it starts false.
 */
public class BooleanFlag {
    public boolean value;
}
