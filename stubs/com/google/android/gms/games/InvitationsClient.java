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

    /** Registers the callback. */
    public Task<Void> a(InvitationCallback callback) {
        store.register(player.b(), callback);
        return Tasks.forResult(null);
    }

    /** Unregisters the callback; true if it was registered. */
    public Task<Boolean> b(InvitationCallback callback) {
        return Tasks.forResult(store.unregister(player.b(), callback));
    }
}
