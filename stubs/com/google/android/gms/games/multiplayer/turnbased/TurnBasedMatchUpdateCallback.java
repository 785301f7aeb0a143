// Stand-in for Play Games' turn-based match callback: told of matches changed by other players.
package com.google.android.gms.games.multiplayer.turnbased;

public abstract class TurnBasedMatchUpdateCallback {

    /** A match was updated. */
    public abstract void onTurnBasedMatchReceived(TurnBasedMatch match);

    /** The match with this id was removed. */
    public abstract void onTurnBasedMatchRemoved(String matchId);
}
