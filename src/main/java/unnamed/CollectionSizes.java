package unnamed;

import java.util.Collection;

/**
 * Starting capacities for lists built from other collections.
 */
public final class CollectionSizes {
    private CollectionSizes() {
    }

    /** The collection's size, so a list mapped from it never grows. */
    public static int capacityFor(Collection<?> collection) {
        return collection.size();
    }
}
