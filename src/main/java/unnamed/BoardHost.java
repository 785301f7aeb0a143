package unnamed;

import com.elnodor.craft.beautifulchess.ChessLogic.Piece;
import com.elnodor.craft.beautifulchess.ChessLogic.Promote;
import com.elnodor.craft.beautifulchess.ChessSet;
import com.elnodor.craft.beautifulchess.MoveOption;

/**
 * The game side that the rules core (ChessBoard) and the board view call back;
 * ChessGameController implements it.
 */
public interface BoardHost {

    /** Whether moves are taken now. */
    boolean acceptsMoves();

    /** Plays a move given as text (UCI) and marks its squares in from and to. */
    MoveOption onUciMove(String move, ChessSet.Square from, ChessSet.Square to);

    /** Tries a move made on the board, given by 0-based view rows and columns. */
    MoveOption onBoardMove(int fromRow, int fromCol, int toRow, int toCol, Promote promotion);

    /** The board view has finished showing a move. */
    void onBoardSettled(boolean isUserMove);

    /** A promotion piece is to be chosen. */
    void requestPromotion();

    /** Whether the user confirms each move before it counts. */
    boolean isMoveConfirmationOn();

    /** Whether a move waits for the user's confirmation, so its capture is not reported now. */
    boolean needsConfirmation(boolean isUserMove);

    /** 0-based column of the castling rook. */
    int getCastleRookColumn(boolean isWhite, boolean isKingSide);

    /**
     * Reports a captured piece. For a move that waits on the user's confirmation
     * (needsConfirmation), this report is held back until the move counts.
     */
    void onPieceCaptured(Piece piece);

    /** The check squares of the king of the side to move. */
    Square[] getCheckSquares();

    /** The legal targets of the piece of the side to move on the given square, or null. */
    PieceHandle getSelectionOption(ChessSet.Square square);
}
