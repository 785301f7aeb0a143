package unnamed;

import com.elnodor.craft.beautifulchess.ChessLogic.Piece;

import java.util.Deque;

/**
 * Display callbacks through which game state is shown: the player HUDs with their clocks and
 * captured pieces, and the clock ticks.
 */
public interface GameView {

    /**
     * Adds a captured piece to the HUD of the side given by the turn flags, or takes the last one
     * away again.
     *
     * @param piece     the captured piece
     * @param captured  true for a new capture, false for a take-back
     * @param turnFlags turn flags of the controller (0x01 white to move, 0x10 player 1 to move)
     */

    void updateCapturedPiece(Piece piece, boolean captured, int turnFlags);

    /**
     * Shows a clock time in the HUD of the side given by the turn flags.
     *
     * @param time              clock time text
     * @param turnFlags         turn flags of the clock's side
     */
    void showClockTime(String time, int turnFlags);

    /**
     * Shows player information; a null argument leaves that field as it is.
     *
     * @param player1Name       name of player 1, the local player
     * @param player1Rating     rating text of player 1
     * @param player2Name       name of player 2
     * @param player2Rating     rating text of player 2
     */

    void showPlayers(String player1Name, String player1Rating, String player2Name, String player2Rating);

    /**
     * Shows the given stacks of captured pieces in the HUDs.
     *
     * @param whiteTaken                the white pieces captured so far
     * @param blackTaken                the black pieces captured so far
     * @param turnFlags                 turn flags of the controller
     */

    void showCaptured(Deque<Piece> whiteTaken, Deque<Piece> blackTaken, int turnFlags);

    /**
     * Shows or hides the clocks.
     *
     * @param visible     whether the clocks are shown
     */

    void setClocksVisible(boolean visible);

    /**
     * Puts player 1's HUD at the bottom, or at the top.
     *
     * @param player1AtBottom true to put player 1's HUD at the bottom
     */

    void setPlayer1AtBottom(boolean player1AtBottom);

    /**
     * Cancels the pending clock tick of the side given by the turn flags.
     */
    void cancelClockTick(int turnFlags);
    void cancelClockTicks();
    void raiseClock(int turnFlags);
    /**
     * Schedules the next clock tick of the side given by the turn flags after delayMs.
     */
    void scheduleClockTick(int delayMs, int turnFlags);

    /**
     * Swaps the player HUDs after the board has been turned around.
     */
    void flipPlayerHuds();
}
