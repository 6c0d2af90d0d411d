package unnamed;

/**
 * A {@link BooleanHolder} under the name the activity uses; it starts false.
 */
public class BooleanFlag extends BooleanHolder {
}
