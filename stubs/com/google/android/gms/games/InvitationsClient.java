// Stand-in for Play Games' invitations client: registers the signed-in player's invitation callbacks.
package com.google.android.gms.games;

import com.google.android.gms.games.multiplayer.InvitationCallback;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class InvitationsClient {

    private final MatchStore store;
    private final Player player;

    InvitationsClient(MatchStore store, Player player) {
        this.store = store;
        this.player = player;
    }

    public Task<Void> registerInvitationCallback(InvitationCallback callback) {
        store.register(player.getPlayerId(), callback);
        return Tasks.forResult(null);
    }

    /** Unregisters the callback; true if it was registered. */
    public Task<Boolean> unregisterInvitationCallback(InvitationCallback callback) {
        return Tasks.forResult(store.unregister(player.getPlayerId(), callback));
    }
}
