package unnamed;

/**
 * Client that is alerted with named values and with coordinate values.
 */

public interface CoordinateListener {

    /**
     * Defines the action to be taken when the move list changes.
     *
     * @param moveList Notation text of the moves.
     * @param labelResId String resource shown instead of the moves, or 0 to show them.
     */

    void onNamedValue(String moveList, int labelResId);

    /**
     * Defines what the object owner will do with the text span of the last move.
     *
     * @param start Offset where the move starts in the move list text, or -1 for none.
     * @param end Offset where it ends.
     */

    void onCoordinates(int start, int end);
}
