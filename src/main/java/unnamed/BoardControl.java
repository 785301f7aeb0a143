package unnamed;

import com.elnodor.craft.beautifulchess.ChessSet;

/**
 * The board view settings that the game screen changes; ChessSet implements it.
 */
public interface BoardControl {

    /**
     * Board tiles and piece style each have a setter and a getter for the current choice.
     */
    void setBoardType(ChessSet.ChessBoard.TileType tileType);

    ChessSet.ChessBoard.TileType getBoardType();

    void setPieceStyle(ChessSet.PieceStyle pieceStyle);

    ChessSet.PieceStyle getPieceStyle();

    /** Turns the board around. */
    void toggleVantagePoint();
}
