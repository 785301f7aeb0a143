/*
 * Drives the chess board screen under Robolectric against a running engine, launching it as the
 * start menu does and then acting as the user through taps on the board view and rows of the
 * overflow dialog. Each test calls open first, which stores preferences, builds the launch intent,
 * sets up the activity, caches the board view and the fragment's game controller, and waits until
 * the engine is ready. The engine answers on its own threads, so every wait goes through await,
 * which advances the main looper by the real time that has passed so the game clock and posted
 * callbacks keep pace. After each test, destroy tears the screen down and checks that no engine
 * child process is left.
 */
package com.elnodor.craft.beautifulchess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

import unnamed.ChessGameController;
import unnamed.PieceHandle;
import unnamed.Square;

/** The engine jobs on the game screen as MainActivity starts it, with Debian's stockfish behind the JNI bridge. */
@RunWith(RobolectricTestRunner.class)
public class EngineTest {
    /**
     * Kept so destroy and recreate can drive the lifecycle; it stays null when a test never
     * reached open, which destroy checks.
     */
    private ActivityController<ChessBoardActivity> controller;
    private ChessBoardActivity activity;
    private ChessSet set;
    /**
     * Read by reflection from the fragment's "board" field, so it must be read again whenever the
     * fragment is replaced, as after recreate.
     */
    private ChessGameController game;

    /** Starts the screen with the extra MainActivity hands over (the 1 min preset; colour 1 white, 2 black). */
    private void open(int menuItem, int color, String strength, boolean saveCpu) throws Exception {
        // commit writes synchronously, so these values are stored before the activity reads them
        // during setup.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("strength", strength).putBoolean("cpu", saveCpu).putBoolean("promoteToQueen", true).commit();
        ChessClock.TimeParameters time = new ChessClock.TimeParameters();
        time.set(60000, 0, 60000, 0);
        Bundle options = new Bundle();
        options.putInt("play as color", color);
        options.putSerializable("time control", time);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChessBoardActivity.class)
                .putExtra(RuntimeEnvironment.getApplication().getResources().getResourceName(menuItem), options);
        // setup runs the whole start lifecycle up to visible, so the fragment and its views exist
        // after this line.
        controller = Robolectric.buildActivity(ChessBoardActivity.class, intent).setup();
        activity = controller.get();
        set = activity.findViewById(R.id.chessSet);
        // field() reaches into ChessGameFragment by member name; a renamed field makes this throw
        // NoSuchFieldException.
        game = (ChessGameController) field("board").get(fragment());
        ready();
    }

    /** Waits for the engine's "readyok" after a restart (search state 1), a user's move comes later than that. */
    private void ready() {
        await(() -> fragment().getSearchState() == 1);
    }

    /** Ends the screen as the host does; that quits the engine program. */
    @After
    public void destroy() {
        // destroy runs after every test, including one that failed before open assigned the
        // controller.
        if (controller == null)
            return;
        controller.pause().stop().destroy();
        // ProcessHandle.current().children() lists only direct children of the test JVM, matched
        // by command suffix, so the check fails if an engine process outlives the screen.
        assertFalse("stockfish left running", ProcessHandle.current().children()
                .anyMatch(p -> p.info().command().orElse("").endsWith("stockfish")));
    }

    private static Field field(String name) throws Exception {
        Field field = ChessGameFragment.class.getDeclaredField(name);
        // setAccessible lets the test read the field whatever its access modifier.
        field.setAccessible(true);
        return field;
    }

    private ChessGameFragment fragment() {
        // Looked up on every call because recreate puts a new fragment in the holder.
        return (ChessGameFragment) activity.getSupportFragmentManager().findFragmentById(R.id.chessGameFragmentHolder);
    }

    /** Runs the main looper, its clock following real time, until done; fails after 30 s. */
    private static void await(BooleanSupplier done) {
        // last holds the previous poll's time, so each pass advances the looper by just the real
        // time since then; polls about 5 ms apart move the shadow clock about 5 ms, keeping the
        // chess clock in step with the engine's wall-clock search.
        long start = System.nanoTime(), last = start;
        while (!done.getAsBoolean()) {
            long now = System.nanoTime();
            // 30_000_000_000 ns is the 30 s limit; checking before idling makes a condition that
            // never turns true fail with "engine timed out" instead of looping forever.
            assertTrue("engine timed out", now - start < 30_000_000_000L);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - last));
            last = now;
            // Sleeping lets the engine's threads run; an interrupt becomes a test failure.
            try { Thread.sleep(5); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    private void tap(String square) {
        // The tap only dispatches touch events; idling afterwards runs the board's handling before
        // the next tap.
        new Finger().tap(set, square);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A move string such as "e2e4" is split into "e2" and "e4", tapped in order to select and then
     * drop the piece; a fifth promotion letter is ignored.
     */
    private void move(String uci) {
        tap(uci.substring(0, 2));
        tap(uci.substring(2, 4));
    }

    private int plies() {
        // getMoveText is a space-separated list of moves along the current line, so the token
        // count is the ply count; "".split(" ") yields one empty token, hence the explicit 0.
        String moves = game.getMoveTree().getMoveText();
        return moves.isEmpty() ? 0 : moves.split(" ").length;
    }

    /** Waits until the engine has answered (the user to move after the given number of plies) or the game is over. */
    private void awaitAnswer(int plies) {
        // && binds tighter than ||, so this reads (ply count reached, user to move, engine idle)
        // or game over; after the user's first move as white, awaitAnswer(2) waits for the
        // engine's reply as the second ply.
        await(() -> plies() == plies && game.isPlayer1Turn() && !game.engineBusy || !fragment().isGameLive());
    }

    /** The user's legal moves, as the board's move dots come from the controller. */
    private List<String> legalMoves() {
        List<String> moves = new ArrayList<>();
        // One Square object serves as the loop cursor, its row and col fields being the loop
        // variables.
        ChessSet.Square of = new ChessSet.Square();
        for (of.row = 0; of.row < 8; of.row++)
            for (of.col = 0; of.col < 8; of.col++) {
                // A non-null handle means the user may pick up the piece on that square; its
                // targets are walked with getFirstTarget and getNextTarget until null.
                PieceHandle handle = game.getSelectionOption(of);
                if (handle != null)
                    for (Square to = handle.getFirstTarget(); to != null; to = handle.getNextTarget())
                        moves.add(name(of.col, of.row) + name(to.fileIndex(), to.rankIndex()));
            }
        return moves;
    }

    private static String name(int file, int rank) {
        // Turns 0-based file and rank into a square name: file 4, rank 3 gives "e4".
        return "" + (char) ('a' + file) + (char) ('1' + rank);
    }

    private void overflow(int item) {
        activity.findViewById(R.id.myControlOverflowButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, item, item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The analysis pane's rows, each "score moves". */
    private List<String> lines() {
        // Rows whose move text is empty are skipped, so an engine that has stopped yields an empty
        // list.
        ViewGroup rows = activity.findViewById(R.id.lines_layout);
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            CharSequence moves = ((TextView) rows.getChildAt(i).findViewById(R.id.moves)).getText();
            if (moves.length() > 0)
                lines.add(((TextView) rows.getChildAt(i).findViewById(R.id.eval)).getText() + " " + moves);
        }
        return lines;
    }

    private String result() {
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("gamestate_dialog");
        // null while no game-state dialog is showing, which is how tests tell a finished game from
        // a live one.
        return dialog == null ? null
                : ((TextView) dialog.getView().findViewById(R.id.myDialogGameStateMainMessage)).getText().toString();
    }

    @Test
    public void lowestLevelAnswersWhiteUntilTheGameEnds() throws Exception {
        // Colour 1 seats the user as white; strength "0" is the lowest level and true sets the cpu
        // preference.
        open(R.id.computer, 1, "0", true);
        // A fixed seed makes the user's choices repeatable for the same positions.
        Random random = new Random(4);
        while (fragment().isGameLive()) {
            List<String> moves = legalMoves();
            int plies = plies();
            move(moves.get(random.nextInt(moves.size())));
            // Each round adds the user's ply and the engine's, so the target is the earlier count
            // plus 2; if the user's move ends the game, the wait stops on isGameLive instead.
            awaitAnswer(plies + 2);
            // Black's time must stay above zero after every answer, and the end checks below rule
            // out a loss on time.
            assertTrue(game.clock.blackTime > 0);
        }
        assertNotNull(result());
        assertFalse(result(), result().contains("on time"));
    }

    @Test
    public void highestLevelOpensAsWhiteAndAnswersWithinTheClockPonderingOnTheUsersTime() throws Exception {
        // Colour 2 seats the user as black, so the engine moves first and awaitAnswer(1) waits for
        // that ply.
        open(R.id.computer, 2, "15", false);
        awaitAnswer(1);
        assertFalse(set.isWhiteVantagePoint());
        // ponderMove holds the reply the engine expects; the first round plays it, the second
        // round plays any other legal move so the prediction misses.
        String expected = (String) field("ponderMove").get(fragment());
        assertNotNull(expected);
        move(expected);
        awaitAnswer(3);
        List<String> moves = legalMoves();
        // remove(Object) drops the predicted move string if it is in the list.
        moves.remove(field("ponderMove").get(fragment()));
        move(moves.get(0));
        awaitAnswer(5);
        assertTrue(fragment().isGameLive());
        assertTrue(game.clock.whiteTime > 0);
        // White's clock must have been charged some time but not all of its 60000 ms.
        assertTrue(game.clock.whiteTime < 60000);
    }

    @Test
    public void premoveIsPlayedAsSoonAsTheEngineAnswers() throws Exception {
        open(R.id.computer, 1, "5", true);
        // Both moves are tapped while the engine is thinking, so the second is held as a premove
        // and only one ply is on the board right after.
        move("e2e4");
        move("d2d4");
        assertEquals(1, plies());
        // Four plies: e2e4, the engine's reply, the queued d2d4, the engine's next reply.
        awaitAnswer(4);
        assertTrue(game.getMoveTree().getMoveText().matches("e2e4 \\w+ d2d4 \\w+"));
    }

    @Test
    public void skillDialogTurnsTheEngineToTheDepthLimitedLevels() throws Exception {
        open(R.id.computer, 1, "15", true);
        // Kept across the restart the skill dialog causes, so its infoLines can be read after the
        // next search.
        UCI_Fragment engine = (UCI_Fragment) activity.getSupportFragmentManager().findFragmentByTag("uci_worker_fragment");
        overflow(0);
        SeekBar bar = ShadowDialog.getLatestDialog().findViewById(R.id.skillLevel);
        bar.setProgress(0);
        // setProgress alone does not call onStopTrackingTouch, so the test calls the listener
        // directly to apply the change.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        ready();
        // Still null right after the restart, so any later output comes from the new setting.
        assertNull(engine.infoLines);
        move("e2e4");
        awaitAnswer(2);
        // The lowest slider position must produce a depth-2 search reporting 20 principal
        // variations.
        assertTrue(engine.infoLines, engine.infoLines.startsWith("info depth 2 "));
        assertTrue(engine.infoLines.contains(" multipv 20 "));
    }

    @Test
    public void analyzePositionShowsScoredLinesUntilTheEngineIsTurnedOff() throws Exception {
        open(R.id.analyzePosition, 1, "5", true);
        await(() -> lines().size() == 3);
        // A score with two decimals, then move text starting "1. " with white to move; after e2e4
        // the next wait expects "1..." with black to move.
        assertTrue(lines().get(0), lines().get(0).matches("-?\\d+\\.\\d\\d +1\\. .+"));
        move("e2e4");
        await(() -> lines().size() == 3 && lines().get(0).matches("-?\\d+\\.\\d\\d +1\\.\\.\\..+"));

        // The third overflow item turns the engine off; after one more move and a second of looper
        // time, no rows may remain.
        overflow(2);
        move("e7e5");
        long end = System.currentTimeMillis() + 1000;
        // Waits on wall-clock time while still running the looper, so any late engine output would
        // reach the pane.
        await(() -> System.currentTimeMillis() > end);
        assertEquals(new ArrayList<String>(), lines());
    }

    @Test
    public void reviewAnalysesTheFinishedGame() throws Exception {
        open(R.id.computer, 1, "0", true);
        move("e2e4");
        awaitAnswer(2);
        // Resigning ends the game, after which the second overflow item starts the engine on the
        // finished game.
        activity.findViewById(R.id.myResignButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        overflow(1);
        await(() -> lines().size() == 3);
        // The first row now starts at move 2, since two plies were played.
        assertTrue(lines().get(0), lines().get(0).matches("-?\\d+\\.\\d\\d +2\\. .+"));
    }

    @Test
    public void recreatedOnItsTurnTheEngineStillAnswers() throws Exception {
        open(R.id.computer, 1, "0", true);
        move("e2e4");
        // recreate destroys and rebuilds the activity while the engine is to move, so the cached
        // activity, board view and controller are read again before waiting.
        controller.recreate();
        activity = controller.get();
        set = activity.findViewById(R.id.chessSet);
        game = (ChessGameController) field("board").get(fragment());
        awaitAnswer(2);
        assertTrue(fragment().isGameLive());
    }

    @Test
    public void takeBackReturnsTheTurnAndTheEngineAnswersTheNewMove() throws Exception {
        open(R.id.computer, 1, "0", true);
        move("e2e4");
        awaitAnswer(2);
        // The fourth overflow item takes back; both the engine's reply and the user's move are
        // undone, leaving 0 plies.
        overflow(3);
        assertEquals(0, plies());
        assertTrue(game.isPlayer1Turn());
        // The take-back restarts the engine, so the test waits for ready before moving again.
        ready();
        move("d2d4");
        awaitAnswer(2);
        assertTrue(game.getMoveTree().getMoveText().startsWith("d2d4 "));
        // copyBoard is indexed [rank][file], so [1][4] is e2, which must again hold the piece code
        // 0 it had before e2e4.
        assertEquals(0, set.copyBoard(null)[1][4]);
    }
}
