package unnamed;

/**
 * A mutable flag shared between callbacks, such as a run-once guard.
 */
public class BooleanHolder {
    public boolean value;
}
