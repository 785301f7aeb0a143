/*
 * Checks that moves made on the board view reach both the rules side, through the controller's
 * move text, move tree and fen, and the view's own board codes and piece images. That includes
 * castling, en passant, promotion, flipping and SAN output. setUp opens an over-the-board game
 * with no clock and takes the controller from the fragment's private field. Each test then starts
 * the position it needs.
 */
package com.elnodor.craft.beautifulchess;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.elnodor.craft.beautifulchess.ChessLogic.Promote;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;

import unnamed.ChessGameController;

/** The board view and the game controller as ChessGameFragment joins them in an over-the-board game. */
@RunWith(RobolectricTestRunner.class)
public class ChessSetTest {
    private ChessBoardActivity activity;
    private ChessGameFragment fragment;
    private ChessSet set;
    private ChessGameController game;
    private final Finger finger = new Finger();

    @Before
    public void setUp() throws Exception {
        ChessClock.TimeParameters noClock = new ChessClock.TimeParameters();
        // All times are zero, so the clocks do not run while the tests wait.
        noClock.set(0, 0, 0, 0);
        Bundle options = new Bundle();
        options.putInt("play as color", 1);
        options.putSerializable("time control", noClock);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChessBoardActivity.class).putExtra(
                RuntimeEnvironment.getApplication().getResources().getResourceName(R.id.overTheBoard), options);
        activity = Robolectric.buildActivity(ChessBoardActivity.class, intent).setup().get();
        settle();
        fragment = (ChessGameFragment) activity.getSupportFragmentManager().findFragmentById(R.id.chessGameFragmentHolder);
        set = activity.findViewById(R.id.chessSet);
        Field board = ChessGameFragment.class.getDeclaredField("board");
        board.setAccessible(true);
        game = (ChessGameController) board.get(fragment);
    }

    private void settle() {
        // Waits a second of looper time, so moves and animations posted by the view finish before
        // the test checks anything.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private void start(String fen) {
        game.startOtbGame(fen, false, true);
        settle();
    }

    /** Screen centre of a square such as "e2", as the board is now turned. */
    private void tap(String square) {
        finger.tap(set, square);
        settle();
    }

    private void drag(String from, String to) {
        finger.drag(set, from, to);
        settle();
    }

    /** The piece view whose centre lies on the square. */
    private View pieceAt(String square) {
        float[] xy = Finger.center(set, square);
        // A square is an eighth of the view's width, so half is half a square. A piece image
        // counts as standing on the square when its centre is within that distance on both axes.
        float half = set.getWidth() / 16f;
        for (int i = 0; i < set.getChildCount(); i++) {
            View v = set.getChildAt(i);
            if (v instanceof ImageView && Math.abs((v.getLeft() + v.getRight()) / 2f - xy[0]) < half
                    && Math.abs((v.getTop() + v.getBottom()) / 2f - xy[1]) < half)
                return v;
        }
        return null;
    }

    private int viewPiece(String square) {
        return set.copyBoard(null)[square.charAt(1) - '1'][square.charAt(0) - 'a'];
    }

    @Test
    public void tapMoveReachesRulesAndView() {
        start(null);
        tap("e2");
        tap("e4");
        // The move text reads as UCI, and after the move it is Black's turn.
        assertEquals("e2e4", game.getMoveText());
        assertFalse(game.isWhiteToMove());
        assertEquals(0, viewPiece("e4"));
        assertEquals(-1, viewPiece("e2"));
        assertNotNull(pieceAt("e4"));
    }

    @Test
    public void dragMoveReachesRulesAndView() {
        start(null);
        drag("g1", "f3");
        assertEquals("g1f3", game.getMoveText());
        assertEquals(1, viewPiece("f3"));
        assertEquals(-1, viewPiece("g1"));
    }

    @Test
    public void castlingMovesTheRookView() {
        start("r3k2r/8/8/8/8/8/8/R3K2R w KQkq - 0 1");
        View rook = pieceAt("h1");
        tap("e1");
        tap("g1");
        assertEquals("e1g1", game.getMoveText());
        assertEquals(5, viewPiece("g1"));
        assertEquals(3, viewPiece("f1"));
        assertEquals(-1, viewPiece("h1"));
        // The very same rook image moves from h1 to f1, so castling moves the view's existing rook
        // instead of drawing a new one.
        assertSame(rook, pieceAt("f1"));
    }

    @Test
    public void enPassantRemovesThePawnFromBothModels() {
        start("4k3/8/8/3pP3/8/8/8/4K3 w - d6 0 1");
        drag("e5", "d6");
        // The fen shows d5 empty and a white pawn on d6, and the view has dropped the captured
        // pawn's code and its image too.
        assertTrue(game.getMoveTree().getFen().startsWith("4k3/8/3P4/8/8/"));
        assertEquals(-1, viewPiece("d5"));
        assertEquals(0, viewPiece("d6"));
        assertNull(pieceAt("d5"));
    }

    @Test
    public void promotionAsksTheHostAndCompletes() {
        start("k7/4P3/8/8/8/8/8/4K3 w - - 0 1");
        drag("e7", "e8");
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("pawnPromote_dialog"));
        // The move waits for the promotion choice, so the controller has no move text yet.
        assertEquals("", game.getMoveText());
        // Completing the promotion as a knight puts a white knight on e8 in both the fen and the
        // view.
        set.completePromotion(Promote.KNIGHT);
        settle();
        assertTrue(game.getMoveTree().getFen().startsWith("k3N3/8/"));
        assertEquals(1, viewPiece("e8"));
    }

    @Test
    public void flipTurnsTheBoard() {
        start(null);
        View king = pieceAt("e1");
        tap("e2");
        assertTrue(fragment.onFlipBoard());
        settle();
        assertFalse(set.isWhiteVantagePoint());
        assertSame(king, pieceAt("e1"));
        // After the flip the white king's image is the same one as before, now in the top row.
        assertTrue(king.getTop() < set.getWidth() / 8);
        // the pawn selected before the flip is the one that moves
        tap("e4");
        assertEquals("e2e4", game.getMoveText());
    }

    @Test
    public void sanFromToSan() {
        start("4k3/8/8/3p4/4P3/5N2/8/1N2K2R w K - 0 1");
        // Both knights can reach d2, so the file of the one moving is added. A pawn capture starts
        // with its file, and e1g1 is written as castling while e1f1 is an ordinary king move.
        assertEquals("Nbd2", set.toSan("b1d2"));
        assertEquals("exd5", set.toSan("e4d5"));
        assertEquals("e5", set.toSan("e4e5"));
        assertEquals("O-O", set.toSan("e1g1"));
        assertEquals("Kf1", set.toSan("e1f1"));
    }
}
