/*
 * Checks MoveTree, the game's move list with side variations, by building a short game through
 * resetTo, addMove and goBack, then walking it, browsing it, tapping its notation text and saving
 * it to bytes and back. The fixture plays 1.e4 d5 2.exd5, steps back two plies and adds 1...c5, so
 * c5 is the current line while d5 stays the main line in the notation.
 */
package com.elnodor.craft.beautifulchess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elnodor.craft.beautifulchess.ChessLogic.Piece;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MoveTreeTest {
    /**
     * The standard start position in FEN, which the tree is reset to and must restore as its root.
     */
    private static final String START = "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1";

    private static MoveTree game() {
        MoveTree tree = new MoveTree();
        tree.resetTo(START);
        tree.addMove("e2e4", "e4", "rnbqkbnr/pppppppp/8/8/4P3/8/PPPP1PPP/RNBQKBNR b KQkq e3 0 1", Piece.NONE);
        tree.addMove("d7d5", "d5", "rnbqkbnr/ppp1pppp/8/3p4/4P3/8/PPPP1PPP/RNBQKBNR w KQkq d6 0 2", Piece.NONE);
        // The capture passes the taken piece, B_PAWN, which getCapturedPieces reports later.
        tree.addMove("e4d5", "exd5", "rnbqkbnr/ppp1pppp/8/3P4/8/8/PPPP1PPP/RNBQKBNR b KQkq - 0 2", Piece.B_PAWN);
        tree.goBack();
        // Two steps back return to the position after 1.e4, so the next addMove starts a
        // variation.
        tree.goBack();
        tree.addMove("c7c5", "c5", "rnbqkbnr/pp1ppppp/8/2p5/4P3/8/PPPP1PPP/RNBQKBNR w KQkq c6 0 2", Piece.NONE);
        return tree;
    }

    @Test
    public void movesVariationsAndNotation() {
        MoveTree tree = game();
        // The first line added stays the main line; the later c5 is printed in parentheses.
        assertEquals("1.e4 d5 (1...c5) 2.exd5", tree.getNotation());
        assertEquals("e2e4 c7c5", tree.getMoveText());
        // browsing leaves the current move alone
        assertTrue(tree.browseBack());
        assertTrue(tree.browseForward());
        assertEquals("d7d5", tree.getBrowseNode().move);
        assertFalse(tree.isBrowsingCurrent());
        assertFalse(tree.goForward());
        assertTrue(tree.goBack());
        // A move that already exists from the current position is not added again and returns
        // false.
        assertFalse(tree.addMove("d7d5", "d5", "", Piece.NONE));
        // goToMove switches to the existing d5 branch by its notation text, after which goForward
        // reaches exd5.
        assertTrue(tree.goToMove("d5"));
        assertTrue(tree.goForward());
        assertEquals("e2e4 d7d5 e4d5", tree.getMoveText());
        assertEquals(Arrays.asList(Piece.B_PAWN, Piece.NONE), tree.getCapturedPieces(false, false));
        // tapping a move in the move list goes there, and its text is highlighted
        String notation = tree.getNotation();
        // parseMovesAt maps a character offset in the notation to the moves leading there; the
        // last character lies inside "2.exd5".
        tree.followMoves(tree.parseMovesAt(notation, notation.length() - 1));
        // The current move's span comes back as start x and end y, ready for substring.
        android.graphics.Point span = tree.getMovePosition(false);
        assertEquals("2.exd5", notation.substring(span.x, span.y));
        tree.followMoves(tree.parseMovesAt(notation, notation.indexOf("c5")));
        assertEquals("e2e4 c7c5", tree.getMoveText());
        span = tree.getMovePosition(false);
        assertEquals("1...c5", notation.substring(span.x, span.y));
        // removeCurrent drops the c5 variation, leaving only the main line.
        tree.removeCurrent();
        assertEquals("1.e4 d5 2.exd5", tree.getNotation());
    }

    @Test
    public void survivesSavedState() {
        MoveTree tree = game();
        // The byte round trip must keep notation, current line, root FEN and stepping back and
        // forward.
        MoveTree restored = MoveTree.fromBytes(tree.toBytes());
        assertEquals(tree.getNotation(), restored.getNotation());
        assertEquals(tree.getMoveText(), restored.getMoveText());
        assertEquals(START, restored.getRootFen());
        assertTrue(restored.goBack());
        assertTrue(restored.goForward());
        assertEquals("rnbqkbnr/ppp1pppp/8/3p4/4P3/8/PPPP1PPP/RNBQKBNR w KQkq d6 0 2", restored.getFen());
    }
}
