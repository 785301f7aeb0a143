// Stand-in for Play Games' entry point: hands out the clients of a signed-in account.
package com.google.android.gms.games;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

public final class Games {

    private Games() {
    }

    public static TurnBasedMultiplayerClient getTurnBasedMultiplayerClient(Context context,
                                                                          GoogleSignInAccount account) {
        return new TurnBasedMultiplayerClient(MatchStore.of(context), player(account));
    }

    public static InvitationsClient getInvitationsClient(Context context, GoogleSignInAccount account) {
        return new InvitationsClient(MatchStore.of(context), player(account));
    }

    public static PlayersClient getPlayersClient(Context context, GoogleSignInAccount account) {
        return new PlayersClient(player(account));
    }

    /** The games client (activation hint). */
    public static GamesClient getGamesClient(Context context, GoogleSignInAccount account) {
        return new GamesClient(MatchStore.of(context), player(account));
    }

    /** The account's player: the id is "player_" and the account name, shown by the account name. */
    private static Player player(GoogleSignInAccount account) {
        // Ids here are built from the account email; real player ids are not.
        return new Player("player_" + account.getEmail(), account.getEmail());
    }
}
