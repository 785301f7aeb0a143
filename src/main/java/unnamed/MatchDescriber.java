/*
 * Builds a one-line debug summary of a turn-based Google Play Games match: whether it carries
 * data, its status and turn status by name, the participant ids, the rematch number and the
 * variant.
 */
package unnamed;

import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatch;

public class MatchDescriber {

    /**
     * Offers a diagnostic description of important fields in <i>match</i>.
     * @param match
     * @return description that is a single string, listing important fields by number and turn statuses.
     */

    public static String describe(TurnBasedMatch match) {
        if (match == null)
            return "null";

        StringBuilder sb = new StringBuilder("Data=");

        // Only the presence of data is shown, as true or false, not its contents.
        sb.append(match.getData() != null);

        sb.append(" Status=");

        // A status outside the listed constants appends nothing, which leaves the label empty.
        switch (match.getStatus()) {
            case TurnBasedMatch.MATCH_STATUS_AUTO_MATCHING: sb.append("AUTO_MATCHING");
                break;
            case TurnBasedMatch.MATCH_STATUS_ACTIVE: sb.append("ACTIVE");
                break;
            case TurnBasedMatch.MATCH_STATUS_COMPLETE: sb.append("COMPLETE");
                break;
            case TurnBasedMatch.MATCH_STATUS_EXPIRED: sb.append("EXPIRED");
                break;
            case TurnBasedMatch.MATCH_STATUS_CANCELED: sb.append("CANCELED");
                break;
        }

        sb.append(" Turn=");

        switch (match.getTurnStatus()) {
            case TurnBasedMatch.MATCH_TURN_STATUS_INVITED: sb.append("INVITED");
                break;
            case TurnBasedMatch.MATCH_TURN_STATUS_MY_TURN: sb.append("MY_TURN");
                break;
            case TurnBasedMatch.MATCH_TURN_STATUS_THEIR_TURN: sb.append("THEIR_TURN");
                break;
            case TurnBasedMatch.MATCH_TURN_STATUS_COMPLETE: sb.append("COMPLETE");
                break;
        }

        sb.append(" Participant Ids= ");
        // Each id is followed by a space, so ids p1 and p2 read "p1 p2 " before the next label.
        for (String id: match.getParticipantIds())
            sb.append(id).append(' ');

        // Subtracting 1 makes the first match, number 1, show as 0.
        sb.append(" Rematch No.=").append(match.getMatchNumber() - 1);
        sb.append(" Variant=").append(match.getVariant());

        return sb.toString();
    }
}
