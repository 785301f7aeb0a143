// Stand-in for Play Games' invitation: an invited player's way into a turn-based match (a rematch here).
package com.google.android.gms.games.multiplayer;

import android.os.Parcel;
import android.os.Parcelable;

public class Invitation implements Parcelable {

    public static final int INVITATION_TYPE_TURN_BASED = 1;

    private final String invitationId;
    private final Participant inviter;

    public Invitation(String invitationId, Participant inviter) {
        this.invitationId = invitationId;
        this.inviter = inviter;
    }

    public String getInvitationId() {
        return invitationId;
    }

    public Participant getInviter() {
        return inviter;
    }

    /** The invitation type: every invitation here is turn-based. */
    public int getInvitationType() {
        return INVITATION_TYPE_TURN_BASED;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Only the id and inviter are parcelled. The Play Games invitation also carries a creation
        // time, variant and participants, which this stub lacks.
        out.writeString(invitationId);
        inviter.writeToParcel(out, flags);
    }

    public static final Creator<Invitation> CREATOR = new Creator<Invitation>() {
        @Override
        public Invitation createFromParcel(Parcel in) {
            return new Invitation(in.readString(), Participant.CREATOR.createFromParcel(in));
        }

        @Override
        public Invitation[] newArray(int size) {
            return new Invitation[size];
        }
    };
}
