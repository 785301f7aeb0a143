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

    /**
     * The call runs at once, so the task is already complete when returned; the real client
     * completes it later, once Play services replies.
     */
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
    public Task<TurnBasedMatch> createMatch(TurnBasedMatchConfig config) {
        return Tasks.forResult(store.create(player, config));
    }

    /** Takes a turn, passing it to the participant given (null: to an auto-match slot). */
    public Task<TurnBasedMatch> takeTurn(String matchId, byte[] data, String pendingParticipantId) {
        return task(() -> store.takeTurn(player, matchId, data, pendingParticipantId));
    }

    public Task<TurnBasedMatch> finishMatch(String matchId, byte[] data, List<ParticipantResult> results) {
        return task(() -> store.finish(player, matchId, data, results));
    }

    public Task<TurnBasedMatch> rematch(String matchId) {
        return task(() -> store.rematch(player, matchId));
    }

    public Task<TurnBasedMatch> acceptInvitation(String invitationId) {
        return task(() -> store.accept(player, invitationId));
    }

    public Task<Void> declineInvitation(String invitationId) {
        return task(() -> {
            store.decline(player, invitationId);
            return null;
        });
    }

    /** Cancels a match; gives its id. */
    public Task<String> cancelMatch(String matchId) {
        return task(() -> store.cancel(player, matchId));
    }

    public Task<AnnotatedData<TurnBasedMatch>> loadMatch(String matchId) {
        return task(() -> new AnnotatedData<>(store.load(player, matchId)));
    }

    public Task<Void> registerTurnBasedMatchUpdateCallback(TurnBasedMatchUpdateCallback callback) {
        store.register(player.getPlayerId(), callback);
        return Tasks.forResult(null);
    }

    /** Unregisters the match update callback; true if it was registered. */
    public Task<Boolean> unregisterTurnBasedMatchUpdateCallback(TurnBasedMatchUpdateCallback callback) {
        return Tasks.forResult(store.unregister(player.getPlayerId(), callback));
    }
}
