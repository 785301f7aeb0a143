// Stand-in for Play Games' games client: the activation hint, empty unless a match was handed in.
package com.google.android.gms.games;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GamesClient {

    private final MatchStore store;
    private final Player player;

    GamesClient(MatchStore store, Player player) {
        this.store = store;
        this.player = player;
    }

    /**
     * Hands a match in to the app, as when it is opened from that match's notification; the next
     * activation hint carries it.
     */
    public static void handIn(Context context, String matchId) {
        MatchStore.of(context).handIn(matchId);
    }

    /** The activation hint: a bundle whose "turn_based_match" is the match handed in, else null. */
    public Task<Bundle> getActivationHint() {
        return Tasks.forResult(store.takeActivationHint(player));
    }
}
