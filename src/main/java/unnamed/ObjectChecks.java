package unnamed;

/**
 * The same null-safe equality as {@link Equality}, under the name the broadcast receiver uses.
 */
public class ObjectChecks extends Equality {
}
