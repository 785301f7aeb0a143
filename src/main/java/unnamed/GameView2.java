package unnamed;

import com.elnodor.craft.beautifulchess.ChessLogic.GameOutcome;

/**
 * The game screen as ChessGameController drives it; ChessGameFragment implements it.
 */
public interface GameView2 {

    /** Shows the move list (SAN) of the game. */
    void onMoveListChanged(String moveList);

    /** Whether the game is still being played, so moves are taken. */
    boolean isGameLive();

    /**
     * postEventToOpponent decides whether the outcome is also passed to the remote opponent.
     */
    void applyOutcome(GameOutcome outcome, boolean postEventToOpponent);

    /**
     * Shows the result of the ended game to the user.
     */
    void showGameResult();

    /** The user has moved (null: the position changed); the engine search follows it. */
    void onMovePlayed(String move);

    /** The clock times have changed. */
    void updateClockCommand();

    /** A move waits for the user's confirmation. */
    void confirmMove();

    /** A promotion piece is to be chosen. */
    void onPromotionRequested();

    /**
     * isUserMove separates a move the user made from any other change.
     */
    void onGameStateChanged(boolean isUserMove);

    /** Plays a move that came from the remote opponent. */
    void onRemoteMove(String move);
}
