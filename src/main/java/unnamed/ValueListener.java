package unnamed;

/**
 * Client that is alerted when a value changes.
 */

public interface ValueListener {

    /**
     * Called when a flag value changes.
     *
     * @param drawOffered Whether a draw offer is pending.
     */
    void onFlagChanged(boolean drawOffered);

    /**
     * Called with a changed control state.
     *
     * @param controlState New control state: 1 abort, 2 rematch, 3 resign.
     */
    void onIndexChanged(int controlState);
}
