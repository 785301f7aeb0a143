package unnamed;

import com.elnodor.craft.beautifulchess.ChessLogic.Piece;

import java.util.Deque;

/**
 * Display callbacks through which game state is shown.
 */
public interface GameView {

    /**
     * Places the chess piece of type {@link Piece} at the given position.
     *
     * @param piece     chess piece with which the square will be updated
     * @param color     colour flag for the square
     * @param position  board position of the square
     */

    void placePiece(Piece piece, boolean color, int position);

    /**
     * Shows the given status line message.
     *
     * @param message           status line message
     * @param status            game status code
     */
    void showStatus(String message, int status);

    /**
     * Shows player information for the given players.
     *
     * @param whiteName         name string for the player with white side
     * @param blackName         name string for the player with black side
     * @param whiteInfo         extended information for the white player
     * @param blackInfo         extended information for the black player
     */

    void showPlayers(String whiteName, String blackName, String whiteInfo, String blackInfo);

    /**
     * Shows the given stacks of captured pieces together with the material advantage.
     *
     * @param whiteTaken                stack of captured pieces as captured by the white player side
     * @param blackTaken                stack of captured pieces as captured by the black player side
     * @param pieceAdvantageForWhite    balance of captured pieces in favour of white
     */

    void showCaptured(Deque<Piece> whiteTaken, Deque<Piece> blackTaken, int pieceAdvantageForWhite);

    /**
     * Shows which side is on turn.
     *
     * @param white     white side on turn
     */

    void setTurnIndicator(boolean white);

    /**
     * Enables or disables interaction with the chess board, according to the given value.
     *
     * @param enabled
     */

    void setBoardEnabled(boolean enabled);

    /**
     * percent is a 0–100 progress value.
     */
    void setProgress(int percent);
    void clearSelection();
    void setMoveCount(int moveCounter);
    /**
     * Highlights square i using the selection kind sel.
     */
    void highlightSquare(int sel, int i);

    /**
     * Removes all pieces from the shown board.
     */
    void clearBoard();
}
