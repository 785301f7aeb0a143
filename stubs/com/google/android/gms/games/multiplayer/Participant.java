// Stand-in for Play Games' match participant: one seat of a turn-based match, as the service saw it.
package com.google.android.gms.games.multiplayer;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Here this is a concrete class with a public constructor; in Play Games, Participant is an
 * interface.
 */
public class Participant implements Parcelable {

    /**
     * Play Games also has STATUS_NOT_INVITED_YET and STATUS_UNRESPONSIVE, which this stub lacks.
     */
    public static final int STATUS_INVITED = 1;
    public static final int STATUS_JOINED = 2;
    public static final int STATUS_DECLINED = 3;
    public static final int STATUS_LEFT = 4;
    public static final int STATUS_FINISHED = 5;

    private final String participantId;
    private final String playerId;
    private final String displayName;
    private final int status;
    private final ParticipantResult result;

    public Participant(String participantId, String playerId, String displayName, int status,
                       ParticipantResult result) {
        this.participantId = participantId;
        this.playerId = playerId;
        this.displayName = displayName;
        this.status = status;
        this.result = result;
    }

    public String getParticipantId() {
        return participantId;
    }

    public String getPlayerId() {
        return playerId;
    }

    public int getStatus() {
        return status;
    }

    /** The result the match was finished with for this participant, or null. */
    public ParticipantResult getResult() {
        return result;
    }

    public String getDisplayName() {
        return displayName;
    }

    /** The icon: players have none here. */
    public Uri getIconImageUri() {
        // This is always null in this stub, unlike Play Games, where a participant with a profile
        // image gives its icon URI.
        return null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(participantId);
        out.writeString(playerId);
        out.writeString(displayName);
        out.writeInt(status);
        out.writeInt(result == null ? -1 : result.getResult());
        out.writeInt(result == null ? -1 : result.getPlacing());
    }

    public static final Creator<Participant> CREATOR = new Creator<Participant>() {
        @Override
        public Participant createFromParcel(Parcel in) {
            String participantId = in.readString(), playerId = in.readString(), displayName = in.readString();
            int status = in.readInt(), result = in.readInt(), placing = in.readInt();
            return new Participant(participantId, playerId, displayName, status,
                    result < 0 ? null : new ParticipantResult(participantId, result, placing));
        }

        @Override
        public Participant[] newArray(int size) {
            return new Participant[size];
        }
    };
}
