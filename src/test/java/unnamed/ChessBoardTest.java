/*
 * Drives the rules core over a host stub that accepts every move and only records captured pieces,
 * then checks move kinds, FEN text, outcomes and legal-move counts. load and play keep the order
 * the board needs: a cleared, loaded position or a played move is followed by computeAttacks
 * before anything is asked of it. legalMoves lists moves through selectPiece and the handle's
 * target walk, and perft builds on it, replaying each move from a freshly loaded FEN.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elnodor.craft.beautifulchess.ChessLogic.GameOutcome;
import com.elnodor.craft.beautifulchess.ChessLogic.Piece;
import com.elnodor.craft.beautifulchess.ChessLogic.Promote;
import com.elnodor.craft.beautifulchess.ChessSet;
import com.elnodor.craft.beautifulchess.MoveOption;

import org.junit.Test;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The rules core driven as ChessGameController drives it. */
public class ChessBoardTest {
    /**
     * JUnit makes a new instance for each test method, so each test starts with an empty list; it
     * is never cleared between loads.
     */
    private final List<Piece> captured = new ArrayList<>();
    /**
     * Other callbacks answer with no confirmation and null or zero; only onPieceCaptured has an
     * effect the tests check.
     */
    private final ChessBoard board = new ChessBoard(new BoardHost() {
        public boolean acceptsMoves() { return true; }
        public MoveOption onBoardMove(int fromRow, int fromCol, int toRow, int toCol, Promote promotion) { return null; }
        public void onBoardSettled(boolean isUserMove) { }
        public void requestPromotion() { }
        public boolean isMoveConfirmationOn() { return false; }
        public boolean needsConfirmation(boolean isUserMove) { return false; }
        public int getCastleRookColumn(boolean isWhite, boolean isKingSide) { return 0; }
        public void onPieceCaptured(Piece piece) { captured.add(piece); }
        public Square[] getCheckSquares() { return null; }
        public MoveOption onUciMove(String move, ChessSet.Square from, ChessSet.Square to) { return null; }
        public PieceHandle getSelectionOption(ChessSet.Square square) { return null; }
    });

    /**
     * clearPosition comes first so nothing from the last position survives; the FEN is the failure
     * message. load(null) gives the standard start, as the FEN checks in fenAfterMoves show.
     */
    private void load(String fen) {
        board.clearPosition();
        assertTrue(fen, board.loadFen(fen));
        board.computeAttacks();
    }

    /** Plays the moves, each followed by computeAttacks as the controller does; returns the last option. */
    private MoveOption play(String... moves) {
        MoveOption option = null;
        for (String move : moves) {
            option = board.playMoveText(move, false);
            board.computeAttacks();
        }
        return option;
    }

    /** Legal moves as the board view lists them (selectPiece and the handle's target walk). */
    private List<String> legalMoves() {
        List<String> moves = new ArrayList<>();
        PieceHandle handle = new PieceHandle();
        // Walks ranks 1 to 8, and files 1 to 8 within each, giving Square.at(file, rank); targets
        // are walked only when selectPiece returns true.
        for (int rank = 1; rank <= 8; rank++)
            for (int file = 1; file <= 8; file++) {
                Square from = Square.at(file, rank);
                if (board.selectPiece(handle, from))
                    for (Square to = handle.getFirstTarget(); to != null; to = handle.getNextTarget())
                        moves.add(from.toName() + to.toName());
            }
        return moves;
    }

    /**
     * Counts leaf positions at the given depth; for the start position at depth 3 this is 8902.
     */
    private long perft(String fen, int depth) {
        load(fen);
        long nodes = 0;
        for (String move : legalMoves()) {
            // The position is reloaded before each move because the board has no undo here and the
            // recursive perft call below loads its own position over it.
            load(fen);
            MoveOption option = board.playMoveText(move, false);
            // A first trial play tells whether the move needs a promotion piece; if so, each of
            // the four suffixes counts as its own move.
            String[] promotions = option == MoveOption.REQUEST_PROMOTE ? new String[]{"q", "r", "b", "n"} : new String[]{""};
            for (String promotion : promotions) {
                load(fen);
                // An option ordering after REQUEST_PROMOTE means a move was really played, so this
                // relies on the enum order.
                assertTrue(move + promotion, board.playMoveText(move + promotion, false).ordinal() > MoveOption.REQUEST_PROMOTE.ordinal());
                nodes += depth == 1 ? 1 : perft(board.toFen(), depth - 1);
            }
        }
        return nodes;
    }

    @Test
    public void legalMoveCountsOnStandardPositions() {
        assertEquals(8902, perft("rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1", 3));
        assertEquals(2039, perft("r3k2r/p1ppqpb1/bn2pnp1/3PN3/1p2P3/2N2Q1p/PPPBBPPP/R3K2R w KQkq - 0 1", 2));
        assertEquals(191, perft("8/2p5/3p4/KP5r/1R3p1k/8/4P1P1/8 w - - 0 1", 2));
        assertEquals(264, perft("r3k2r/Pppp1ppp/1b3nbN/nP6/BBP1P3/q4N2/Pp1P2PP/R2Q1RK1 w kq - 0 1", 2));
    }

    @Test
    public void gameEnds() {
        load(null);
        assertEquals(GameOutcome.PLAY, board.getOutcome());
        assertEquals(MoveOption.REGULAR_MOVE, play("f2f3", "e7e5", "g2g4", "d8h4"));
        assertTrue(board.isInCheck());
        assertTrue(board.isCheckmate());
        assertEquals(GameOutcome.CHECKMATE, board.getOutcome());
        load("7k/5Q2/6K1/8/8/8/8/8 b - - 0 1");
        assertEquals(GameOutcome.STALEMATE, board.getOutcome());
        load("4k3/8/8/8/8/8/8/4KB2 b - - 0 1");
        assertEquals(GameOutcome.INSUFFICIENT_MATERIAL, board.getOutcome());
        // a1 is expected to be a dark square.
        assertTrue(Square.at(1, 1).isDark());
        // after a flag fall: can the other side still mate?
        load("4k2r/8/8/8/8/8/8/2N1KB2 w - - 0 1");
        // White with knight and bishop, and black with a rook, are both expected false; with only
        // a bishop left white is true.
        assertFalse(board.hasOnlyMinorPieces(true));
        assertFalse(board.hasOnlyMinorPieces(false));
        load("4k2r/8/8/8/8/8/8/4KB2 w - - 0 1");
        assertTrue(board.hasOnlyMinorPieces(true));
        // A board with no pieces is rejected.
        assertFalse(board.loadFen("8/8/8/8/8/8/8/8 w - - 0 1"));
    }

    @Test
    public void fenAfterMoves() {
        load(null);
        play("e2e4");
        // After a double step the skipped square e3 is written as the en passant target.
        assertEquals("rnbqkbnr/pppppppp/8/8/4P3/8/PPPP1PPP/RNBQKBNR b KQkq e3 0 1", board.toFen());
        play("c7c5", "g1f3");
        assertEquals("rnbqkbnr/pp1ppppp/8/2p5/4P3/5N2/PPPP1PPP/RNBQKB1R b KQkq - 1 2", board.toFen());
        load("r3k2r/8/8/8/8/8/8/R3K2R w KQkq - 0 1");
        play("a1a8");
        // Taking the a8 rook drops black's queenside right, and moving the a1 rook drops white's,
        // leaving Kk.
        assertEquals("R3k2r/8/8/8/8/8/8/4K2R b Kk - 0 1", board.toFen());
        assertEquals(Piece.B_ROOK, board.getCapturedPiece());
        assertEquals(List.of(Piece.B_ROOK), captured);
    }

    @Test
    public void castling() {
        load("r3k2r/8/8/8/8/8/8/R3K2R w KQkq - 0 1");
        assertEquals(MoveOption.CASTLE_K, play("e1g1"));
        assertEquals(MoveOption.CASTLE_Q, play("e8c8"));
        assertEquals("2kr3r/8/8/8/8/8/8/R4RK1 w - - 2 2", board.toFen());
        // no castling through an attacked square
        load("3rk2r/8/8/8/8/8/8/R3K2R w KQk - 0 1");
        // The rook on d8 attacks d1, which the king would pass through to reach c1.
        assertEquals(MoveOption.NOT_A_MOVE, play("e1c1"));
        // Chess960: the king takes its rook; here the kings already stand next to their targets
        board.setChess960(true);
        load("r5kr/8/8/8/8/8/8/RK5R w KQkq - 0 1");
        assertEquals(MoveOption.CASTLE_Q, play("b1a1"));
        assertEquals(MoveOption.CASTLE_K, play("g8h8"));
        assertEquals("r4rk1/8/8/8/8/8/8/2KR3R w - - 2 2", board.toFen());
        Set<String> starts = new HashSet<>();
        // Each of the 960 ids must give a distinct start that loads; id 518 is the standard one.
        for (int id = 0; id < 960; id++) {
            starts.add(ChessBoard.chess960Fen(id));
            load(ChessBoard.chess960Fen(id));
        }
        assertEquals(960, starts.size());
        assertEquals("rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1", ChessBoard.chess960Fen(518));
    }

    @Test
    public void enPassant() {
        load(null);
        assertEquals(MoveOption.EP, play("e2e4", "a7a6", "e4e5", "d7d5", "e5d6"));
        assertEquals("rnbqkbnr/1pp1pppp/p2P4/8/8/8/PPPP1PPP/RNBQKBNR b KQkq - 0 3", board.toFen());
        assertEquals(List.of(Piece.B_PAWN), captured);
        // the square skipped by a double step stays attacked by the other pawns of that side
        load("8/8/8/8/3kP3/8/5P2/2K5 b - e3 0 1");
        assertEquals(MoveOption.NOT_A_MOVE, play("d4e3"));
    }

    @Test
    public void enPassantTakesTheCheckingPawn() {
        // The d4 pawn gives check to the king on c5; taking it en passant answers the check.
        load("8/8/8/2k5/3Pp3/8/8/4K3 b - d3 0 1");
        assertEquals(MoveOption.EP, play("e4d3"));
    }

    @Test
    public void bishopOnTheRankDoesNotPinEnPassant() {
        // Both pawns leave rank 4, opening it from the a4 king to h4: a bishop does not attack
        // along a rank, a rook does.
        load("8/8/8/8/k2Pp2B/8/8/3K4 b - d3 0 1");
        assertEquals(MoveOption.EP, play("e4d3"));
        load("8/8/8/8/k2Pp2R/8/8/3K4 b - d3 0 1");
        assertEquals(MoveOption.NOT_A_MOVE, play("e4d3"));
    }

    @Test
    public void queensideCastlingUsesTheOutermostRook() {
        // With rooks on a1 and d1, the Q right belongs to the a1 rook, and the d1 rook stands on
        // the king's path until it moves away.
        load("4k3/8/8/8/8/8/8/R2RK3 w Q - 0 1");
        assertEquals(MoveOption.NOT_A_MOVE, play("e1c1"));
        assertEquals(MoveOption.CASTLE_Q, play("d1d2", "e8f8", "e1c1"));
        assertEquals("5k2/8/8/8/8/8/3R4/2KR4 b - - 3 2", board.toFen());
    }

    @Test
    public void promotion() {
        load("1r5k/P7/8/8/8/8/7p/K7 w - - 0 1");
        Square from = Square.at(1, 7);
        // Without a piece the board asks for one and leaves the position unchanged, as the FEN
        // check shows.
        assertEquals(MoveOption.REQUEST_PROMOTE, board.playMove(from, Square.at(1, 8), Promote.NONE, true));
        assertEquals("1r5k/P7/8/8/8/8/7p/K7 w - - 0 1", board.toFen());
        assertEquals(MoveOption.PROMOTE_N, board.playMove(from, Square.at(2, 8), Promote.KNIGHT, true));
        // playMove is called directly here, so computeAttacks must follow it by hand.
        board.computeAttacks();
        assertEquals(List.of(Piece.B_ROOK), captured);
        // The new queen on h1 checks the white king on a1 along the first rank.
        assertEquals(MoveOption.PROMOTE_Q, play("h2h1q"));
        assertTrue(board.isInCheck());
        assertEquals("1N5k/8/8/8/8/8/8/K6q w - - 0 2", board.toFen());
    }
}
