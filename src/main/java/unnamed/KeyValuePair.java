package unnamed;

/**
 * A {@link KeyValue} under the name the receiver and the callbacks use.
 */
public class KeyValuePair extends KeyValue {
    public KeyValuePair(String key, Object value) {
        super(key, value);
    }
}
