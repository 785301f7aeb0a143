package unnamed;

import com.elnodor.craft.beautifulchess.ChessLogic.Piece;
import com.elnodor.craft.beautifulchess.ChessLogic.Promote;
import com.elnodor.craft.beautifulchess.MoveOption;

/**
 * The game side that the rules core (ChessBoard) and the board view call back;
 * ChessGameController implements it.
 */
public interface BoardHost {

    /** Whether moves are taken now. */
    boolean isViewReady();

    /** Tries a move given by 0-based view rows and columns. */
    MoveOption onDragMove(int fromRow, int fromCol, int toRow, int toCol, Promote promotion);

    /** The board view has finished showing a move. */
    void onBoardSettled(boolean isDrag);

    /** A promotion piece is to be chosen. */
    void onBoardReady();

    boolean isRemoteAllowed();

    /** Whether a move waits for the remote side, so its capture is not reported now. */
    boolean canMoveRemotely(boolean isOpponentMove);

    /** 0-based column of the castling rook. */
    int getMoveStatus(boolean isKingSide, boolean isWhite);

    void onPieceCaptured(Piece piece);

    /** The check squares of the king of the side to move. */
    Square[] getLegalMoves();
}
