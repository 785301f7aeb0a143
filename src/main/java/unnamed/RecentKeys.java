package unnamed;

import java.util.LinkedHashSet;

/**
 * The keys changed most recently, each once and in the order of its last change; when more than
 * capacity keys are held, the one changed longest ago is dropped.
 */

public class RecentKeys<E> extends LinkedHashSet<E> {

    private final int capacity;

    public RecentKeys(int capacity) {
        this.capacity = capacity;
    }

    @Override
    public boolean add(E key) {
        // Removing first moves a known key to the end; re-adding alone would keep its old place.
        boolean known = remove(key);
        super.add(key);
        if (size() > capacity) {
            // The first key in iteration order is the one changed longest ago.
            remove(iterator().next());
        }
        // True only for a key not held before.
        return !known;
    }
}
