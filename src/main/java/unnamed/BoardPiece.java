/*
 * Base of every chess piece on a ChessBoard. It holds the piece's square, colour, type index and
 * list of candidate moves, and implements the steps of moving that all pieces share. The board
 * calls the abstract hooks during computeAttacks. It then looks up a chosen destination with
 * findTarget and carries it out with moveTo, which writes the board array and the board's clocks.
 * firstTargetSquare and nextTargetSquare walk the enabled targets through the shared moveIndex
 * cursor, so the first call must come before any next call.
 */
package unnamed;

import com.elnodor.craft.beautifulchess.MoveOption;

import java.util.Vector;

abstract class BoardPiece {
    // piece types, indexes into ChessBoard.pieceSymbols "BbNnRrQqPpKk"
    static final int NW = 2, NB = 3, RW = 4, RB = 5, QW = 6, QB = 7, PW = 8, PB = 9, KW = 10, KB = 11;
    ChessBoard board;
    Square square;
    private int typeIndex;
    // true for white pieces
    boolean white;
    private double pieceValue;
    /**
     * Only the first targetCount entries are read by the loops here; entries beyond it are
     * ignored.
     */
    Vector<Move> targets;
    int targetCount;
    /**
     * Set false when the piece is captured; the piece stays in the board's piece list, but
     * equality and the board's loops skip it.
     */
    boolean onBoard;
    // position of the enumeration over the enabled targets
    int moveIndex = -1;

    BoardPiece() {

    }

    BoardPiece(ChessBoard board, int rank, int file, boolean white) {
        this.board = board;
        // Square.at gives null for a square off the board; the flag lets the FEN parser reject the
        // position.
        square = Square.at(file, rank);
        if (square == null)
            this.board.hasIllegalSquare = true;
        this.white = white;
        onBoard = true;
        targets = new Vector<Move>(
                27 // max number of squares a queen can move to
        );
        targetCount = 0;
    }

    void updateValue() {
        pieceValue = board.pieceValues[typeIndex];
    }

    abstract protected void clearPinAndCheck();

    abstract protected void markPinOrCheck(int direction);

    abstract protected void collectDefences();

    abstract protected void collectMoves();

    @Override
    public boolean equals(Object o) {
        boolean result = false;
        try {
            BoardPiece gamePiece = (BoardPiece) o;
            if (gamePiece.onBoard && onBoard)
                if (square.isSame(gamePiece.square))
                    result = true;
            return result;
        } catch (ClassCastException e) {
            return false;
        }
    }

    /**
     * Steps one square in one of eight directions, using switch fall-through for diagonals: -4
     * adds a rank and removes a file, -3 removes both, 3 adds both, 4 removes a rank and adds a
     * file, and ±1 and ±2 change only rank or file. For example, direction 3 from file 5, rank 4
     * gives file 6, rank 5. Any other value keeps the current coordinates.
     */
    Square offsetSquare(int direction, Square current) {
        int rank = current.rank, file = current.file;

        switch (direction) {
            case -4:
                rank++;
            case -2:
                file--;
                break;
            case -3:
                file--;
            case -1:
                rank--;
                break;
            case 3:
                file++;
            case 1:
                rank++;
                break;
            case 4:
                rank--;
            case 2:
                file++;
                break;
        }
        return Square.at(file, rank);
    }

    @Override
    public String toString() {
        return Character.toString(board.pieceSymbols.charAt(typeIndex));
    }

    boolean isOpponentOrEmpty(BoardPiece piece) {
        return piece == null || white != piece.white;
    }

    boolean isOpponent(BoardPiece piece) {
        return piece != null && white != piece.white;
    }

    void setType(int type) {
        typeIndex = type;
    }

    int getType() {
        return typeIndex;
    }

    /**
     * While in check, a move must land on one of the checkPathLength squares of the king's check
     * path; otherwise every square is allowed.
     */
    boolean canReach(Square square) {
        if (board.inCheck) {
            for (int i = 0; i < board.checkPathLength; i++)
                if (square.isSame(board.checkPath[i]))
                    return true;
            return false;
        }
        return true;
    }

    protected String moveNotation(int id) {
        return square.toName() + targets.get(id).square.toName();
    }

    protected void moveTo(int id) {
        BoardPiece capture;
        Square destination;
        BoardPiece[][] boardArray;
        destination = targets.get(id).square;
        boardArray = board.board;
        // recordMove clears the en passant square and counts full moves before the board array
        // changes.
        recordMove(id);
        if ((capture = boardArray[destination.rank][destination.file]) != null) {
            capture.onBoard = false;
            // applyMove resets capturedPiece to NONE beforehand and reports it to the host
            // afterwards; the halfmove clock restarts on a capture.
            board.capturedPiece = board.pieceType(capture);
            board.halfmoveClock = 0;
            // A captured rook gives up its castling role.
            if (capture instanceof Rook)
                ((Rook) capture).revokeCastling();
        }

        // The old square is cleared before the new one is written; a captured piece is simply
        // overwritten in the array.
        boardArray[square.rank][square.file] = null;
        square = destination;
        boardArray[square.rank][square.file] = this;
    }

    protected void recordMove(int id) {
        board.enPassantSquare = null;
        if (!white) {
            // The full move number goes up after each black move, as in FEN.
            board.fullmoveNumber++;
        }
    }

    /**
     * Counts every enabled target, not only captures; countLegalMoves relies on that.
     */
    int countEnabledTargets() {
        int enabledTargets = 0;

        for (int i = 0; i < targetCount; i++) {
            if (targets.get(i).enabled) {
                enabledTargets++;
            }
        }
        return enabledTargets;
    }

    void clearTargetFlags() {
        for (int i = 0; i < targetCount; i++)
            targets.get(i).setEnabled(false);
    }

    /**
     * Matches with Move.sameAs and records the result in board.moveOption as well as returning the
     * index, or -1 when no target matches.
     */
    int findTarget(Move dest) {

        for (int i = 0; i < targetCount; i++) {
            if (dest.sameAs(targets.get(i))) {
                board.moveOption = MoveOption.REGULAR_MOVE;
                return i;
            }
        }
        board.moveOption = MoveOption.NOT_A_MOVE;
        return -1;
    }

    public Square firstTargetSquare() {
        if (targets == null)
            return null;
        // Resetting to -1 lets the first advance in nextTargetSquare land on index 0.
        moveIndex = -1;
        return nextTargetSquare();
    }

    public Square nextTargetSquare() {
        advanceTarget();
        // Disabled targets are skipped; null is returned once moveIndex reaches targetCount.
        while (moveIndex < targetCount) {
            if (targets.get(moveIndex).enabled)
                return targetSquare(moveIndex);
            advanceTarget();
        }
        return null;
    }

    void advanceTarget() {
        moveIndex++;
    }

    Square targetSquare(int index) {
        return targets.get(index).square;
    }
}
