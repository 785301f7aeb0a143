/*
 * Drives the game screen end to end under Robolectric. Each test opens ChessBoardActivity with an
 * intent built like the one MainActivity sends. It then plays moves by tapping or dragging on the
 * board view and presses buttons and menu items. Finally it reads the board codes, move history,
 * clocks, HUD cards, toasts and dialogs. Every action is followed by idle(), so posted main-looper
 * work runs and the looper clock moves on before anything is checked. open() replaces both the
 * activity and the board view, so a test can call it again to start afresh.
 */
package com.elnodor.craft.beautifulchess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.Layout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;

import unnamed.ChessGameController;

/** The game screen as MainActivity starts it: ChessBoardActivity with its fragments joined. */
@RunWith(RobolectricTestRunner.class)
public class ChessBoardActivityTest {
    /**
     * Kept so a test can recreate the activity or take it through pause, stop and save.
     */
    private ActivityController<ChessBoardActivity> controller;
    private ChessBoardActivity activity;
    private ChessSet set;
    /**
     * Sends taps and drags to the board view at the square positions the view currently shows.
     */
    private final Finger finger = new Finger();

    /** The intent with the extra that MainActivity hands over for a menu item. */
    private static Intent intent(int menuItem, long millis, long increment) {
        // Both sides get the same starting time and the same increment. A time of 0 is the setting
        // for games without a running clock.
        ChessClock.TimeParameters time = new ChessClock.TimeParameters();
        time.set(millis, increment, millis, increment);
        Bundle options = new Bundle();
        options.putInt("play as color", 1);
        options.putSerializable("time control", time);
        // The extra's key is the full resource name of the menu item id, and that key is how the
        // activity learns which game mode to start.
        return new Intent(RuntimeEnvironment.getApplication(), ChessBoardActivity.class)
                .putExtra(RuntimeEnvironment.getApplication().getResources().getResourceName(menuItem), options);
    }

    /** Starts the screen as MainActivity does, or restores it from saved state when one is given. */
    private void open(int menuItem, long millis, long increment, Bundle saved) {
        controller = Robolectric.buildActivity(ChessBoardActivity.class, intent(menuItem, millis, increment));
        // A non-null saved bundle is handed to setup, so the activity goes through its restore
        // path instead of a fresh start.
        controller = saved == null ? controller.setup() : controller.setup(saved);
        activity = controller.get();
        // Fragments and posted work must run before the board view can be looked up and used.
        idle();
        set = activity.findViewById(R.id.chessSet);
    }

    private void open(int menuItem, long millis, long increment) {
        open(menuItem, millis, increment, null);
    }

    /**
     * Runs every main-looper task due within the next 500 ms and moves the clock forward by that
     * much, so running game clocks also lose up to half a second per call.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private ChessGameFragment game() {
        return (ChessGameFragment) activity.getSupportFragmentManager().findFragmentById(R.id.chessGameFragmentHolder);
    }

    /** Sets up a position in the running over-the-board game through the fragment's controller. */
    private void start(String fen) throws Exception {
        // The controller is a private field of the fragment, so reflection is the only way to
        // reach it. A null fen gives the normal starting position, as the on-time case in
        // gameEndsShowTheResult shows by playing e2-e4 from it.
        Field board = ChessGameFragment.class.getDeclaredField("board");
        board.setAccessible(true);
        ((ChessGameController) board.get(game())).startOtbGame(fen, false, true);
        idle();
    }

    private void tap(String square) {
        finger.tap(set, square);
        idle();
    }

    private void move(String from, String to) {
        tap(from);
        tap(to);
    }

    private void drag(String from, String to) {
        finger.drag(set, from, to);
        idle();
    }

    /** The piece code the view shows on a square, -1 for none. */
    private int piece(String square) {
        // Rows are ranks and columns are files, both counted from 0, so "e4" reads element [3][4]
        // whatever way the board is turned.
        return set.copyBoard(null)[square.charAt(1) - '1'][square.charAt(0) - 'a'];
    }

    private void click(int button) {
        activity.findViewById(button).performClick();
        idle();
    }

    private String history() {
        return ((TextView) activity.findViewById(R.id.moveHistoryTextView)).getText().toString();
    }

    /** The HUD card that shows the player's name. */
    private ViewGroup hud(String name) {
        // Checks both cards because the card that holds a player moves between top and bottom when
        // the board is flipped. If neither card shows the name, null comes back and the callers
        // below fail on it.
        for (int id : new int[]{R.id.playerTop, R.id.playerBottom}) {
            ViewGroup card = activity.findViewById(id);
            if (name.equals(((TextView) card.findViewById(R.id.playerName)).getText().toString()))
                return card;
        }
        return null;
    }

    private String clock(String name) {
        return ((TextView) hud(name).findViewById(R.id.timeLeft)).getText().toString();
    }

    private int captured(String name) {
        ViewGroup stacks = hud(name).findViewById(R.id.capturedPieces);
        // Captured pieces are grouped into stacks, so the count adds up the children of every
        // stack.
        int count = 0;
        for (int i = 0; i < stacks.getChildCount(); i++)
            count += ((ViewGroup) stacks.getChildAt(i)).getChildCount();
        return count;
    }

    /** The reason shown by the result dialog, or null when none is showing. */
    private String result() {
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("gamestate_dialog");
        if (dialog == null)
            return null;
        // Joins the main message and the result with a space, for example "You won by resignation"
        // and "1-0".
        return ((TextView) dialog.getView().findViewById(R.id.myDialogGameStateMainMessage)).getText() + " "
                + ((TextView) dialog.getView().findViewById(R.id.myDialogGameStateResult)).getText();
    }

    private void overflow(int item) {
        click(R.id.myControlOverflowButton);
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        // Picks the menu entry at this position, as a tap on that list row would.
        menu.getListView().performItemClick(null, item, item);
        idle();
    }

    @Test
    public void overTheBoardGameTicksClocksAndListsMovesAndCaptures() {
        // 180000 ms is three minutes, shown as 03:00 on both clocks before any move.
        open(R.id.overTheBoard, 180000, 2000);
        assertEquals("03:00", clock("You"));
        assertEquals("03:00", clock("Guest"));

        move("e2", "e4");
        // With automatic rotation on in over-the-board play, the board turns to Black's side once
        // White has moved.
        assertFalse(set.isWhiteVantagePoint());
        drag("d7", "d5");
        String white = clock("You");
        // After Black's reply White's clock is running, so three seconds of looper time must
        // change White's display. The same check is then made for Black after exd5.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNotEquals(white, clock("You"));
        String black = clock("Guest");
        move("e4", "d5");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNotEquals(black, clock("Guest"));

        assertEquals("1.e4 d5 2.exd5", history());
        // White took the d5 pawn, so only the card of the player shown as "You" holds a captured
        // piece.
        assertEquals(1, captured("You"));
        assertEquals(0, captured("Guest"));
    }

    @Test
    public void illegalMoveIsRefused() {
        open(R.id.overTheBoard, 0, 0);
        // e2 to e5 is illegal. The pawn stays on e2, e5 stays empty and the history still shows
        // its placeholder text.
        move("e2", "e5");
        assertEquals(0, piece("e2"));
        assertEquals(-1, piece("e5"));
        assertEquals(activity.getString(R.string.MoveHistoryActiveText), history());
    }

    @Test
    public void historyTapAndNavigationBrowseWithoutLosingMoves() {
        open(R.id.overTheBoard, 0, 0);
        move("e2", "e4");
        move("e7", "e5");
        move("g1", "f3");

        // Going back one move puts the knight on g1 again. Going forward puts it on f3.
        click(R.id.myBackwardNavigationButton);
        assertEquals(1, piece("g1"));
        click(R.id.myForwardNavigationButton);
        assertEquals(1, piece("f3"));

        TextView text = activity.findViewById(R.id.moveHistoryTextView);
        Layout layout = text.getLayout();
        int offset = history().indexOf("e4");
        // Touches the screen point of the "e4" characters: the layout position of that text offset
        // plus the view's padding, moved 2 px inward so the touch falls inside the glyph.
        float x = layout.getPrimaryHorizontal(offset) + text.getTotalPaddingLeft() + 2;
        float y = layout.getLineTop(layout.getLineForOffset(offset)) + text.getTotalPaddingTop() + 2;
        finger.touch(text, MotionEvent.ACTION_DOWN, x, y);
        finger.touch(text, MotionEvent.ACTION_UP, x, y);
        idle();
        // After the tap the board shows the position after 1.e4, yet all three moves stay in the
        // history, so browsing never cuts the game short.
        assertEquals(0, piece("e4"));
        assertEquals(-1, piece("e5"));
        assertEquals(1, piece("g1"));
        assertEquals("1.e4 e5 2.Nf3", history());
    }

    @Test
    public void flipButtonTurnsBoardAndSwapsHuds() {
        open(R.id.overTheBoard, 0, 0);
        ViewGroup bottom = activity.findViewById(R.id.playerBottom);
        assertTrue(set.isWhiteVantagePoint());
        // Before the flip "You" is on the bottom card. After it, the same bottom card shows
        // "Guest".
        assertEquals(bottom, hud("You"));
        click(R.id.myFlipBoardButton);
        assertFalse(set.isWhiteVantagePoint());
        assertEquals(bottom, hud("Guest"));
    }

    @Test
    public void drawClaimWithoutRepetitionIsAnOfferAndRepetitionIsClaimed() {
        open(R.id.overTheBoard, 0, 0);
        move("e2", "e4");
        // With no repetition on the board, the draw button only makes an offer, shown as a toast,
        // and no result dialog opens.
        click(R.id.myDrawButton);
        assertEquals("Guest offered a draw", ShadowToast.getTextOfLatestToast());
        assertNull(result());

        move("e7", "e5");
        click(R.id.myDrawButton);
        // Pressing draw after the other side has offered one ends the game as an agreed draw.
        assertEquals("Draw Agreed 1/2-1/2", result());

        open(R.id.overTheBoard, 0, 0);
        // Two rounds of knights going out and back bring the starting position up for the third
        // time after eight moves, so the draw button claims the draw instead of offering it.
        for (int i = 0; i < 2; i++)
            for (String[] m : new String[][]{{"g1", "f3"}, {"g8", "f6"}, {"f3", "g1"}, {"f6", "g8"}})
                move(m[0], m[1]);
        click(R.id.myDrawButton);
        assertEquals("Draw by 3-fold repetition 1/2-1/2", result());
    }

    @Test
    public void resignShowsTheResultAndRematchStartsAgain() {
        open(R.id.overTheBoard, 0, 0);
        move("e2", "e4");
        // After 1.e4 it is Black's turn, so the resignation is Black's, and the result reads as a
        // win for White.
        click(R.id.myResignButton);
        assertEquals("You won by resignation 1-0", result());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.myRematchButton).getVisibility());

        // The rematch resets the board to the start and the history to its placeholder text.
        click(R.id.myRematchButton);
        assertEquals(0, piece("e2"));
        assertEquals(activity.getString(R.string.MoveHistoryActiveText), history());
    }

    @Test
    public void overflowTakesBackAndSharesPgn() {
        open(R.id.overTheBoard, 0, 0);
        for (String[] m : new String[][]{{"e2", "e4"}, {"d7", "d5"}, {"e4", "d5"}, {"e7", "e6"}, {"d5", "e6"}})
            move(m[0], m[1]);
        // White has taken the pawns on d5 and e6.
        assertEquals(2, captured("You"));
        // Menu entry 3 takes back the last move. dxe6 leaves the history, the black pawn comes
        // back to e6 and White's captured count drops to one.
        overflow(3);
        assertEquals("1.e4 d5 2.exd5 e6", history());
        assertEquals(6, piece("e6"));
        assertEquals(1, captured("You"));
        assertEquals(0, captured("Guest"));

        // Menu entry 4 shares the game. The started intent is a chooser that wraps an ACTION_SEND
        // whose text is the PGN: its headers name the OTB mode and its move text ends with a
        // trailing space.
        overflow(4);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String pgn = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(pgn.contains("[Mode \"OTB\"]"));
        assertTrue(pgn.endsWith("1.e4 d5 2.exd5 e6 "));
    }

    @Test
    public void skillLevelDialogStoresTheStrength() {
        open(R.id.computer, 0, 0);
        // In a game against the computer, menu entry 0 opens the skill level dialog. Its seek bar
        // runs from 0 to 15.
        overflow(0);
        SeekBar bar = ShadowDialog.getLatestDialog().findViewById(R.id.skillLevel);
        assertEquals(15, bar.getMax());
        bar.setProgress(12);
        // setProgress does not call onStopTrackingTouch, so the test calls it itself. That call
        // stores the level as the string preference "strength" and shows the level's name as a
        // toast.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        assertEquals("12", PreferenceManager.getDefaultSharedPreferences(activity).getString("strength", null));
        assertEquals("Expert", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void reviewOpensAnalysisAfterTheGameAndEngineToggles() {
        open(R.id.overTheBoard, 0, 0);
        // Menu entry 1 opens the review, which is refused while the game is still running.
        overflow(1);
        assertEquals("Must finish the game before review", ShadowToast.getTextOfLatestToast());

        click(R.id.myResignButton);
        overflow(1);
        // Once the game is over, the review shows the fragment tagged "ANALYSIS__".
        assertFalse(activity.getSupportFragmentManager().findFragmentByTag("ANALYSIS__").isHidden());
        // Menu entry 2 switches the engine off. A move is still played on the board during the
        // review, and the fragment's search state then reads 3.
        overflow(2);
        assertEquals("Engine Turned OFF", ShadowToast.getTextOfLatestToast());
        move("e2", "e4");
        assertEquals(0, piece("e4"));
        assertEquals(3, game().getSearchState());
    }

    @Test
    public void promotionDialogPromotesTheChosenPiece() {
        open(R.id.overTheBoard, 0, 0);
        // The white h-pawn captures its way to g7 while the black knight moves out and back, so
        // g7xh8 captures the rook and promotes.
        for (String[] m : new String[][]{{"h2", "h4"}, {"g7", "g5"}, {"h4", "g5"}, {"g8", "f6"},
                {"g5", "g6"}, {"f6", "e4"}, {"g6", "g7"}, {"e4", "f6"}})
            move(m[0], m[1]);
        move("g7", "h8");
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("pawnPromote_dialog");
        // Choosing the knight closes the promotion dialog, and the move is written with =N.
        dialog.getDialog().findViewById(R.id.Knight).performClick();
        idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("pawnPromote_dialog"));
        assertTrue(history().endsWith("gxh8=N"));
    }

    @Test
    public void gameEndsShowTheResult() throws Exception {
        // Each row holds a start fen, one move for White and the result text that must follow.
        // Rows 1 to 4 end at once by mate, stalemate, bare material and the 50-move rule: the
        // halfmove counter is at 99, so Ra2 reaches 100.
        String[][] ends = {
                {"k7/8/1K6/8/8/8/8/7R w - - 0 1", "h1", "h8", "You won by checkmate 1-0"},
                {"k7/8/8/2Q5/8/8/8/4K3 w - - 0 1", "c5", "b6", "Draw by Stalemate 1/2-1/2"},
                {"4k3/8/8/8/8/8/3n4/4KB2 w - - 0 1", "e1", "d2", "Draw by insufficient material 1/2-1/2"},
                {"4k3/8/8/8/8/8/8/R3K3 w - - 99 60", "a1", "a2", "Draw by 50 move rule 1/2-1/2"},
                {null, "e2", "e4", "You won on time 1-0"},
                // the flag falls, but the other side cannot mate
                {"4k2r/8/8/8/8/8/8/4K1N1 w - - 0 1", "g1", "f3", "Draw by insufficient material 1/2-1/2"}};
        for (String[] end : ends) {
            // Each side has 5000 ms. The 6 s wait after the move is longer than that, so Black's
            // flag falls in the last two rows. In the first four rows the result shown at the move
            // must still stand after the wait.
            open(R.id.overTheBoard, 5000, 0);
            start(end[0]);
            move(end[1], end[2]);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
            assertEquals(end[3], result());
        }
    }

    @Test
    public void appearanceChangesBoardAndPiecesAndKeepsThem() {
        open(R.id.overTheBoard, 0, 0);
        activity.navigationView.getMenu().performIdentifierAction(R.id.appearance, 0);
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        idle();
        ((RadioGroup) ShadowDialog.getLatestDialog().findViewById(R.id.myRadioGroup)).check(2);
        assertEquals(ChessSet.ChessBoard.TileType.MARBLE, set.getBoardType());

        activity.navigationView.getMenu().performIdentifierAction(R.id.appearance, 0);
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        idle();
        ((RadioGroup) ShadowDialog.getLatestDialog().findViewById(R.id.myRadioGroup)).check(3);
        assertEquals(ChessSet.PieceStyle.SYMBOL, set.getPieceStyle());

        // A freshly opened screen shows the same board and piece style, so both choices are saved
        // and not just held by the view.
        open(R.id.overTheBoard, 0, 0);
        assertEquals(ChessSet.ChessBoard.TileType.MARBLE, set.getBoardType());
        assertEquals(ChessSet.PieceStyle.SYMBOL, set.getPieceStyle());
    }

    @Test
    public void preferencesOpenSettingsResetAndApplyTheChangedKeysOnReturn() {
        open(R.id.overTheBoard, 0, 0);
        set.setBoardType(ChessSet.ChessBoard.TileType.MARBLE);
        activity.navigationView.getMenu().performIdentifierAction(R.id.preferences, 0);
        idle();
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        ChessGameFragment.SettingsFragment screen = (ChessGameFragment.SettingsFragment)
                settings.getFragmentManager().findFragmentById(R.id.my_app_settings);
        // Clicking the "reset" preference asks for confirmation, and the positive button resets
        // the settings to their defaults.
        screen.onPreferenceTreeClick(screen.getPreferenceScreen(), screen.findPreference("reset"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // "rotate" is turned off after the reset, so the returned result must carry both changes.
        PreferenceManager.getDefaultSharedPreferences(settings).edit().putBoolean("rotate", false).commit();
        settings.onBackPressed();

        // The game screen ignores the changes until the settings result comes back. Then automatic
        // rotation is off and the board type is back at its default, which is read from the string
        // resource.
        assertTrue(set.getAutoRotateOTB());
        shadowOf(activity).receiveResult(intent, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        idle();
        assertFalse(set.getAutoRotateOTB());
        assertEquals(ChessSet.ChessBoard.TileType.valueOf(activity.getString(R.string.boardSkin_defaultPreference)),
                set.getBoardType());
    }

    @Test
    public void recreationKeepsTheGame() {
        open(R.id.overTheBoard, 0, 0);
        move("e2", "e4");
        move("e7", "e5");
        // A configuration recreation must bring back the history and the board, and play must go
        // on from there.
        controller.recreate();
        activity = controller.get();
        idle();
        set = activity.findViewById(R.id.chessSet);
        assertEquals("1.e4 e5", history());
        assertEquals(0, piece("e4"));
        move("g1", "f3");
        assertEquals("1.e4 e5 2.Nf3", history());

        // After the process is killed, the system hands the first intent back with the saved state
        Bundle saved = new Bundle();
        // Mimics process death: the state saved while stopping is handed to a new activity started
        // with the same intent.
        controller.pause().stop().saveInstanceState(saved).destroy();
        open(R.id.overTheBoard, 0, 0, saved);
        assertEquals("1.e4 e5 2.Nf3", history());
    }

    @Test
    public void emptyPlayerFileLeftByAFailedWriteStillOpensTheGame() throws Exception {
        // An empty Test.dat in the app's files directory must not stop the game from opening or
        // moves from being played.
        assertTrue(new File(RuntimeEnvironment.getApplication().getFilesDir(), "Test.dat").createNewFile());
        open(R.id.overTheBoard, 0, 0);
        move("e2", "e4");
        assertEquals("1.e4", history());
    }

    @Test
    public void adBannerShowsBelowTheBoardWhileAdsAreOn() {
        open(R.id.overTheBoard, 0, 0);
        View banner = activity.findViewById(R.id.adBanner);
        View bottom = activity.findViewById(R.id.chessBoardBottomGuideline);
        assertEquals(View.VISIBLE, banner.getVisibility());
        // While ads are shown, the banner is visible and the board's bottom guideline sits at the
        // percentage read from the ads string resource. The delta is 0, so the match must be
        // exact.
        assertEquals(Float.valueOf(activity.getString(R.string.contentPortraitBottomPercent_Ads)),
                ((ConstraintLayout.LayoutParams) bottom.getLayoutParams()).guidePercent, 0f);

        // Turning ads off hides the banner and moves the guideline to the percentage for the
        // screen without ads.
        activity.disableAds();
        assertEquals(View.GONE, banner.getVisibility());
        assertEquals(Float.valueOf(activity.getString(R.string.contentPortraitBottomPercent)),
                ((ConstraintLayout.LayoutParams) bottom.getLayoutParams()).guidePercent, 0f);
    }
}
