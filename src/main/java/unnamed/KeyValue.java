/*
 * Holds one key and its value in package-private final fields, which MapFactory reads directly.
 */
package unnamed;

/**
 * A key and its value, one entry of a map built by {@link MapFactory#mapOf}.
 */
public class KeyValue {
    final String key;
    final Object value;

    public KeyValue(String key, Object value) {
        this.key = key;
        this.value = value;
    }
}
