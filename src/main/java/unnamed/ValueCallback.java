package unnamed;

/**
 * A {@link ResultCallback} under the name the activity uses, so its callbacks can be handed to
 * the receiver.
 */
@FunctionalInterface
public interface ValueCallback extends ResultCallback {
}
