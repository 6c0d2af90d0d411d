/*
 * Copies KeyValue pairs, in argument order, into a LinkedHashMap that callers return as channel
 * replies and event payloads.
 */
package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds the maps that the channel replies and events carry.
 */
public final class MapFactory {
    private MapFactory() {
    }

    /**
     * A map of the given entries that keeps their order; a later entry with the same key replaces
     * the earlier value.
     */
    public static Map<String, Object> mapOf(KeyValue... pairs) {
        // Twice the pair count keeps the entries below the default 0.75 load factor, so filling
        // the map never resizes it; zero pairs give an empty map.
        Map<String, Object> map = new LinkedHashMap<>(pairs.length * 2);
        for (KeyValue pair : pairs) {
            map.put(pair.key, pair.value);
        }
        return map;
    }
}
