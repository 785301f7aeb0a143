// Stand-in for Play Games' invitation callback: told of invitations received and removed.
package com.google.android.gms.games.multiplayer;

public abstract class InvitationCallback {

    /** An invitation was received. */
    public abstract void onInvitationReceived(Invitation invitation);

    /** The invitation with this id was removed. */
    public abstract void onInvitationRemoved(String invitationId);
}
