// Stand-in for Play Games' turn-based multiplayer client: the signed-in player's calls on the in-memory MatchStore.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.multiplayer.ParticipantResult;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatch;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatchConfig;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatchUpdateCallback;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.List;

public class TurnBasedMultiplayerClient {

    /** A turn or finish was made from a version of the match older than its latest. */
    public static class MatchOutOfDateApiException extends ApiException {

        public MatchOutOfDateApiException(Status status) {
            super(status);
        }
    }

    private interface Call<T> {
        T run() throws ApiException;
    }

    private final MatchStore store;
    private final Player player;

    TurnBasedMultiplayerClient(MatchStore store, Player player) {
        this.store = store;
        this.player = player;
    }

    private static <T> Task<T> task(Call<T> call) {
        try {
            return Tasks.forResult(call.run());
        } catch (ApiException e) {
            return Tasks.forException(e);
        }
    }

    public Task<Intent> getInboxIntent() {
        return Tasks.forResult(store.inbox(player));
    }

    /** Creates a match, or joins a waiting one by auto-match. */
    public Task<TurnBasedMatch> a(TurnBasedMatchConfig config) {
        return Tasks.forResult(store.create(player, config));
    }

    /** Takes a turn, passing it to the participant given (null: to an auto-match slot). */
    public Task<TurnBasedMatch> a(String matchId, byte[] data, String pendingParticipantId) {
        return task(() -> store.takeTurn(player, matchId, data, pendingParticipantId));
    }

    /** Finishes the match with the results. */
    public Task<TurnBasedMatch> a(String matchId, byte[] data, List<ParticipantResult> results) {
        return task(() -> store.finish(player, matchId, data, results));
    }

    /** Rematch. */
    public Task<TurnBasedMatch> a(String matchId) {
        return task(() -> store.rematch(player, matchId));
    }

    /** Accepts an invitation. */
    public Task<TurnBasedMatch> b(String invitationId) {
        return task(() -> store.accept(player, invitationId));
    }

    /** Declines an invitation. */
    public Task<Void> c(String invitationId) {
        return task(() -> {
            store.decline(player, invitationId);
            return null;
        });
    }

    /** Cancels a match; gives its id. */
    public Task<String> d(String matchId) {
        return task(() -> store.cancel(player, matchId));
    }

    /** Loads a match. */
    public Task<AnnotatedData<TurnBasedMatch>> e(String matchId) {
        return task(() -> new AnnotatedData<>(store.load(player, matchId)));
    }

    /** Registers the match update callback. */
    public Task<Void> a(TurnBasedMatchUpdateCallback callback) {
        store.register(player.b(), callback);
        return Tasks.forResult(null);
    }

    /** Unregisters the match update callback; true if it was registered. */
    public Task<Boolean> b(TurnBasedMatchUpdateCallback callback) {
        return Tasks.forResult(store.unregister(player.b(), callback));
    }
}
