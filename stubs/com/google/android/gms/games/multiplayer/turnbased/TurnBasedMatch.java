// Stand-in for Play Games' turn-based match: a match as one player saw it when the service handed it over.
package com.google.android.gms.games.multiplayer.turnbased;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.games.multiplayer.Participant;

import java.util.ArrayList;

/**
 * Unlike Play Games, where TurnBasedMatch is an interface implemented by the service's own
 * objects, this stub is a concrete class built through a public constructor, and each getter hands
 * back the constructor argument as stored, so canRematch returns the given flag without looking at
 * the match status.
 */
public class TurnBasedMatch implements Parcelable {

    public static final int MATCH_STATUS_AUTO_MATCHING = 0;
    public static final int MATCH_STATUS_ACTIVE = 1;
    public static final int MATCH_STATUS_COMPLETE = 2;
    public static final int MATCH_STATUS_EXPIRED = 3;
    public static final int MATCH_STATUS_CANCELED = 4;

    public static final int MATCH_TURN_STATUS_INVITED = 0;
    public static final int MATCH_TURN_STATUS_MY_TURN = 1;
    public static final int MATCH_TURN_STATUS_THEIR_TURN = 2;
    public static final int MATCH_TURN_STATUS_COMPLETE = 3;

    private final String matchId;
    private final String creatorId;
    private final int status;
    private final int turnStatus;
    private final int variant;
    private final byte[] data;
    private final byte[] previousData;
    private final int matchNumber;
    private final boolean canRematch;
    private final ArrayList<Participant> participants;

    public TurnBasedMatch(String matchId, String creatorId, int status, int turnStatus, int variant,
                          byte[] data, byte[] previousData, int matchNumber, boolean canRematch,
                          ArrayList<Participant> participants) {
        this.matchId = matchId;
        this.creatorId = creatorId;
        this.status = status;
        this.turnStatus = turnStatus;
        this.variant = variant;
        this.data = data;
        this.previousData = previousData;
        this.matchNumber = matchNumber;
        this.canRematch = canRematch;
        this.participants = participants;
    }

    public String getMatchId() {
        return matchId;
    }

    public String getCreatorId() {
        return creatorId;
    }

    public int getStatus() {
        return status;
    }

    public int getTurnStatus() {
        return turnStatus;
    }

    public int getVariant() {
        return variant;
    }

    public byte[] getData() {
        return data;
    }

    /** Whether a rematch can be asked for: the match is complete and was not rematched yet. */
    public boolean canRematch() {
        return canRematch;
    }

    /** The data of the match this one is a rematch of. */
    public byte[] getPreviousMatchData() {
        return previousData;
    }

    public int getMatchNumber() {
        return matchNumber;
    }

    public ArrayList<String> getParticipantIds() {
        ArrayList<String> ids = new ArrayList<>();
        for (Participant participant : participants) {
            ids.add(participant.getParticipantId());
        }
        return ids;
    }

    /** The status of the participant with this id. */
    public int getParticipantStatus(String participantId) {
        return getParticipant(participantId).getStatus();
    }

    /** The participant id of the player with this player id, or null. */
    public String getParticipantId(String playerId) {
        for (Participant participant : participants) {
            if (participant.getPlayerId().equals(playerId)) {
                return participant.getParticipantId();
            }
        }
        return null;
    }

    /** The participant with this id. */
    public Participant getParticipant(String participantId) {
        for (Participant participant : participants) {
            if (participant.getParticipantId().equals(participantId)) {
                return participant;
            }
        }
        throw new IllegalStateException("No participant " + participantId + " in match " + matchId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(matchId);
        out.writeString(creatorId);
        out.writeInt(status);
        out.writeInt(turnStatus);
        out.writeInt(variant);
        out.writeByteArray(data);
        out.writeByteArray(previousData);
        out.writeInt(matchNumber);
        out.writeInt(canRematch ? 1 : 0);
        out.writeTypedList(participants);
    }

    public static final Creator<TurnBasedMatch> CREATOR = new Creator<TurnBasedMatch>() {
        @Override
        public TurnBasedMatch createFromParcel(Parcel in) {
            return new TurnBasedMatch(in.readString(), in.readString(), in.readInt(), in.readInt(),
                    in.readInt(), in.createByteArray(), in.createByteArray(), in.readInt(),
                    in.readInt() != 0, in.createTypedArrayList(Participant.CREATOR));
        }

        @Override
        public TurnBasedMatch[] newArray(int size) {
            return new TurnBasedMatch[size];
        }
    };
}
