package unnamed;

import com.google.android.gms.games.multiplayer.ParticipantResult;

import java.util.List;

/**
 * Runs the turn-based match of the game: creating, loading, taking turns in, finishing and
 * cancelling it.
 */
public interface MatchHost {

    void setPlayerColor(int playerColor);

    int getPlayerColor();

    void startNewMatch(int variant);

    void takeTurn(String matchId, byte[] turnData, boolean toOpponent);

    /**
     * resultList gives each participant's outcome for the finished match.
     */
    void finishMatch(String matchId, byte[] matchData, List<ParticipantResult> resultList);

    void cancelMatch();

    void startRematch(String matchId);

    void stopAutoMatch();
}
