// Stand-in for Play Games' participant result: one participant's result and placing in a finished match.
package com.google.android.gms.games.multiplayer;

public class ParticipantResult {

    public static final int PLACING_UNINITIALIZED = -1;

    private final String participantId;
    private final int result;
    private final int placing;

    public ParticipantResult(String participantId, int result, int placing) {
        this.participantId = participantId;
        this.result = result;
        this.placing = placing;
    }

    public String getParticipantId() {
        return participantId;
    }

    public int getResult() {
        return result;
    }

    public int getPlacing() {
        return placing;
    }
}
