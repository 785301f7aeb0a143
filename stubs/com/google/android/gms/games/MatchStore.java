// Stand-in for the Play Games turn-based service: the matches of this app's process, kept in memory.
package com.google.android.gms.games;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.InvitationCallback;
import com.google.android.gms.games.multiplayer.Participant;
import com.google.android.gms.games.multiplayer.ParticipantResult;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatch;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatchConfig;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatchUpdateCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Consumer;

import static com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatch.*;

/**
 * Each player sees a match through a copy made for them. A player may change a match only from
 * its latest version: a copy handed to the player (as a call's result or through their callback)
 * records the version they saw, and a turn or finish from an older one is out of date. Other
 * players' registered callbacks are told of each change on the main thread.
 */
final class MatchStore {

    /**
     * Stores are keyed by application context and kept only in memory, so matches, auto-matching
     * and invitations reach only accounts signed in within this process and end with it, unlike
     * Play Games, whose matches live on its servers and are shared across devices.
     */
    private static final WeakHashMap<Context, MatchStore> stores = new WeakHashMap<>();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Match> matches = new ArrayList<>();
    private final Map<String, List<TurnBasedMatchUpdateCallback>> matchCallbacks = new HashMap<>();
    private final Map<String, List<InvitationCallback>> invitationCallbacks = new HashMap<>();
    private final Map<String, Integer> seenVersions = new HashMap<>();
    private String activationHint;

    private static class Seat {
        String participantId;
        String playerId;
        String name;
        int status;
        boolean invitationSent;
        ParticipantResult result;
    }

    private static class Match {
        String id;
        Seat creator;
        final List<Seat> seats = new ArrayList<>();
        int status;
        int variant;
        int openSlots;
        long exclusiveBitMask;
        /** Whose turn it is; null while the turn waits for an auto-matched player. */
        String pendingParticipantId;
        byte[] data;
        byte[] previousData;
        int matchNumber = 1;
        int version = 1;
        String rematchId;
    }

    /** The store of the application the context belongs to. */
    static synchronized MatchStore of(Context context) {
        Context app = context.getApplicationContext();
        MatchStore store = stores.get(app);
        if (store == null) {
            store = new MatchStore();
            stores.put(app, store);
        }
        return store;
    }

    /**
     * With auto-match criteria, joins a waiting match whose turn went to an auto-match slot, whose
     * variant is the same and whose players' exclusive bits don't meet; else creates a match,
     * with the turn to its creator.
     */
    synchronized TurnBasedMatch create(Player player, TurnBasedMatchConfig config) {
        Bundle criteria = config.getAutoMatchCriteria();
        int slots = criteria == null ? 0 : criteria.getInt(TurnBasedMatchConfig.MAX_PLAYERS);
        long mask = criteria == null ? 0 : criteria.getLong(TurnBasedMatchConfig.EXCLUSIVE_BIT_MASK);
        if (slots > 0) {
            for (Match match : matches) {
                if (match.status == MATCH_STATUS_AUTO_MATCHING && match.pendingParticipantId == null
                        && match.openSlots > 0 && match.variant == config.getVariant()
                        && (match.exclusiveBitMask & mask) == 0 && seat(match, player.getPlayerId()) == null) {
                    Seat seat = addSeat(match, player.getPlayerId(), player.getDisplayName(),
                            Participant.STATUS_JOINED);
                    match.exclusiveBitMask |= mask;
                    if (--match.openSlots == 0) {
                        match.status = MATCH_STATUS_ACTIVE;
                    }
                    match.pendingParticipantId = seat.participantId;
                    return changed(match, player);
                }
            }
        }
        Match match = new Match();
        // Ids here are "match_" and the count of stored matches plus one, e.g. "match_3" when two
        // exist, and the invitation id is built from it; Play Games assigns match ids on its
        // servers.
        match.id = "match_" + (matches.size() + 1);
        match.variant = config.getVariant();
        match.openSlots = slots;
        match.exclusiveBitMask = mask;
        match.status = slots > 0 ? MATCH_STATUS_AUTO_MATCHING : MATCH_STATUS_ACTIVE;
        match.creator = addSeat(match, player.getPlayerId(), player.getDisplayName(),
                Participant.STATUS_JOINED);
        match.pendingParticipantId = match.creator.participantId;
        matches.add(match);
        return view(match, player.getPlayerId());
    }

    /**
     * Takes the player's turn: stores the data and passes the turn to the participant given, or,
     * with none, to an open auto-match slot. An invited participant gets their invitation now.
     */
    synchronized TurnBasedMatch takeTurn(Player player, String matchId, byte[] data,
                                         String pendingParticipantId) throws ApiException {
        Match match = find(player, matchId);
        Seat seat = seat(match, player.getPlayerId());
        checkCurrent(player, match, isLive(match) && seat.participantId.equals(match.pendingParticipantId),
                "It is not your turn");
        Seat next = pendingParticipantId == null ? null : seatById(match, pendingParticipantId);
        if (pendingParticipantId == null ? match.openSlots == 0 : next == null) {
            throw failure("No participant " + pendingParticipantId + " in match " + matchId);
        }
        match.data = data;
        match.pendingParticipantId = pendingParticipantId;
        if (next != null && next.status == Participant.STATUS_INVITED && !next.invitationSent) {
            next.invitationSent = true;
            Invitation invitation = new Invitation(invitationId(match), participant(match.creator));
            tell(invitationCallbacks, next.playerId, callback -> callback.onInvitationReceived(invitation));
        }
        return changed(match, player);
    }

    /**
     * Finishes the match on the player's turn, or, once it is complete, confirms its end. The
     * results must name participants of the match.
     */
    synchronized TurnBasedMatch finish(Player player, String matchId, byte[] data,
                                       List<ParticipantResult> results) throws ApiException {
        Match match = find(player, matchId);
        Seat seat = seat(match, player.getPlayerId());
        checkCurrent(player, match, match.status == MATCH_STATUS_ACTIVE
                ? seat.participantId.equals(match.pendingParticipantId)
                : match.status == MATCH_STATUS_COMPLETE && seat.status == Participant.STATUS_JOINED,
                "The match cannot be finished now");
        if (results != null) {
            for (ParticipantResult result : results) {
                if (seatById(match, result.getParticipantId()) == null) {
                    throw failure("No participant " + result.getParticipantId() + " in match " + matchId);
                }
            }
            for (ParticipantResult result : results) {
                seatById(match, result.getParticipantId()).result = result;
            }
        }
        if (data != null) {
            match.data = data;
        }
        match.status = MATCH_STATUS_COMPLETE;
        match.pendingParticipantId = null;
        seat.status = Participant.STATUS_FINISHED;
        return changed(match, player);
    }

    /** Cancels a match that is not over; an invitation still out is withdrawn. */
    synchronized String cancel(Player player, String matchId) throws ApiException {
        Match match = find(player, matchId);
        if (!isLive(match)) {
            throw failure("Match " + matchId + " is over");
        }
        for (Seat other : match.seats) {
            if (other.status == Participant.STATUS_INVITED && other.invitationSent) {
                String invitationId = invitationId(match);
                tell(invitationCallbacks, other.playerId, callback -> callback.onInvitationRemoved(invitationId));
            }
        }
        match.status = MATCH_STATUS_CANCELED;
        match.pendingParticipantId = null;
        seat(match, player.getPlayerId()).status = Participant.STATUS_LEFT;
        changed(match, player);
        return matchId;
    }

    /** Starts the next match with the same players: the asker plays first, the others are invited. */
    synchronized TurnBasedMatch rematch(Player player, String matchId) throws ApiException {
        Match old = find(player, matchId);
        if (old.status != MATCH_STATUS_COMPLETE || old.rematchId != null) {
            throw failure("Match " + matchId + " cannot be rematched");
        }
        Match match = new Match();
        match.id = "match_" + (matches.size() + 1);
        match.variant = old.variant;
        match.matchNumber = old.matchNumber + 1;
        match.previousData = old.data;
        match.status = MATCH_STATUS_ACTIVE;
        for (Seat seat : old.seats) {
            addSeat(match, seat.playerId, seat.name, seat.playerId.equals(player.getPlayerId())
                    ? Participant.STATUS_JOINED : Participant.STATUS_INVITED);
        }
        match.creator = seat(match, player.getPlayerId());
        match.pendingParticipantId = match.creator.participantId;
        old.rematchId = match.id;
        matches.add(match);
        return view(match, player.getPlayerId());
    }

    synchronized TurnBasedMatch accept(Player player, String invitationId) throws ApiException {
        Match match = invitedMatch(player, invitationId);
        seat(match, player.getPlayerId()).status = Participant.STATUS_JOINED;
        return changed(match, player);
    }

    /** Declines: a match of two then has no one to play and is canceled. */
    synchronized void decline(Player player, String invitationId) throws ApiException {
        Match match = invitedMatch(player, invitationId);
        seat(match, player.getPlayerId()).status = Participant.STATUS_DECLINED;
        match.status = MATCH_STATUS_CANCELED;
        match.pendingParticipantId = null;
        changed(match, player);
    }

    synchronized TurnBasedMatch load(Player player, String matchId) throws ApiException {
        return view(find(player, matchId), player.getPlayerId());
    }

    /**
     * The inbox: its extra "matches" lists the player's matches and invitations. The user's pick
     * comes back as the result's "turn_based_match" extra.
     */
    synchronized Intent inbox(Player player) {
        ArrayList<TurnBasedMatch> list = new ArrayList<>();
        for (Match match : matches) {
            Seat seat = seat(match, player.getPlayerId());
            if (seat != null && seat.status != Participant.STATUS_DECLINED && seat.status != Participant.STATUS_LEFT
                    && (seat.status != Participant.STATUS_INVITED || seat.invitationSent)) {
                list.add(view(match, player.getPlayerId()));
            }
        }
        // The "matches" extra belongs to this stub; Play Games' inbox intent opens its own inbox
        // screen, which lists the matches itself, and the app reads only the chosen match from the
        // result.
        return new Intent("com.google.android.gms.games.SHOW_MULTIPLAYER_INBOX")
                .putParcelableArrayListExtra("matches", list);
    }

    /** Hands in a match, as when the app is opened from that match's notification. */
    synchronized void handIn(String matchId) {
        activationHint = matchId;
    }

    /** The hint handed in, once: a bundle with the player's match, or null. */
    synchronized Bundle takeActivationHint(Player player) {
        String matchId = activationHint;
        activationHint = null;
        for (Match match : matches) {
            if (match.id.equals(matchId) && seat(match, player.getPlayerId()) != null) {
                Bundle hint = new Bundle();
                hint.putParcelable("turn_based_match", view(match, player.getPlayerId()));
                return hint;
            }
        }
        return null;
    }

    synchronized void register(String playerId, TurnBasedMatchUpdateCallback callback) {
        if (!callbacks(matchCallbacks, playerId).contains(callback)) {
            callbacks(matchCallbacks, playerId).add(callback);
        }
    }

    synchronized boolean unregister(String playerId, TurnBasedMatchUpdateCallback callback) {
        return callbacks(matchCallbacks, playerId).remove(callback);
    }

    synchronized void register(String playerId, InvitationCallback callback) {
        if (!callbacks(invitationCallbacks, playerId).contains(callback)) {
            callbacks(invitationCallbacks, playerId).add(callback);
        }
    }

    synchronized boolean unregister(String playerId, InvitationCallback callback) {
        return callbacks(invitationCallbacks, playerId).remove(callback);
    }

    private static <T> List<T> callbacks(Map<String, List<T>> callbacks, String playerId) {
        List<T> list = callbacks.get(playerId);
        if (list == null) {
            list = new ArrayList<>();
            callbacks.put(playerId, list);
        }
        return list;
    }

    /** Counts a change and tells the other joined players' callbacks; gives the player's copy. */
    private TurnBasedMatch changed(Match match, Player player) {
        match.version++;
        for (Seat seat : match.seats) {
            if (seat.playerId.equals(player.getPlayerId()) || (seat.status != Participant.STATUS_JOINED
                    && seat.status != Participant.STATUS_FINISHED)) {
                continue;
            }
            if (!callbacks(matchCallbacks, seat.playerId).isEmpty()) {
                TurnBasedMatch copy = view(match, seat.playerId);
                tell(matchCallbacks, seat.playerId, callback -> callback.onTurnBasedMatchReceived(copy));
            }
        }
        return view(match, player.getPlayerId());
    }

    /** Calls the player's callbacks on the main thread, each if still registered then. */
    private <T> void tell(Map<String, List<T>> registry, String playerId, Consumer<T> call) {
        for (T callback : new ArrayList<>(callbacks(registry, playerId))) {
            mainHandler.post(() -> {
                boolean registered;
                synchronized (this) {
                    registered = callbacks(registry, playerId).contains(callback);
                }
                if (registered) {
                    call.accept(callback);
                }
            });
        }
    }

    /** The match as the player sees it; the player has now seen this version. */
    private TurnBasedMatch view(Match match, String playerId) {
        seenVersions.put(playerId + " " + match.id, match.version);
        Seat seat = seat(match, playerId);
        int turnStatus;
        if (match.status == MATCH_STATUS_COMPLETE) {
            turnStatus = seat.status == Participant.STATUS_FINISHED ? MATCH_TURN_STATUS_COMPLETE : MATCH_TURN_STATUS_MY_TURN;
        } else if (!isLive(match)) {
            turnStatus = MATCH_TURN_STATUS_COMPLETE;
        } else if (seat.status == Participant.STATUS_INVITED) {
            turnStatus = MATCH_TURN_STATUS_INVITED;
        } else {
            turnStatus = seat.participantId.equals(match.pendingParticipantId)
                    ? MATCH_TURN_STATUS_MY_TURN : MATCH_TURN_STATUS_THEIR_TURN;
        }
        ArrayList<Participant> participants = new ArrayList<>();
        for (Seat each : match.seats) {
            participants.add(participant(each));
        }
        return new TurnBasedMatch(match.id, match.creator.participantId, match.status, turnStatus,
                match.variant, match.data, match.previousData, match.matchNumber,
                match.status == MATCH_STATUS_COMPLETE && match.rematchId == null, participants);
    }

    /** Refuses a change from an older version than the latest, then one that isn't allowed. */
    private void checkCurrent(Player player, Match match, boolean allowed, String refusal) throws ApiException {
        Integer seen = seenVersions.get(player.getPlayerId() + " " + match.id);
        if (seen == null || seen < match.version) {
            throw new TurnBasedMultiplayerClient.MatchOutOfDateApiException(
                    new Status(CommonStatusCodes.ERROR, "Match " + match.id + " is out of date"));
        }
        if (!allowed) {
            throw failure(refusal);
        }
    }

    private static boolean isLive(Match match) {
        return match.status == MATCH_STATUS_AUTO_MATCHING || match.status == MATCH_STATUS_ACTIVE;
    }

    private static ApiException failure(String message) {
        return new ApiException(new Status(CommonStatusCodes.ERROR, message));
    }

    private Match find(Player player, String matchId) throws ApiException {
        for (Match match : matches) {
            if (match.id.equals(matchId) && seat(match, player.getPlayerId()) != null) {
                return match;
            }
        }
        throw failure("No match " + matchId + " for " + player.getDisplayName());
    }

    private Match invitedMatch(Player player, String invitationId) throws ApiException {
        for (Match match : matches) {
            Seat seat = seat(match, player.getPlayerId());
            if (invitationId(match).equals(invitationId) && isLive(match) && seat != null
                    && seat.status == Participant.STATUS_INVITED) {
                return match;
            }
        }
        throw failure("No invitation " + invitationId + " for " + player.getDisplayName());
    }

    private static String invitationId(Match match) {
        return "invitation_" + match.id;
    }

    private static Seat addSeat(Match match, String playerId, String name, int status) {
        Seat seat = new Seat();
        seat.participantId = "p_" + (match.seats.size() + 1);
        seat.playerId = playerId;
        seat.name = name;
        seat.status = status;
        match.seats.add(seat);
        return seat;
    }

    private static Seat seat(Match match, String playerId) {
        for (Seat seat : match.seats) {
            if (seat.playerId.equals(playerId)) {
                return seat;
            }
        }
        return null;
    }

    private static Seat seatById(Match match, String participantId) {
        for (Seat seat : match.seats) {
            if (seat.participantId.equals(participantId)) {
                return seat;
            }
        }
        return null;
    }

    private static Participant participant(Seat seat) {
        return new Participant(seat.participantId, seat.playerId, seat.name, seat.status, seat.result);
    }
}
