package unnamed;

import android.support.v4.util.ArrayMap;
import android.support.v4.util.LongSparseArray;
import android.support.v4.util.Pools;
import android.support.v7.widget.RecyclerView;

/**
 * Tracks flags and pre and post snapshots per item, plus a timeline of items stored under long keys.
 */
class PendingActionMap {

    /** Item -> flags and snapshots, created on first use. */
    final ArrayMap<RecyclerView.ViewHolder, Entry> entries = new ArrayMap<>();

    /** Items stored under long keys. */
    final LongSparseArray<RecyclerView.ViewHolder> timeline = new LongSparseArray<>();

    /**
     * Clears all entries and the timeline.
     */
    void clear() {
        // Entries are dropped here without recycle, so they do not go back to the pool.
        entries.clear();
        timeline.clear();
    }

    /**
     * Stores the given snapshot as the pre snapshot of {@code holder} and sets {@link Entry#PRE}.
     */
    void putPre(RecyclerView.ViewHolder holder, RecyclerView.ItemAnimator.ItemHolderInfo action) {
        // Creates and registers an entry on first use. Obtained entries start with no flags and
        // null snapshots, so only PRE ends up set.
        Entry entry = entries.get(holder);
        if (entry == null) {
            entry = Entry.obtain();
            entries.put(holder, entry);
        }
        entry.pre = action;
        entry.flags |= Entry.PRE;
    }

    /**
     * Returns {@code true} if {@code holder} has the {@link Entry#ENABLED} flag,
     * {@code false} otherwise.
     */
    boolean isEnabled(RecyclerView.ViewHolder holder) {
        Entry entry = entries.get(holder);
        return entry != null && (entry.flags & Entry.ENABLED) != 0;
    }

    /**
     * Returns and clears the pre snapshot of {@code holder}
     * if {@link Entry#PRE} is set, returns {@code null} otherwise.
     */
    RecyclerView.ItemAnimator.ItemHolderInfo takePre(RecyclerView.ViewHolder holder) {
        return take(holder, Entry.PRE);
    }

    /**
     * Returns and clears the post snapshot of {@code holder}
     * if {@link Entry#POST} is set, returns {@code null} otherwise.
     */
    RecyclerView.ItemAnimator.ItemHolderInfo takePost(RecyclerView.ViewHolder holder) {
        return take(holder, Entry.POST);
    }

    /**
     * Returns the snapshot for {@code flag} and clears that flag, if {@code holder} is registered
     * and has the flag; returns {@code null} otherwise.
     *
     * If neither PRE nor POST is left afterwards, removes and recycles the entry.
     */
    private RecyclerView.ItemAnimator.ItemHolderInfo take(RecyclerView.ViewHolder holder, int flag) {
        // A missing key and a key without the requested flag both give null.
        int index = entries.indexOfKey(holder);
        if (index < 0) {
            return null;
        }
        Entry entry = entries.valueAt(index);
        if (entry == null || (entry.flags & flag) == 0) {
            return null;
        }
        // Only takePre and takePost call this, passing PRE or POST, so the throw is not reached
        // from this class.
        entry.flags &= ~flag;
        RecyclerView.ItemAnimator.ItemHolderInfo result;
        if (flag == Entry.PRE) {
            result = entry.pre;
        } else if (flag == Entry.POST) {
            result = entry.post;
        } else {
            throw new IllegalArgumentException("Must provide flag PRE or POST");
        }
        // Only PRE and POST keep an entry alive. Once both are taken, the entry is removed even if
        // ENABLED or PRE_ALT is set, and isEnabled then returns false.
        if ((entry.flags & (Entry.PRE | Entry.POST)) == 0) {
            entries.removeAt(index);
            Entry.recycle(entry);
        }
        return result;
    }

    /** Stores {@code key} in the timeline under {@code animationTime}. */
    void scheduleAt(long animationTime, RecyclerView.ViewHolder key) {
        timeline.put(animationTime, key);
    }

    /**
     * Stores the given snapshot as the pre snapshot of {@code holder} and sets
     * {@link Entry#PRE_ALT}.
     */
    void putPreAlt(RecyclerView.ViewHolder holder, RecyclerView.ItemAnimator.ItemHolderInfo altPreAction) {
        // This shares the pre field with putPre and overwrites any pre snapshot. It does not set
        // PRE, so hasPre and takePre ignore this value.
        Entry entry = entries.get(holder);
        if (entry == null) {
            entry = Entry.obtain();
            entries.put(holder, entry);
        }
        entry.flags |= Entry.PRE_ALT;
        entry.pre = altPreAction;
    }

    /**
     * Returns {@code true} if {@code holder} has the {@link Entry#PRE} flag,
     * {@code false} otherwise.
     */
    boolean hasPre(RecyclerView.ViewHolder holder) {
        Entry entry = entries.get(holder);
        return entry != null && (entry.flags & Entry.PRE) != 0;
    }

    /**
     * Returns the item stored in the timeline under {@code animationTime}.
     */
    RecyclerView.ViewHolder keyFor(long animationTime) {
        return timeline.get(animationTime);
    }

    /**
     * Stores the given snapshot as the post snapshot of {@code holder} and sets {@link Entry#POST}.
     */
    void putPost(RecyclerView.ViewHolder holder, RecyclerView.ItemAnimator.ItemHolderInfo action) {
        Entry entry = entries.get(holder);
        if (entry == null) {
            entry = Entry.obtain();
            entries.put(holder, entry);
        }
        entry.post = action;
        entry.flags |= Entry.POST;
    }

    /**
     * Sets {@link Entry#ENABLED} on {@code holder}, creating its entry if needed.
     */
    void enable(RecyclerView.ViewHolder holder) {
        Entry entry = entries.get(holder);
        if (entry == null) {
            entry = Entry.obtain();
            entries.put(holder, entry);
        }
        entry.flags |= Entry.ENABLED;
    }

    /**
     * Clears {@link Entry#ENABLED} on {@code holder} if it is registered, does nothing otherwise.
     */
    void disable(RecyclerView.ViewHolder holder) {
        // Disabling an item without an entry does not create one.
        Entry entry = entries.get(holder);
        if (entry == null) {
            return;
        }
        entry.flags &= ~Entry.ENABLED;
    }

    /**
     * Removes every entry, hands it to the visitor according to its flags and recycles it.
     */
    void visitEntries(EntryVisitor visitor) {
        // Walks backwards so that removeAt only shifts slots already visited. Every entry is
        // removed and recycled, which leaves the map empty.
        for (int i = entries.size(); --i >= 0; ) {
            RecyclerView.ViewHolder key = entries.keyAt(i);
            Entry entry = entries.removeAt(i);
            // Branch order matters. ENABLED is tested first, so an enabled entry never reaches the
            // snapshot branches. Together with PRE_ALT it resolves even when a pre snapshot is
            // stored.
            if ((entry.flags & (Entry.PRE_ALT | Entry.ENABLED)) == (Entry.PRE_ALT | Entry.ENABLED)) {
                visitor.onResolved(key);
            } else if ((entry.flags & Entry.ENABLED) != 0) {
                // An enabled entry without a pre snapshot counts as resolved.
                if (entry.pre == null) {
                    visitor.onResolved(key);
                } else {
                    visitor.onPending(key, entry.pre, entry.post);
                }
            } else if ((entry.flags & (Entry.PRE_ALT | Entry.PRE | Entry.POST)) == (Entry.PRE_ALT | Entry.PRE | Entry.POST)) {
                visitor.onAppeared(key, entry.pre, entry.post);
            } else if ((entry.flags & (Entry.PRE | Entry.POST)) == (Entry.PRE | Entry.POST)) {
                visitor.onPersistent(key, entry.pre, entry.post);
            } else if ((entry.flags & Entry.PRE) != 0) {
                visitor.onPending(key, entry.pre, null);
            } else if ((entry.flags & Entry.POST) != 0) {
                // Without PRE, pre holds whatever putPreAlt stored, or null.
                visitor.onAppeared(key, entry.pre, entry.post);
            }
            // Recycling nulls both snapshots, so they are handed to the visitor before this line.
            Entry.recycle(entry);
        }
    }

    /**
     * Removes {@code holder} from the timeline and recycles its entry.
     */
    void remove(RecyclerView.ViewHolder holder) {
        // Stops at the first match from the end. An item stored under several keys keeps its other
        // timeline slots.
        for (int i = timeline.size(); --i >= 0; ) {
            if (holder == timeline.valueAt(i)) {
                timeline.removeAt(i);
                break;
            }
        }
        // Unlike take, this drops the entry whatever its flags are.
        Entry entry = entries.remove(holder);
        if (entry != null) {
            Entry.recycle(entry);
        }
    }

    void clearPool() {
        Entry.drainPool();
    }

    /**
     * Same as disable: the snapshots and the PRE and POST flags stay.
     */
    public void cancel(RecyclerView.ViewHolder holder) {
        disable(holder);
    }

    /**
     * Pooled record of the flags and the pre and post snapshots of one item.
     */
    static class Entry {
        /**
         * Set by {@link PendingActionMap#enable}, cleared by {@link PendingActionMap#disable}.
         */
        static final int ENABLED = 1;
        /**
         * Set by {@link PendingActionMap#putPreAlt}.
         */
        static final int PRE_ALT = 2;
        /**
         * Set while a {@link #pre} snapshot stored by {@link PendingActionMap#putPre} is pending.
         */
        static final int PRE = 4;
        /**
         * Set while a {@link #post} snapshot is pending.
         */
        static final int POST = 8;

        static Pools.Pool<Entry> pool = new Pools.SimplePool<>(20);

        int flags;
        RecyclerView.ItemAnimator.ItemHolderInfo pre;
        RecyclerView.ItemAnimator.ItemHolderInfo post;

        private Entry() {
            // disallow direct instantiation
        }

        static Entry obtain() {
            Entry entry = pool.acquire();
            // Falls back to a new instance when the pool has nothing to hand out.
            return entry == null ? new Entry() : entry;
        }

        static void recycle(Entry instance) {
            // Clearing all fields ensures an obtained entry starts empty. The put methods rely on
            // this when they OR in a single flag.
            instance.flags = 0;
            instance.pre = null;
            instance.post = null;
            pool.release(instance);
        }

        static void drainPool() {
            // Acquires until null and discards the results, which empties the pool.
            while (pool.acquire() != null) {
            }
        }
    }

    /**
     * Gets each entry removed by visitEntries. The pre and post arguments may be null.
     */
    interface EntryVisitor {
        void onResolved(RecyclerView.ViewHolder key);

        void onPending(RecyclerView.ViewHolder key, RecyclerView.ItemAnimator.ItemHolderInfo pre, RecyclerView.ItemAnimator.ItemHolderInfo post);

        void onAppeared(RecyclerView.ViewHolder key, RecyclerView.ItemAnimator.ItemHolderInfo pre, RecyclerView.ItemAnimator.ItemHolderInfo post);

        void onPersistent(RecyclerView.ViewHolder key, RecyclerView.ItemAnimator.ItemHolderInfo pre, RecyclerView.ItemAnimator.ItemHolderInfo post);
    }
}
