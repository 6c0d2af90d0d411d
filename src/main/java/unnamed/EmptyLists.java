package unnamed;

import java.util.Collections;
import java.util.List;

/**
 * The shared empty list, for replies and events that have no items to carry.
 */
public final class EmptyLists {
    public static final List<Object> EMPTY = Collections.emptyList();

    private EmptyLists() {
    }
}
