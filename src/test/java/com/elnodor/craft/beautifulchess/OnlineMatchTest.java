/*
 * Plays turn-based online matches between two signed-in accounts in one Robolectric process,
 * driving each side's ChessBoardActivity through board taps and buttons and checking what the
 * other side shows. signIn must come before building any screen for that player, and a test
 * re-signs a player before resuming one of their older screens. Board screens are kept in screens
 * in build order so a test can pause, resume or save a given one, and match loads the service's
 * view of a match through the screen's own multiplayerClient. The main looper is idled after every
 * action so service callbacks reach both screens before the next step.
 */
package com.elnodor.craft.beautifulchess;

import static com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatch.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.games.GamesClient;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * Turn-based matches between two players of the Play Games stand-in in one process: each player
 * signs in and then opens the app's screens, which keep that player's clients.
 */
@RunWith(RobolectricTestRunner.class)
public class OnlineMatchTest {
    /**
     * Display names of the two accounts, also matched against participant names in results and
     * invitation dialogs.
     */
    private static final String ALICE = "alice@example.com", BOB = "bob@example.com";
    /** ParticipantResult's match results. */
    private static final int WIN = 0, LOSS = 1;

    /**
     * Build order matters: screens.get(0) is the first board built and screens.get(1) the second.
     */
    private final List<ActivityController<ChessBoardActivity>> screens = new ArrayList<>();
    private ChessBoardActivity alice, bob;

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Signs the player in to the app, as the sign-in picker hands the account back. */
    private static void signIn(String player) {
        // Feeds the client's sign-in intent, with the account name extra, to
        // getSignedInAccountFromIntent as the picker would return it.
        GoogleSignIn.getSignedInAccountFromIntent(GoogleSignIn.getClient(RuntimeEnvironment.getApplication(), null)
                .getSignInIntent().putExtra(AccountManager.KEY_ACCOUNT_NAME, player));
    }

    private static MainActivity main(String player) {
        signIn(player);
        // setup runs the full start lifecycle, and idling lets its startup callbacks finish before
        // use.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return main;
    }

    private ChessBoardActivity board(Intent intent) {
        // Each board is recorded in screens before it is returned.
        ActivityController<ChessBoardActivity> screen = Robolectric.buildActivity(ChessBoardActivity.class, intent).setup();
        screens.add(screen);
        idle();
        return screen.get();
    }

    /** The screen that "online" on the start screen opens, after the colour: 0 white, 1 black. */
    private static Intent onlineScreen(String player, int colour) {
        MainActivity main = main(player);
        main.findViewById(R.id.online).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, colour, colour);
        idle();
        // Returns the started intent rather than a screen so a test can copy it or build it more
        // than once.
        return shadowOf(main).getNextStartedActivity();
    }

    private ChessBoardActivity online(String player, int colour) {
        return board(onlineScreen(player, colour));
    }

    /** Alice (white) and Bob (black) are matched; it is Alice's move. */
    private void playing() {
        alice = online(ALICE, 0);
        // The second seeker joins the first one's auto-matching match, as the first test checks.
        bob = online(BOB, 1);
    }

    private static ChessGameFragment game(ChessBoardActivity screen) {
        return (ChessGameFragment) screen.getSupportFragmentManager().findFragmentById(R.id.chessGameFragmentHolder);
    }

    private static String matchId(ChessBoardActivity screen) {
        return game(screen).getSyncState().matchId;
    }

    /** The screen's match as its player loads it from the service. */
    private static TurnBasedMatch match(ChessBoardActivity screen) {
        // getResult throws if the load has not finished, so callers idle first.
        return screen.multiplayerClient.loadMatch(matchId(screen)).getResult().get();
    }

    private static int result(TurnBasedMatch match, String player) {
        // Finds the participant by display name; a missing player fails with an AssertionError
        // naming them.
        for (String id : match.getParticipantIds())
            if (match.getParticipant(id).getDisplayName().equals(player))
                return match.getParticipant(id).getResult().getResult();
        throw new AssertionError(player);
    }

    private static ChessSet set(ChessBoardActivity screen) {
        return screen.findViewById(R.id.chessSet);
    }

    private static void move(ChessBoardActivity screen, String... squares) {
        ChessSet set = set(screen);
        Finger finger = new Finger();
        for (String square : squares) {
            finger.tap(set, square);
            idle();
        }
    }

    /** The piece code the screen shows on a square, -1 for none. */
    private static int piece(ChessBoardActivity screen, String square) {
        // copyBoard is indexed [rank][file]; "e4" gives [3][4].
        return set(screen).copyBoard(null)[square.charAt(1) - '1'][square.charAt(0) - 'a'];
    }

    private static String history(ChessBoardActivity screen) {
        return ((TextView) screen.findViewById(R.id.moveHistoryTextView)).getText().toString();
    }

    private static boolean shows(ChessBoardActivity screen, int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static void click(ChessBoardActivity screen, int button) {
        // Fails on a hidden button, so clicking a control the screen does not show cannot pass
        // silently.
        assertTrue(shows(screen, button));
        screen.findViewById(button).performClick();
        idle();
    }

    private static String outcome(ChessBoardActivity screen) {
        DialogFragment dialog = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("gamestate_dialog");
        // Joins the main message and the result line, as in "... won by checkmate 1-0".
        return ((TextView) dialog.getView().findViewById(R.id.myDialogGameStateMainMessage)).getText() + " "
                + ((TextView) dialog.getView().findViewById(R.id.myDialogGameStateResult)).getText();
    }

    private static DialogFragment invitation(ChessBoardActivity screen) {
        return (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("Invitation_Dialog");
    }

    /** A played match that Alice resigns, then her rematch. */
    private String rematchAskedByAlice() {
        // Returns the first match id, captured before the rematch replaces the screen's match.
        playing();
        move(alice, "e2", "e4");
        move(bob, "e7", "e5");
        click(alice, R.id.myResignButton);
        String first = matchId(alice);
        click(alice, R.id.myRematchButton);
        return first;
    }

    @Test
    public void onlineMatchWaitsForAnOpponentThenTurnsReachBothSides() {
        alice = online(ALICE, 0);
        // Alone, the first seeker waits in auto-matching with a seeking toast and the progress
        // bar.
        assertEquals(MATCH_STATUS_AUTO_MATCHING, match(alice).getStatus());
        assertTrue(ShadowToast.showedToast(alice.getString(R.string.seekingOpponent)));
        assertTrue(shows(alice, R.id.myProgressBar));

        bob = online(BOB, 1);
        // Both screens now share one match id, and the black player's board is turned.
        assertEquals(matchId(alice), matchId(bob));
        assertEquals(MATCH_STATUS_ACTIVE, match(bob).getStatus());
        assertFalse(shows(alice, R.id.myProgressBar));
        assertFalse(set(bob).isWhiteVantagePoint());

        move(alice, "e2", "e4");
        // The black side's board shows piece code 0 on e4, so white's move has reached it.
        assertEquals(0, piece(bob, "e4"));
        move(bob, "e7", "e5");
        assertEquals("1.e4 e5", history(alice));
        assertEquals("1.e4 e5", history(bob));
        // After both moves the service reports white to move again.
        assertEquals(MATCH_TURN_STATUS_MY_TURN, match(alice).getTurnStatus());
    }

    @Test
    public void checkmateFinishesTheMatchWithResultsForBoth() {
        playing();
        for (String[] m : new String[][]{{"e2", "e4"}, {"e7", "e5"}, {"f1", "c4"}, {"b8", "c6"}, {"d1", "h5"}, {"g8", "f6"}})
            move(m[0].charAt(1) < '5' ? alice : bob, m);
        move(alice, "h5", "f7");

        // Both sides must show the same winner line, and the service must hold the match complete
        // with a win and a loss.
        assertEquals(ALICE + " won by checkmate 1-0", outcome(alice));
        assertEquals(ALICE + " won by checkmate 1-0", outcome(bob));
        assertTrue(history(bob).endsWith("Qxf7#"));
        TurnBasedMatch finished = match(bob);
        assertEquals(MATCH_STATUS_COMPLETE, finished.getStatus());
        assertEquals(WIN, result(finished, ALICE));
        assertEquals(LOSS, result(finished, BOB));
        assertTrue(shows(alice, R.id.myRematchButton));
    }

    @Test
    public void rematchStartsTheNextMatchWithTheColoursSwapped() {
        String first = rematchAskedByAlice();
        TurnBasedMatch next = match(alice);
        // The rematch is a new match numbered 2, with colours swapped so the asker sees the board
        // from black and the pieces are back at the start.
        assertNotEquals(first, next.getMatchId());
        assertEquals(2, next.getMatchNumber());
        assertFalse(set(alice).isWhiteVantagePoint());
        assertEquals(0, piece(alice, "e2"));
        assertEquals(-1, piece(alice, "e4"));
        // The other player gets an invitation dialog naming the asker.
        assertEquals(ALICE, ((TextView) invitation(bob).getView().findViewById(R.id.myDisplayName)).getText().toString());
    }

    @Test
    public void acceptedInvitationJoinsTheMatch() {
        rematchAskedByAlice();
        // The dialog's yes button dismisses it and joins the same match, now playing white.
        invitation(bob).getView().findViewById(R.id.inv_yes).performClick();
        idle();
        assertNull(invitation(bob));
        assertEquals(matchId(alice), matchId(bob));
        assertTrue(set(bob).isWhiteVantagePoint());

        move(bob, "d2", "d4");
        assertEquals(0, piece(alice, "d4"));
        assertEquals(MATCH_TURN_STATUS_MY_TURN, match(alice).getTurnStatus());
    }

    @Test
    public void cancelEndsTheMatchOnBothSides() {
        playing();
        move(alice, "e2", "e4");
        // The side not to move aborts; both players see toasts and later moves are refused on the
        // board.
        click(bob, R.id.myAbortButton);
        assertEquals(MATCH_STATUS_CANCELED, match(alice).getStatus());
        assertTrue(ShadowToast.showedToast("Match canceled"));
        assertTrue(ShadowToast.showedToast(BOB + " canceled the match"));

        move(alice, "d2", "d4");
        // -1 marks an empty square, so d2d4 did not happen.
        assertEquals(-1, piece(alice, "d4"));
    }

    @Test
    public void viewMatchOpensTheChosenMatch() {
        playing();
        move(alice, "e2", "e4");
        MainActivity main = main(BOB);
        main.navigationView.getMenu().performIdentifierAction(R.id.viewMatch, 0);
        idle();
        // The inbox is opened for a result with a "matches" list; the test answers with the match
        // whose id is the black player's board's.
        ShadowActivity.IntentForResult inbox = shadowOf(main).getNextStartedActivityForResult();
        for (TurnBasedMatch match : inbox.intent.<TurnBasedMatch>getParcelableArrayListExtra("matches"))
            if (match.getMatchId().equals(matchId(bob)))
                shadowOf(main).receiveResult(inbox.intent, Activity.RESULT_OK, new Intent().putExtra("turn_based_match", match));
        idle();

        // The chosen match opens as a fresh board showing the position and letting black move.
        ChessBoardActivity chosen = board(shadowOf(main).getNextStartedActivity());
        assertEquals("1.e4", history(chosen));
        assertFalse(set(chosen).isWhiteVantagePoint());
        move(chosen, "e7", "e5");
        assertEquals("1.e4 e5", history(alice));
    }

    @Test
    public void matchHandedInAsActivationHintOpensOnStart() {
        playing();
        move(alice, "e2", "e4");
        // handIn leaves the match id for the next MainActivity, which finishes at once and starts
        // the board for it.
        GamesClient.handIn(RuntimeEnvironment.getApplication(), matchId(bob));
        MainActivity main = main(BOB);
        assertTrue(main.isFinishing());

        ChessBoardActivity opened = board(shadowOf(main).getNextStartedActivity());
        assertEquals(matchId(bob), matchId(opened));
        assertEquals("1.e4", history(opened));
        move(opened, "e7", "e5");
        assertEquals("1.e4 e5", history(alice));
    }

    @Test
    public void rematchOfAMatchRematchedElsewhereIsRefusedAndLeavesNothingPending() {
        playing();
        move(alice, "e2", "e4");
        move(bob, "e7", "e5");
        click(alice, R.id.myResignButton);
        // The hint comes from a fresh launcher after the resignation; a copy is kept to open again
        // later.
        GamesClient.handIn(RuntimeEnvironment.getApplication(), matchId(alice));
        Intent hint = shadowOf(main(ALICE)).getNextStartedActivity();
        Intent staleHint = new Intent(hint);

        ChessBoardActivity opened = board(hint);
        // Opening the hinted match leaves the new screen showing progress; a rematch asked from
        // the earlier screen of the same match is then refused with a toast and its progress bar
        // hidden.
        assertTrue(shows(opened, R.id.myProgressBar));
        click(alice, R.id.myRematchButton);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("cannot be rematched"));
        assertFalse(shows(alice, R.id.myProgressBar));

        // Opening the same hint again must be refused the same way and show no progress bar.
        ChessBoardActivity stale = board(staleHint);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("cannot be rematched"));
        assertFalse(shows(stale, R.id.myProgressBar));
    }

    @Test
    public void restoredScreenStaysBlockedWhilePairingAndKeepsTheOpponentsRating() {
        alice = online(ALICE, 0);
        Intent bobsScreen = onlineScreen(BOB, 1);
        // A copy is passed so bobsScreen can build the screen again after its state is saved.
        bob = board(new Intent(bobsScreen));
        Bundle saved = new Bundle();
        // The first build is saved and destroyed, then rebuilt from the saved bundle, as on
        // recreation by the system.
        screens.get(1).pause().stop().saveInstanceState(saved).destroy();
        bob = Robolectric.buildActivity(ChessBoardActivity.class, bobsScreen).setup(saved).get();
        idle();

        // The restored black screen must not take a move while white is to move; only e4 reaches
        // its history.
        move(bob, "e7", "e5");
        move(alice, "e2", "e4");
        assertEquals("1.e4", history(bob));
        // The restored screen must still show the opponent's rating text "(1200?)".
        assertEquals("(1200?)", ((TextView) bob.findViewById(R.id.playerTop).findViewById(R.id.elo)).getText().toString());
    }

    @Test
    public void turnOnAMatchChangedUnseenIsOutOfDate() {
        playing();
        // The first screen is stopped while the other player cancels, so it has not seen the
        // change.
        screens.get(0).pause().stop();
        bob.multiplayerClient.cancelMatch(matchId(bob));

        // Signed in again as ALICE before resuming, since the last signIn was for the other
        // player.
        signIn(ALICE);
        screens.get(0).start().resume();
        idle();
        // A move on the changed match is answered with "Match has expired", and the service's
        // match stays cancelled with its turn status complete.
        move(alice, "e2", "e4");
        assertTrue(ShadowToast.showedToast("Match has expired"));
        TurnBasedMatch seen = match(bob);
        assertEquals(MATCH_STATUS_CANCELED, seen.getStatus());
        assertEquals(MATCH_TURN_STATUS_COMPLETE, seen.getTurnStatus());
    }

    @Test
    public void rematchAskerWhoseSideTheOldDataDoesNotHoldTakesWhite() {
        playing();
        move(alice, "e2", "e4");
        move(bob, "e7", "e5");
        move(alice, "d2", "d4");
        // Black resigns after three plies, so the asker in the next step is the loser.
        click(bob, R.id.myResignButton);
        assertEquals(LOSS, result(match(alice), BOB));
        assertEquals(WIN, result(match(alice), ALICE));

        click(bob, R.id.myRematchButton);
        // The rematch asker takes white, and the invitation goes to the other player naming the
        // asker.
        assertTrue(set(bob).isWhiteVantagePoint());
        assertEquals(BOB, ((TextView) invitation(alice).getView().findViewById(R.id.myDisplayName)).getText().toString());
    }
}
