package unnamed;

/**
 * Client that is alerted when a value changes.
 */

public interface ValueListener {

    /**
     * Called when a flag value changes.
     *
     * @param isLeaf New flag value.
     */
    void onFlagChanged(boolean isLeaf);

    /**
     * Called with a changed index value.
     *
     * @param value New index value.
     */
    void onIndexChanged(int value);
}
