/*
 * Shows an interactive chess board: a tile-drawing view at the bottom, a highlight overlay above
 * it and one ImageView per occupied square, placed from an 8 by 8 grid of piece codes. Taps and
 * drags go through a gesture detector and a touch state, which ask the BoardHost whether a move is
 * legal, then snap or animate the piece, update grid and views, and hand control back to the host.
 * tryMove sends outside moves down the same path. Static squares and rectangles in ChessBoard
 * carry coordinates between these steps. Coordinate moves can also be turned into algebraic
 * notation and tested for check.
 */
package com.elnodor.craft.beautifulchess;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.text.TextUtilsCompat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.elnodor.craft.beautifulchess.ChessLogic.Piece;
import com.elnodor.craft.beautifulchess.ChessLogic.Promote;
import com.nostra13.universalimageloader.cache.memory.MemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;

import unnamed.BoardControl;
import unnamed.BoardHost;
import unnamed.GameView;
import unnamed.PieceHandle;

/**
 * Owns the piece grid, the piece views and the highlight flags, and is the BoardControl the host
 * talks to. Child order matters: rebuildViews keeps child 0, the board, re-adds the highlight
 * overlay next, and then adds every piece view, so pieces draw above highlights.
 */
public class ChessSet extends FrameLayout implements BoardControl
{
    /**
     * Selects how touches and outside moves are treated. OTB and ANALYSIS accept touch moves for
     * the side to move. VS_COMPUTER and REMOTE split turns between player1 and player2 and allow
     * premoves. REAL_TIME and UNDEFINED reach the default branch in onDown, which ignores the
     * gesture.
     */
    public enum UIMode
    {
        REAL_TIME, REMOTE, VS_COMPUTER, OTB, ANALYSIS, UNDEFINED
    }


    /**
     * SYMBOL and SYMBOL_LARGE share the same images and differ only in pieceScale. PLAIN and
     * TEXTURE get per-piece scaling and a vertical nudge in offsetPieceY. The enum name is also
     * the start of image cache keys and the stored preference value.
     */
    public enum PieceStyle
    {
        PLAIN, TEXTURE, SYMBOL, SYMBOL_LARGE
    }


    /**
     * Length of each move animation, read once from a new ValueAnimator, so it follows the
     * platform default duration.
     */
    private final long animDuration;
    /**
     * Receives every touch, since dispatchTouchEvent hands all events to it; it owns the single
     * TouchState.
     */
    private final BoardGestureDetector gestureDetector;
    /**
     * Set when pieces moved, were added or the view point changed. The next onLayout then lays out
     * every piece view instead of only the touched one, and recomputes the per-piece flip.
     */
    private boolean boardDirty = false;
    /**
     * Queued premoves in board coordinates, played oldest first by playPremove; the list is saved
     * in the Bundle, which is why QueueMove is Serializable.
     */
    private ArrayList<QueueMove> premoves;
    private boolean premovesAllowed = true;
    private boolean showLegalMoves = true;
    private boolean showChecks = true;
    private boolean autoRotateOTB = true;
    /**
     * Starts true, so onDown ignores touches until setBlockClicks(false) is called.
     */
    private boolean blockClicks = true;
    /**
     * Set when piece images must be chosen again: a new grid, a new style or a promotion. onLayout
     * then reloads the bitmap of each piece view instead of only placing it.
     */
    private boolean needsRedraw = false;
    private UIMode uiMode = UIMode.UNDEFINED;
    /**
     * True when rank 1 is drawn at the bottom and file a on the left; every board-to-screen
     * conversion, in Square.flip and flippedIndex, takes this value.
     */
    private boolean whiteVantagePoint = true;
    /**
     * True while White is to move. isOwnPiece compares piece colour against it, and toggleSide
     * flips it after each settled move.
     */
    private boolean sideToMove = true;

    /**
     * player1 is the side moved by touch in VS_COMPUTER and REMOTE, since onDown treats the other
     * turn as premove time. player2 is the side whose moves come through tryMove.
     * setPlayer1OnWhite keeps the two fields opposite.
     */
    private boolean player1OnWhite = true;
    /**
     * Initialised from player1OnWhite's starting value, so it starts false.
     */
    private boolean player2OnWhite = !player1OnWhite;
    private final HighlightView highlightView;
    private MoveHandler moveHandler;
    /**
     * Held weakly. setWhiteVantagePoint dereferences it without a null check, so setFlippable must
     * run before the board is turned.
     */
    private WeakReference<GameView> flippable;
    private final ChessBoard boardView;
    /**
     * Piece codes per [row][col]: -1 is empty, 0 to 5 are White pawn, knight, bishop, rook, queen
     * and king, and 6 to 11 the same for Black. So code % 6 is the piece type and a code above 5
     * is Black. Row 0 is rank 1 and col 0 is file a, as resetToStartPosition shows. The grid is
     * null until a position is set.
     */
    private int[][] board;
    /**
     * Piece view for each occupied square in board coordinates, null for empty squares.
     * applyMoveModel moves entries together with the grid, so a view and its code stay on the same
     * square.
     */
    private View[][] squareViews;
    private PieceStyle pieceStyle;
    /**
     * Enum name of the current style. onLayout builds cache keys as styleKey plus the piece code,
     * so PLAIN and code 0 give "PLAIN0".
     */
    private String styleKey;
    /**
     * Outputs of setPieceResourceId, read right after the call in onLayout; they are working
     * fields, not per-square state.
     */
    private int pieceResId;
    private int placeHolderResId;
    private final DisplayImageOptions displayOptions;
    /**
     * Whether the piece being laid out is drawn upside down. layoutSquare recomputes it for each
     * square, and onLayout reads it right after that call.
     */
    private boolean flipPieces;


    public ChessSet(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public ChessSet(Context context)
    {
        this(context, null);
    }

    /**
     * The order of the addView calls puts the board at child index 0 and the highlight overlay at
     * index 1, which rebuildViews relies on. The stored pieceStyle string must be a PieceStyle
     * name, or valueOf throws IllegalArgumentException. board stays null here; layout copes with
     * that because squareViews starts all null.
     */
    public ChessSet(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);

        boardView = createBoard(context);
        addView(boardView);

        highlightView = createHighlightView(context);
        addView(highlightView);

        // TouchState is the listener given to the GestureDetector superclass, and
        // BoardGestureDetector also keeps it for its own move handling.
        gestureDetector = new BoardGestureDetector(new TouchState());
        moveHandler = new MoveHandler();
        premoves = new ArrayList<>();

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        String defaultStyle = context.getString(R.string.pieceStyle_defaultPreference);
        pieceStyle = PieceStyle.valueOf(pref.getString("pieceStyle", defaultStyle));
        styleKey = pieceStyle.toString();

        this.displayOptions = ChessApplication.createDisplayOptions(ImageScaleType.IN_SAMPLE_INT);

        animDuration = (new ValueAnimator()).getDuration();

        squareViews = new View[8][8];
    }


    private ChessBoard createBoard(Context context)
    {
        ChessBoard chessBoard = new ChessBoard(context, this);
        chessBoard.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        return chessBoard;
    }


    private HighlightView createHighlightView(Context context)
    {
        HighlightView highlightView = new HighlightView(context);
        highlightView.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        return highlightView;
    }


    /**
     * Returns the piece view's height as a fraction of the square, which onMeasure multiplies by
     * the square size. With a 100 px square, PLAIN and TEXTURE give a 63 px pawn and a 98 px king,
     * and SYMBOL gives 75 px for every piece.
     */
    private float pieceScale(int piece)
    {
        switch (pieceStyle)
        {
            case SYMBOL:
                return 0.75f;

            case SYMBOL_LARGE:
                return 0.9f;

            default:
                // code % 6 folds White and Black onto the same type; Black queen 10 gives 4.
                switch (piece % 6)
                {
                    case 0:
                        return 0.63f; // pawn
                    case 1:
                        return 0.75f; // knight
                    case 2:
                        return 0.85f; // bishop
                    case 3:
                        return 0.7f; // rook
                    case 4:
                        return 0.9f; // queen
                    case 5:
                        return 0.98f; // king
                }
                break;
        }

        return 1f;
    }


    /**
     * Builds a fresh start grid with White on rows 0 and 1 and Black on rows 6 and 7. It does not
     * touch views; setPosition rebuilds them afterwards through rebuildViews.
     */
    public void resetToStartPosition()
    {
        board = new int[][]{
                {3, 1, 2, 4, 5, 2, 1, 3},
                {0, 0, 0, 0, 0, 0, 0, 0},
                {-1, -1, -1, -1, -1, -1, -1, -1},
                {-1, -1, -1, -1, -1, -1, -1, -1},
                {-1, -1, -1, -1, -1, -1, -1, -1},
                {-1, -1, -1, -1, -1, -1, -1, -1},
                {6, 6, 6, 6, 6, 6, 6, 6},
                {9, 7, 8, 10, 11, 8, 7, 9}
        };
    }


    /**
     * Replaces the whole position, resets all highlights, marks the last move and any check, then
     * recreates every piece view. A null position means the start position with White to move. A
     * grid whose outer length or first row length is not 8 returns false before anything changes.
     */
    public boolean setPosition(
            Piece[][] position,
            boolean sideToMove,
            boolean whiteVantagePoint,
            Square from,
            Square to)
    {
        if (position == null)
        {
            // Reset to the initial position
            resetToStartPosition();
            this.sideToMove = true;
        }
        else
        {
            if (position.length != 8 || position[0].length != 8)
            {
                return false;
            }

            board = toIntBoard(position);
            this.sideToMove = sideToMove;
        }

        this.whiteVantagePoint = whiteVantagePoint;
        // Clearing all flags first is what lets toggleCheckSquares and the landing marks below
        // start from a blank set.
        highlightView.clearAll();

        if (from != null && to != null)
        {
            // to may name the rook's square for a castle. After the move that square is empty, so
            // the mark moves to the king's destination: a move from col 4 to col 7 becomes col 6.
            // The caller's Square object is changed.
            if (board[to.row][to.col] == -1)
            {
                // The move concerns castling
                to.col = (from.col < to.col) ? 6 : 2;
            }

            highlightView.setLanding(from.row, from.col);
            highlightView.setLanding(to.row, to.col);
        }

        // Check marks need the host's check squares, so they are drawn only once a host is set.
        if (moveHandler.getHost() != null)
        {
            toggleCheckSquares(moveHandler.getHost());
        }

        rebuildViews();

        return true;
    }


    /**
     * Maps each Piece constant to its int code. Every row must have 8 entries, and a null entry
     * throws NullPointerException from the enum switch.
     */
    private int[][] toIntBoard(Piece[][] position)
    {
        int[][] intBoard = new int[8][8];

        for (int row = 0; row < 8; row++)
        {
            for (int col = 0; col < 8; col++)
            {
                switch (position[row][col])
                {
                    case NONE:
                        intBoard[row][col] = -1;

                        break;

                    case W_PAWN:
                        intBoard[row][col] = 0;

                        break;

                    case W_KNIGHT:
                        intBoard[row][col] = 1;

                        break;

                    case W_BISHOP:
                        intBoard[row][col] = 2;

                        break;

                    case W_ROOK:
                        intBoard[row][col] = 3;

                        break;

                    case W_QUEEN:
                        intBoard[row][col] = 4;

                        break;

                    case W_KING:
                        intBoard[row][col] = 5;

                        break;

                    case B_PAWN:
                        intBoard[row][col] = 6;

                        break;

                    case B_KNIGHT:
                        intBoard[row][col] = 7;

                        break;

                    case B_BISHOP:
                        intBoard[row][col] = 8;

                        break;

                    case B_ROOK:
                        intBoard[row][col] = 9;

                        break;

                    case B_QUEEN:
                        intBoard[row][col] = 10;

                        break;

                    case B_KING:
                        intBoard[row][col] = 11;

                        break;
                }
            }
        }

        return intBoard;
    }


    /**
     * Returns a new 8 by 8 copy of source, or of the live grid when source is null. toSanMoves
     * changes the grid it is given, so a copy keeps the shown position intact.
     */
    public int[][] copyBoard(int[][] source)
    {
        if (source == null)
        {
            source = board;
        }

        int[][] destination = new int[8][8];

        for (int row = 0; row < 8; row++)
        {
            for (int col = 0; col < 8; col++)
            {
                destination[row][col] = source[row][col];
            }
        }

        return destination;
    }


    // Converts space separated long algebraic moves to SAN, playing them on the given board.
    public String toSanMoves(String moves, int[][] board, boolean isWhite, int moveNumber)
    {
        // A capacity of twice the input length leaves room for move numbers and markers. The given
        // grid is played on in place and afterwards holds the position after the last move. From
        // the start position, "e7e5 g1f3" with isWhite false and moveNumber 1 gives "1...e5 2. Nf3
        // ".
        StringBuilder sb = new StringBuilder(moves.length() * 2);
        String[] moveList = moves.split(" ");
        Vector<Integer> possibleCollisions = new Vector<>(1);

        for (int m = 0; m < moveList.length; m++)
        {
            // A move number goes before each White move, and before the first move only when Black
            // starts the list.
            if (isWhite)
            {
                sb.append(moveNumber++).append(". ");
            }
            else if (m == 0)
            {
                // Black moves first in this list
                sb.append(moveNumber++).append("...");
            }

            String move = moveList[m];
            // Each coordinate character keeps its low four bits minus one, which works for letters
            // and digits alike: 'e' (0x65) gives 4 and '2' (0x32) gives 1, so "e2e4" reads as fr
            // 1, fc 4, tr 3, tc 4.
            int fc = (move.charAt(0) & 0xF) - 1,
                    fr = (move.charAt(1) & 0xF) - 1, tc = (move.charAt(2) & 0xF) - 1, tr = (move.charAt(3) & 0xF) - 1,
                    piece = board[fr][fc];
            boolean destinationWritten = false, boardUpdated = false;

            switch (piece)
            {
                case 0: // White pawn
                case 6: // Black pawn
                    // A pawn that changes file is capturing, so its file letter comes first:
                    // "e4d5" onto an occupied square writes "e" here and "xd5" in the common tail.
                    // An empty destination means en passant. The 'x' is written here and the
                    // captured pawn beside the start square is removed, so the tail writes no
                    // second 'x'.
                    if (fc != tc)
                    {
                        sb.append(move.charAt(0));

                        if (board[tr][tc] == -1)
                        {
                            // Print the 'x' and remove the pawn captured en passant
                            sb.append('x');
                            board[fr][tc] = -1;
                        }
                    }

                    // Moves longer than four characters carry a promotion letter. The destination
                    // is written here, and the two flags stop the common tail from writing it
                    // again or moving the pawn over the new piece. "e7d8q" onto a piece gives
                    // "exd8=Q".
                    if (move.length() > 4)
                    {
                        if (board[tr][tc] != -1)
                        {
                            sb.append('x');
                        }

                        sb.append(move.substring(2, 4));

                        // Promotion piece from the last char, upper-cased
                        char promotionChar = move.charAt(move.length() - 1);
                        // Clearing bit 5 upper-cases an ASCII letter, so 'q' (0x71) becomes 'Q'
                        // (0x51); an upper-case letter stays as it is.
                        sb.append('=').append((char) (promotionChar & ~(1 << 5)));

                        switch (promotionChar)
                        {
                            case 'B':
                            case 'b':
                                board[tr][tc] = isWhite ? 2 : 8;
                                break;

                            case 'N':
                            case 'n':
                                board[tr][tc] = isWhite ? 1 : 7;
                                break;

                            case 'Q':
                            case 'q':
                                board[tr][tc] = isWhite ? 4 : 10;
                                break;

                            case 'R':
                            case 'r':
                                board[tr][tc] = isWhite ? 3 : 9;
                                break;

                            default:
                                break;
                        }

                        // The pawn leaves its start square; the promoted piece was already written
                        // on the destination.
                        board[fr][fc] = -1;
                        boardUpdated = true;
                        destinationWritten = true;
                    }

                    break;

                case 1: // White Knight
                case 7: // Black Knight
                case 2: // White Bishop
                case 8: // Black Bishop
                case 3: // White Rook
                case 9: // Black Rook
                case 4: // White Queen
                case 10: // Black Queen
                    // Writes the piece letter; the outer case labels already limit board[fr][fc]
                    // to these eight codes.
                    switch (board[fr][fc])
                    {
                        case 1:
                        case 7:
                            sb.append("N");
                            break;

                        case 2:
                        case 8:
                            sb.append("B");
                            break;

                        case 3:
                        case 9:
                            sb.append("R");
                            break;

                        case 4:
                        case 10:
                            sb.append("Q");
                            break;
                    }

                /* Algorithm for disambiguating the piece. It comes down to 3 checks:
                    1. No other similar piece can move to the same destination.
                    2. Another can but it's a different file (column).
                    3. Another can but it's a different rank (row). */
                    possibleCollisions.clear();

                    // Collects each other piece with the same code that could also reach the
                    // destination, stored in possibleCollisions as row and col pairs.
                    for (int screenedRow = 0; screenedRow < 8; screenedRow++)
                    {
                        for (int screenedCol = 0; screenedCol < 8; screenedCol++)
                        {
                            if (board[screenedRow][screenedCol] == piece && (screenedRow != fr || screenedCol != fc))
                            {
                                boolean lineFits = false;

                                // Confirm by moving piece pos to match destination pos
                                switch (piece)
                                {
                                    case 1:
                                    case 7: // Knight
                                        // A knight reaches the target when the squared offsets are
                                        // 1 and 4 in either order, that is one file and two ranks
                                        // or the reverse. continue skips the sliding path test,
                                        // which knights do not need.
                                        if ((tc - screenedCol) * (tc - screenedCol) == 1)
                                        {
                                            if ((tr - screenedRow) * (tr - screenedRow) == 4)
                                            {
                                                possibleCollisions.add(screenedRow);
                                                possibleCollisions.add(screenedCol);
                                            }
                                        }
                                        else if ((tc - screenedCol) * (tc - screenedCol) == 4
                                                && (tr - screenedRow) * (tr - screenedRow) == 1)
                                        {
                                            possibleCollisions.add(screenedRow);
                                            possibleCollisions.add(screenedCol);
                                        }

                                        continue;

                                    case 2:
                                    case 8: // Bishop
                                        // Equal squared file and rank distances mean a diagonal; a
                                        // bishop off that diagonal is skipped.
                                        if ((tc - screenedCol) * (tc - screenedCol) == (tr - screenedRow) * (tr - screenedRow))
                                        {
                                            lineFits = true;
                                        }
                                        else
                                        {
                                            continue;
                                        }

                                        break;

                                    case 3:
                                    case 9: // Rook
                                        if (tc == screenedCol || tr == screenedRow)
                                        {
                                            lineFits = true;
                                        }
                                        else
                                        {
                                            continue;
                                        }

                                        break;

                                    case 4:
                                    case 10: // Queen
                                        break;
                                }

                                // For a queen lineFits stays false, so these terms let any
                                // straight or diagonal line through; the path walk below then
                                // decides whether that line is clear.
                                if (lineFits
                                        || tc == screenedCol
                                        || tr == screenedRow
                                        || ((tc - screenedCol) * (tc - screenedCol)) == ((tr - screenedRow) * (tr - screenedRow)))
                                {
                                    // Unit steps toward the target are -1, 0 or +1 on each axis.
                                    // Starting one square out, the walk advances over empty
                                    // squares until it lands on the target, which makes the piece
                                    // a rival, or meets any piece, which blocks it. A rook on col
                                    // 0 with a target on col 3 of the same row steps through cols
                                    // 1 and 2.
                                    int pathX = screenedCol < tc ? 1 : (screenedCol == tc ? 0 : -1);
                                    int pathY = screenedRow < tr ? 1 : (screenedRow == tr ? 0 : -1);
                                    int pincerX = screenedCol + pathX;
                                    int pincerY = screenedRow + pathY;
                                    boolean foundPath = false;

                                    while (!foundPath)
                                    {
                                        foundPath = pincerY == tr && pincerX == tc;

                                        if (!foundPath)
                                        {
                                            if (board[pincerY][pincerX] == -1)
                                            {
                                                // Extend path.
                                                pincerX += pathX;
                                                pincerY += pathY;
                                            }
                                            else
                                            {
                                                // Path failed.
                                                break;
                                            }
                                        }
                                    }

                                    if (foundPath)
                                    {
                                        possibleCollisions.add(screenedRow);
                                        possibleCollisions.add(screenedCol);
                                    }
                                }
                            }
                        }
                    }

                    // Each stored pair is read as row then col, so the extra ++i moves i by two on
                    // each pass.
                    boolean onSameRank = false, onSameFile = false;

                    // Use the above collected collisions while looking at allowed combinations to decide accuracy
                    for (int i = 0; i < possibleCollisions.size(); i++)
                    {
                        onSameRank |= (fr == possibleCollisions.get(i));
                        onSameFile |= (fc == possibleCollisions.get(++i));
                    }

                    // The file letter is added when a rival shares the rank, or when rivals exist
                    // and none shares the file. The rank digit is added when a rival shares the
                    // file. Rooks on a1 and h1 that can both reach d1 share the rank, so the
                    // result is "Rad1".
                    if (onSameRank || (!onSameFile && possibleCollisions.size() > 0))
                    {
                        sb.append(move.charAt(0));
                    }

                    if (onSameFile)
                    {
                        sb.append(move.charAt(1));
                    }

                    break;

                case 5: // White King
                case 11: // Black King
                    // A king moving onto its own rook's square is read as castling. The king lands
                    // on col 6 or col 2 and the rook on col 5 or col 3 of the same row, all
                    // written here, so the common tail does nothing more.
                    if (board[tr][tc] == (isWhite ? 3 : 9))
                    {
                        // King moves onto its own rook: castle move
                        sb.append((fc < tc) ? "O-O" : "O-O-O");
                        board[fr][fc] = -1;
                        board[tr][tc] = -1;
                        board[tr][(fc < tc) ? 6 : 2] = isWhite ? 5 : 11;
                        board[tr][(fc < tc) ? 5 : 3] = isWhite ? 3 : 9;
                        destinationWritten = true;
                        boardUpdated = true;
                    }
                    else if (fc == 4 && fr == (isWhite ? 0 : 7))
                    {
                        if (tc == 6)
                        {
                            // Two square king move from the home square: castle move
                            sb.append("O-O");
                            board[tr][7] = -1;
                            board[tr][5] = isWhite ? 3 : 9;
                            destinationWritten = true;
                        }
                        else if (tc == 2)
                        {
                            sb.append("O-O-O");
                            board[tr][0] = -1;
                            board[tr][3] = isWhite ? 3 : 9;
                            destinationWritten = true;
                        }
                        else
                        {
                            sb.append("K");
                        }
                    }
                    else
                    {
                        sb.append("K");
                    }

                    break;
            }

            // Common tail for moves whose destination is not written yet; an occupied destination
            // means a capture.
            if (!destinationWritten)
            {
                if (board[tr][tc] != -1)
                {
                    sb.append('x');
                }

                sb.append(move.substring(2, 4));
            }

            // Moves the piece on the grid unless a branch above already did. This step must follow
            // the capture test, which reads the destination before it is overwritten.
            if (!boardUpdated)
            {
                board[tr][tc] = board[fr][fc];
                board[fr][fc] = -1;
            }

            // After the side is switched, the check test asks whether the side now to move stands
            // in check, and only then is '+' written.
            isWhite = !isWhite;

            if (isKingInCheck(isWhite, board))
            {
                sb.append('+');
            }

            sb.append(' ');
        }

        return sb.toString();
    }


    /**
     * Converts one coordinate move to SAN against the live grid without changing it. It uses the
     * same pawn, disambiguation and castling rules as toSanMoves, but writes no '+' and removes no
     * en passant pawn. The castling side comes from sideToMove, so the move must belong to the
     * side to move.
     */
    public String toSan(String move)
    {
        StringBuilder sb = new StringBuilder(6);
        int fc = (move.charAt(0) & 0xF) - 1,
                fr = (move.charAt(1) & 0xF) - 1, tc = (move.charAt(2) & 0xF) - 1, tr = (move.charAt(3) & 0xF) - 1,
                piece = board[fr][fc];
        Vector<Integer> possibleCollisions = new Vector<>(1);
        boolean lineFits = false, destinationWritten = false;

        switch (piece)
        {
            case 0: // White pawn
            case 6: // Black pawn
                // A file change marks a capture. An empty destination here is en passant, so the
                // 'x' is written now, and the tail, seeing the empty square, writes only the
                // destination.
                if (fc != tc)
                {
                    sb.append(move.charAt(0));

                    if (board[tr][tc] == -1)
                    {
                        sb.append('x');
                    }
                }

                if (move.length() > 4)
                {
                    if (board[tr][tc] != -1)
                    {
                        sb.append('x');
                    }

                    sb.append(move.substring(2, 4));
                    sb.append('=').append((char) (move.charAt(move.length() - 1) & ~(1 << 5)));
                    destinationWritten = true;
                }
                break;

            case 1: // White Knight
            case 7: // Black Knight
            case 2: // White Bishop
            case 8: // Black Bishop
            case 3: // White Rook
            case 9: // Black Rook
            case 4: // White Queen
            case 10: // Black Queen
                switch (board[fr][fc])
                {
                    case 1:
                    case 7:
                        sb.append("N");
                        break;

                    case 2:
                    case 8:
                        sb.append("B");
                        break;

                    case 3:
                    case 9:
                        sb.append("R");
                        break;

                    case 4:
                    case 10:
                        sb.append("Q");
                        break;
                }

				/* Algorithm for disambiguating the piece. It comes down to 3 checks:
				    1. No other similar piece can move to the same destination.
				    2. Another can but it's a different file (column).
				    3. Another can but it's a different rank (row). */

                for (int row = 0; row < 8; row++)
                {
                    for (int col = 0; col < 8; col++)
                    {
                        // Same rival scan as in toSanMoves; lineFits is reset for each rival
                        // because it is declared once for the whole method.
                        if (board[row][col] == piece && (row != fr || col != fc))
                        {
                            lineFits = false;

                            // Confirm by moving piece position to match destination position
                            switch (piece)
                            {
                                case 1:
                                case 7: // Knight
                                    if ((tc - col) * (tc - col) == 1)
                                    {
                                        if ((tr - row) * (tr - row) == 4)
                                        {
                                            possibleCollisions.add(row);
                                            possibleCollisions.add(col);
                                        }
                                    }
                                    else if ((tc - col) * (tc - col) == 4 && (tr - row) * (tr - row) == 1)
                                    {
                                        possibleCollisions.add(row);
                                        possibleCollisions.add(col);
                                    }

                                    continue;

                                case 2:
                                case 8: // Bishop
                                    if ((tc - col) * (tc - col) == (tr - row) * (tr - row))
                                    {
                                        lineFits = true;
                                    }
                                    else
                                    {
                                        continue;
                                    }
                                    break;

                                case 3:
                                case 9: // Rook
                                    if (tc == col || tr == row)
                                    {
                                        lineFits = true;
                                    }
                                    else
                                    {
                                        continue;
                                    }
                                    break;

                                case 4:
                                case 10: // Queen
                                    break;
                            }

                            if (lineFits || tc == col || tr == row
                                    || ((tc - col) * (tc - col)) == ((tr - row) * (tr - row)))
                            {
                                int pathX = (col < tc) ? 1 : ((col == tc) ? 0 : -1);
                                int pathY = (row < tr) ? 1 : ((row == tr) ? 0 : -1);
                                int pincerX = col + pathX;
                                int pincerY = row + pathY;
                                boolean foundPath = false;

                                while (!foundPath)
                                {
                                    foundPath = pincerY == tr && pincerX == tc;

                                    if (!foundPath)
                                    {
                                        if (board[pincerY][pincerX] == -1)
                                        {
                                            // Extend path
                                            pincerX += pathX;
                                            pincerY += pathY;
                                        }
                                        else
                                        {
                                            // Path failed
                                            break;
                                        }
                                    }
                                }

                                if (foundPath)
                                {
                                    possibleCollisions.add(row);
                                    possibleCollisions.add(col);
                                }
                            }
                        }
                    }
                }

                boolean onSameRank = false, onSameFile = false;

                // Use the above collected collisions while looking at allowed combinations to decide accuracy
                for (int i = 0; i < possibleCollisions.size(); i++)
                {
                    onSameRank |= (fr == possibleCollisions.get(i));
                    onSameFile |= (fc == possibleCollisions.get(++i));
                }

                // Same rule as in toSanMoves: a file letter for a rival on the rank or for rivals
                // not on the file, and a rank digit for a rival on the file.
                if (onSameRank || (!onSameFile && possibleCollisions.size() > 0))
                {
                    sb.append(move.charAt(0));
                }

                if (onSameFile)
                {
                    sb.append(move.charAt(1));
                }
                break;

            case 5: // White King
            case 11: // Black King
                // Castle tests as in toSanMoves, with sideToMove choosing the rook code and the
                // home row.
                if (board[tr][tc] == (sideToMove ? 3 : 9))
                {
                    // King moves onto its own rook: castle move
                    sb.append((fc < tc) ? "O-O" : "O-O-O");
                    destinationWritten = true;
                }
                else if (fc == 4 && fr == (sideToMove ? 0 : 7))
                {
                    if (tc == 6)
                    {
                        // Two square king move from the home square: castle move
                        sb.append("O-O");
                        destinationWritten = true;
                    }
                    else if (tc == 2)
                    {
                        sb.append("O-O-O");
                        destinationWritten = true;
                    }
                    else
                    {
                        sb.append("K");
                    }
                }
                else
                {
                    sb.append("K");
                }
                break;
        }

        // destinationWritten marks that castling or promotion text is already complete, so no
        // destination square is added.
        if (!destinationWritten)
        {
            if (board[tr][tc] != -1)
            {
                sb.append('x');
            }

            sb.append(move.substring(2, 4));
        }

        return sb.toString();
    }


    // Checks whether the given square is attacked by a piece of the other side
    boolean isSquareAttacked(boolean whiteKingSafety, int kingFile, int kingRank, int[][] board)
    {
        // Check pawns
        boolean isAttacked = false;

        // Takes the square as file then rank, the reverse of the grid's [row][col] order. Enemy
        // pawns are tested first, from the one diagonal square on each side that they strike from.
        // Black pawns attack toward row 0, so a White king on rank index r is hit from row r + 1,
        // and a Black king is hit by White pawns from row r - 1.
        if (whiteKingSafety)
        {
            if (kingRank < 7 && ((kingFile > 0 && board[kingRank + 1][kingFile - 1] == 6)
                    || (kingFile < 7 && board[kingRank + 1][kingFile + 1] == 6)))
            {
                isAttacked = true;
            }
        }
        else if (kingRank > 0 && ((kingFile > 0 && board[kingRank - 1][kingFile - 1] == 0)
                || (kingFile < 7 && board[kingRank - 1][kingFile + 1] == 0)))
        {
            isAttacked = true;
        }

        // The scan looks only at enemy knights, bishops, rooks and queens. Pawns were handled
        // above, and codes 0, 5, 6, 11 and -1 fall to the default case.
        if (!isAttacked)
        {
            // Check every enemy piece for a clear path to the square
            checkForAttackers:
            for (int r = 0; r < 8; r++)
            {
                for (int c = 0; c < 8; c++)
                {
                    // The first switch filters by colour. With whiteKingSafety true it skips White
                    // pieces 1 to 4 and keeps Black 7 to 10; with false it does the reverse.
                    switch (board[r][c])
                    {
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                            if (whiteKingSafety)
                            {
                                continue;
                            }
                            break;

                        case 7:
                        case 8:
                        case 9:
                        case 10:
                            if (!whiteKingSafety)
                            {
                                continue;
                            }
                            break;

                        default:
                            continue;
                    }

                    boolean lineFits = false;

                    switch (board[r][c])
                    {
                        case 1: // Knights have a special case
                        case 7:
                            // Knight reach is squared offsets 1 and 4 in either order. The
                            // labelled break ends both loops as soon as one attacker is found.
                            if ((c - kingFile) * (c - kingFile) == 1)
                            {
                                if ((r - kingRank) * (r - kingRank) == 4)
                                {
                                    isAttacked = true;
                                    break checkForAttackers;
                                }

                                continue;
                            }
                            else if ((c - kingFile) * (c - kingFile) == 4)
                            {
                                if ((r - kingRank) * (r - kingRank) == 1)
                                {
                                    isAttacked = true;
                                    break checkForAttackers;
                                }

                                continue;
                            }

                            continue;

                        case 2: // Bishop
                        case 8:
                            if ((c - kingFile) * (c - kingFile) == (r - kingRank) * (r - kingRank))
                            {
                                lineFits = true;
                            }
                            else
                            {
                                continue;
                            }
                            break;

                        case 9: // Rook
                        case 3:
                            // A rook needs the same file or the same rank; otherwise it is
                            // skipped.
                            if (c == kingFile || r == kingRank)
                            {
                                lineFits = true;
                            }
                            else
                            {
                                continue;
                            }
                            break;

                        case 10: // Queen
                        case 4:
                            break;
                    }

                    // lineFits only says the bishop or rook geometry fits. The queen
                    // relies on the straight and diagonal terms that follow.
                    if (lineFits || c == kingFile
                            || r == kingRank
                            || ((c - kingFile) * (c - kingFile)) == ((r - kingRank) * (r - kingRank)))
                    {
                        // Find a valid path
                        // Use negative one for up or left, +1 for right or down, zero to keep same
                        // Start one square out
                        // Extend path by adding 1 to axis until either match or piece encountered
                        int pathX = (c < kingFile) ? 1 : ((c == kingFile) ? 0 : -1);
                        int pathY = (r < kingRank) ? 1 : ((r == kingRank) ? 0 : -1);
                        int pincerX = c + pathX;
                        int pincerY = r + pathY;
                        boolean foundPath = false;

                        // The walk ends on the target square, which means attacked, or on any
                        // piece in between, which means blocked. A rook at row 0, col 0 and a king
                        // at row 0, col 4 need cols 1 to 3 empty.
                        while (!foundPath)
                        {
                            foundPath = pincerY == kingRank && pincerX == kingFile;

                            if (!foundPath)
                            {
                                if (board[pincerY][pincerX] == -1)
                                {
                                    // Extend path
                                    pincerX += pathX;
                                    pincerY += pathY;
                                }
                                else
                                {
                                    // Path failed
                                    break;
                                }
                            }
                        }

                        if (foundPath)
                        {
                            isAttacked = true;
                            break checkForAttackers;
                        }
                    }
                }
            }
        }

        return isAttacked;
    }


    // Check if a king is in check after a particular move is completed
    public boolean isKingInCheck(boolean isWhiteChecked, int[][] board)
    {
        // Finds the first square holding the king of the asked colour and tests it with
        // isSquareAttacked. kingRank 8 marks the king as not found, so a grid without that king
        // gives false.
        boolean isInCheck = false;
        int king = isWhiteChecked ? 5 : 11;
        int kingRank = 8;
        int kingFile = -99;

        findKing:
        for (int r = 0; r < 8; r++)
        {
            for (int c = 0; c < 8; c++)
            {
                if (board[r][c] == king)
                {
                    kingRank = r;
                    kingFile = c;
                    break findKing;
                }
            }
        }

        if (kingRank != 8)
        {
            isInCheck = isSquareAttacked(isWhiteChecked, kingFile, kingRank, board);
        }

        return isInCheck;
    }


    /**
     * Drops every child after the board, re-adds the highlight overlay and then adds a fresh
     * ImageView for each occupied square, so piece views sit above highlights. The views get no
     * image here; boardDirty and needsRedraw make the next onLayout place them and load their
     * bitmaps.
     */
    private void rebuildViews()
    {
        // Removes getChildCount() - 1 children starting at index 1, which is everything but the
        // board, including the old overlay and the old piece views.
        removeViews(1, getChildCount() - 1);
        addView(highlightView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        Context context = getContext();

        for (int row = 0; row < 8; row++)
        {
            for (int col = 0; col < 8; col++)
            {
                // Empty squares get null, so the measure and layout loops skip them.
                if (board[row][col] == -1)
                {
                    removeView(squareViews[row][col]);
                    squareViews[row][col] = null;
                }
                else
                {
                    squareViews[row][col] = new ImageView(context);
                    addView(squareViews[row][col], createSquareParams());
                }
            }
        }

        boardDirty = true;
        needsRedraw = true;

        requestLayout();
        invalidate();
        boardView.invalidate();
    }


    /**
     * Piece views start with zero margins. The margins later hold a drag offset, which
     * layoutSquare adds to the square position.
     */
    private FrameLayout.LayoutParams createSquareParams()
    {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(0, 0);
        params.rightMargin = 0;
        params.leftMargin = 0;

        return params;
    }


    /**
     * Stores a pixel offset from the piece's square in the view's margins, which layoutSquare adds
     * when it places the piece; (0, 0) puts it back on its square. A null view, such as a touch on
     * an empty square, is ignored.
     */
    private void positionView(View view, int x, int y)
    {
        if (view == null)
        {
            return;
        }

        // These margins act as the drag offset, not as real layout margins, because layoutSquare
        // sets the bounds itself and only adds them.
        MarginLayoutParams params = (MarginLayoutParams) view.getLayoutParams();
        params.leftMargin = x;
        params.topMargin = y;

        if (view.getParent() == this)
        {
            updateViewLayout(view, params);
        }
    }


    // Sets pieceResId and placeHolderResId for the piece; small boards use the placeholder for both.
    private void setPieceResourceId(int piece, boolean smallPieces)
    {
        // Boards with squares of 30 dp or less use the small placeholder for both ids, so onLayout
        // shows it and skips the loader.
        if (smallPieces)
        {
            // Small boards show the placeholder image
            setPlaceHolderResourceId(piece);
            pieceResId = placeHolderResId;

            return;
        }

        // Picks the full-size image for the current style; codes outside 0 to 11 leave pieceResId
        // as it was.
        switch (pieceStyle)
        {
            case SYMBOL:
            case SYMBOL_LARGE:
                switch (piece)
                {
                    case 0:
                        pieceResId = R.drawable.white_pawn_symbol;
                        break;

                    case 1:
                        pieceResId = R.drawable.white_knight_symbol;
                        break;

                    case 2:
                        pieceResId = R.drawable.white_bishop_symbol;
                        break;

                    case 3:
                        pieceResId = R.drawable.white_rook_symbol;
                        break;

                    case 4:
                        pieceResId = R.drawable.white_queen_symbol;
                        break;

                    case 5:
                        pieceResId = R.drawable.white_king_symbol;
                        break;

                    case 6:
                        pieceResId = R.drawable.black_pawn_symbol;
                        break;

                    case 7:
                        pieceResId = R.drawable.black_knight_symbol;
                        break;

                    case 8:
                        pieceResId = R.drawable.black_bishop_symbol;
                        break;

                    case 9:
                        pieceResId = R.drawable.black_rook_symbol;
                        break;

                    case 10:
                        pieceResId = R.drawable.black_queen_symbol;
                        break;

                    case 11:
                        pieceResId = R.drawable.black_king_symbol;
                        break;
                }
                break;

            case TEXTURE:
                switch (piece)
                {
                    case 0:
                        pieceResId = R.drawable.white_pawn_textured;
                        break;

                    case 1:
                        pieceResId = R.drawable.white_knight_textured;
                        break;

                    case 2:
                        pieceResId = R.drawable.white_bishop_textured;
                        break;

                    case 3:
                        pieceResId = R.drawable.white_rook_textured;
                        break;

                    case 4:
                        pieceResId = R.drawable.white_queen_textured;
                        break;

                    case 5:
                        pieceResId = R.drawable.white_king_textured;
                        break;

                    case 6:
                        pieceResId = R.drawable.black_pawn_textured;
                        break;

                    case 7:
                        pieceResId = R.drawable.black_knight_textured;
                        break;

                    case 8:
                        pieceResId = R.drawable.black_bishop_textured;
                        break;

                    case 9:
                        pieceResId = R.drawable.black_rook_textured;
                        break;

                    case 10:
                        pieceResId = R.drawable.black_queen_textured;
                        break;

                    case 11:
                        pieceResId = R.drawable.black_king_textured;
                        break;
                }
                break;

            default:
                switch (piece)
                {
                    case 0:
                        pieceResId = R.drawable.white_pawn_plain;
                        break;

                    case 1:
                        pieceResId = R.drawable.white_knight_plain;
                        break;

                    case 2:
                        pieceResId = R.drawable.white_bishop_plain;
                        break;

                    case 3:
                        pieceResId = R.drawable.white_rook_plain;
                        break;

                    case 4:
                        pieceResId = R.drawable.white_queen_plain;
                        break;

                    case 5:
                        pieceResId = R.drawable.white_king_plain;
                        break;

                    case 6:
                        pieceResId = R.drawable.black_pawn_plain;
                        break;

                    case 7:
                        pieceResId = R.drawable.black_knight_plain;
                        break;

                    case 8:
                        pieceResId = R.drawable.black_bishop_plain;
                        break;

                    case 9:
                        pieceResId = R.drawable.black_rook_plain;
                        break;

                    case 10:
                        pieceResId = R.drawable.black_queen_plain;
                        break;

                    case 11:
                        pieceResId = R.drawable.black_king_plain;
                        break;
                }
                break;
        }

        // The matching small image is looked up too, because onLayout shows it while the full
        // image loads.
        setPlaceHolderResourceId(piece);
    }


    /**
     * Sets placeHolderResId to the small image for the piece in the current style; codes outside 0
     * to 11 leave it unchanged.
     */
    private void setPlaceHolderResourceId(int piece)
    {
        switch (pieceStyle)
        {
            case SYMBOL:
            case SYMBOL_LARGE:
                switch (piece)
                {
                    case 0:
                        placeHolderResId = R.drawable.white_pawn_symbol_30dp;
                        break;

                    case 1:
                        placeHolderResId = R.drawable.white_knight_symbol_30dp;
                        break;

                    case 2:
                        placeHolderResId = R.drawable.white_bishop_symbol_30dp;
                        break;

                    case 3:
                        placeHolderResId = R.drawable.white_rook_symbol_30dp;
                        break;

                    case 4:
                        placeHolderResId = R.drawable.white_queen_symbol_30dp;
                        break;

                    case 5:
                        placeHolderResId = R.drawable.white_king_symbol_30dp;
                        break;

                    case 6:
                        placeHolderResId = R.drawable.black_pawn_symbol_30dp;
                        break;

                    case 7:
                        placeHolderResId = R.drawable.black_knight_symbol_30dp;
                        break;

                    case 8:
                        placeHolderResId = R.drawable.black_bishop_symbol_30dp;
                        break;

                    case 9:
                        placeHolderResId = R.drawable.black_rook_symbol_30dp;
                        break;

                    case 10:
                        placeHolderResId = R.drawable.black_queen_symbol_30dp;
                        break;

                    case 11:
                        placeHolderResId = R.drawable.black_king_symbol_30dp;
                        break;
                }
                break;

            case TEXTURE:
                switch (piece)
                {
                    case 0:
                        placeHolderResId = R.drawable.white_pawn_textured_30dp;
                        break;

                    case 1:
                        placeHolderResId = R.drawable.white_knight_textured_30dp;
                        break;

                    case 2:
                        placeHolderResId = R.drawable.white_bishop_textured_30dp;
                        break;

                    case 3:
                        placeHolderResId = R.drawable.white_rook_textured_30dp;
                        break;

                    case 4:
                        placeHolderResId = R.drawable.white_queen_textured_30dp;
                        break;

                    case 5:
                        placeHolderResId = R.drawable.white_king_textured_30dp;
                        break;

                    case 6:
                        placeHolderResId = R.drawable.black_pawn_textured_30dp;
                        break;

                    case 7:
                        placeHolderResId = R.drawable.black_knight_textured_30dp;
                        break;

                    case 8:
                        placeHolderResId = R.drawable.black_bishop_textured_30dp;
                        break;

                    case 9:
                        placeHolderResId = R.drawable.black_rook_textured_30dp;
                        break;

                    case 10:
                        placeHolderResId = R.drawable.black_queen_textured_30dp;
                        break;

                    case 11:
                        placeHolderResId = R.drawable.black_king_textured_30dp;
                        break;
                }
                break;

            default:
                switch (piece)
                {
                    case 0:
                        placeHolderResId = R.drawable.white_pawn_plain_30dp;
                        break;

                    case 1:
                        placeHolderResId = R.drawable.white_knight_plain_30dp;
                        break;

                    case 2:
                        placeHolderResId = R.drawable.white_bishop_plain_30dp;
                        break;

                    case 3:
                        placeHolderResId = R.drawable.white_rook_plain_30dp;
                        break;

                    case 4:
                        placeHolderResId = R.drawable.white_queen_plain_30dp;
                        break;

                    case 5:
                        placeHolderResId = R.drawable.white_king_plain_30dp;
                        break;

                    case 6:
                        placeHolderResId = R.drawable.black_pawn_plain_30dp;
                        break;

                    case 7:
                        placeHolderResId = R.drawable.black_knight_plain_30dp;
                        break;

                    case 8:
                        placeHolderResId = R.drawable.black_bishop_plain_30dp;
                        break;

                    case 9:
                        placeHolderResId = R.drawable.black_rook_plain_30dp;
                        break;

                    case 10:
                        placeHolderResId = R.drawable.black_queen_plain_30dp;
                        break;

                    case 11:
                        placeHolderResId = R.drawable.black_king_plain_30dp;
                        break;
                }
                break;
        }
    }


    /**
     * Public lookup of the full-size image for any style and piece code, without touching the
     * working fields; returns -1 for codes outside 0 to 11.
     */
    public int getPieceResourceId(PieceStyle style, int pieceCode)
    {
        int id;

        switch (style)
        {
            case SYMBOL:
            case SYMBOL_LARGE:
                id = -1;

                switch (pieceCode)
                {
                    case 0:
                        id = R.drawable.white_pawn_symbol;
                        break;

                    case 1:
                        id = R.drawable.white_knight_symbol;
                        break;

                    case 2:
                        id = R.drawable.white_bishop_symbol;
                        break;

                    case 3:
                        id = R.drawable.white_rook_symbol;
                        break;

                    case 4:
                        id = R.drawable.white_queen_symbol;
                        break;

                    case 5:
                        id = R.drawable.white_king_symbol;
                        break;

                    case 6:
                        id = R.drawable.black_pawn_symbol;
                        break;

                    case 7:
                        id = R.drawable.black_knight_symbol;
                        break;

                    case 8:
                        id = R.drawable.black_bishop_symbol;
                        break;

                    case 9:
                        id = R.drawable.black_rook_symbol;
                        break;

                    case 10:
                        id = R.drawable.black_queen_symbol;
                        break;

                    case 11:
                        id = R.drawable.black_king_symbol;
                        break;
                }
                break;

            case TEXTURE:
                id = -1;

                switch (pieceCode)
                {
                    case 0:
                        id = R.drawable.white_pawn_textured;
                        break;

                    case 1:
                        id = R.drawable.white_knight_textured;
                        break;

                    case 2:
                        id = R.drawable.white_bishop_textured;
                        break;

                    case 3:
                        id = R.drawable.white_rook_textured;
                        break;

                    case 4:
                        id = R.drawable.white_queen_textured;
                        break;

                    case 5:
                        id = R.drawable.white_king_textured;
                        break;

                    case 6:
                        id = R.drawable.black_pawn_textured;
                        break;

                    case 7:
                        id = R.drawable.black_knight_textured;
                        break;

                    case 8:
                        id = R.drawable.black_bishop_textured;
                        break;

                    case 9:
                        id = R.drawable.black_rook_textured;
                        break;

                    case 10:
                        id = R.drawable.black_queen_textured;
                        break;

                    case 11:
                        id = R.drawable.black_king_textured;
                        break;
                }
                break;

            default:
                id = -1;

                switch (pieceCode)
                {
                    case 0:
                        id = R.drawable.white_pawn_plain;
                        break;

                    case 1:
                        id = R.drawable.white_knight_plain;
                        break;

                    case 2:
                        id = R.drawable.white_bishop_plain;
                        break;

                    case 3:
                        id = R.drawable.white_rook_plain;
                        break;

                    case 4:
                        id = R.drawable.white_queen_plain;
                        break;

                    case 5:
                        id = R.drawable.white_king_plain;
                        break;

                    case 6:
                        id = R.drawable.black_pawn_plain;
                        break;

                    case 7:
                        id = R.drawable.black_knight_plain;
                        break;

                    case 8:
                        id = R.drawable.black_bishop_plain;
                        break;

                    case 9:
                        id = R.drawable.black_rook_plain;
                        break;

                    case 10:
                        id = R.drawable.black_queen_plain;
                        break;

                    case 11:
                        id = R.drawable.black_king_plain;
                        break;
                }
                break;
        }

        return id;
    }


    /**
     * Small-image counterpart of getPieceResourceId; returns -1 for codes outside 0 to 11.
     */
    public int getPlaceHolderResourceId(PieceStyle style, int piece)
    {
        int id = -1;

        switch (style)
        {
            case SYMBOL:
            case SYMBOL_LARGE:
                switch (piece)
                {
                    case 0:
                        id = R.drawable.white_pawn_symbol_30dp;
                        break;

                    case 1:
                        id = R.drawable.white_knight_symbol_30dp;
                        break;

                    case 2:
                        id = R.drawable.white_bishop_symbol_30dp;
                        break;

                    case 3:
                        id = R.drawable.white_rook_symbol_30dp;
                        break;

                    case 4:
                        id = R.drawable.white_queen_symbol_30dp;
                        break;

                    case 5:
                        id = R.drawable.white_king_symbol_30dp;
                        break;

                    case 6:
                        id = R.drawable.black_pawn_symbol_30dp;
                        break;

                    case 7:
                        id = R.drawable.black_knight_symbol_30dp;
                        break;

                    case 8:
                        id = R.drawable.black_bishop_symbol_30dp;
                        break;

                    case 9:
                        id = R.drawable.black_rook_symbol_30dp;
                        break;

                    case 10:
                        id = R.drawable.black_queen_symbol_30dp;
                        break;

                    case 11:
                        id = R.drawable.black_king_symbol_30dp;
                        break;
                }
                break;

            case TEXTURE:
                switch (piece)
                {
                    case 0:
                        id = R.drawable.white_pawn_textured_30dp;
                        break;

                    case 1:
                        id = R.drawable.white_knight_textured_30dp;
                        break;

                    case 2:
                        id = R.drawable.white_bishop_textured_30dp;
                        break;

                    case 3:
                        id = R.drawable.white_rook_textured_30dp;
                        break;

                    case 4:
                        id = R.drawable.white_queen_textured_30dp;
                        break;

                    case 5:
                        id = R.drawable.white_king_textured_30dp;
                        break;

                    case 6:
                        id = R.drawable.black_pawn_textured_30dp;
                        break;

                    case 7:
                        id = R.drawable.black_knight_textured_30dp;
                        break;

                    case 8:
                        id = R.drawable.black_bishop_textured_30dp;
                        break;

                    case 9:
                        id = R.drawable.black_rook_textured_30dp;
                        break;

                    case 10:
                        id = R.drawable.black_queen_textured_30dp;
                        break;

                    case 11:
                        id = R.drawable.black_king_textured_30dp;
                        break;
                }
                break;

            default:
                switch (piece)
                {
                    case 0:
                        id = R.drawable.white_pawn_plain_30dp;
                        break;

                    case 1:
                        id = R.drawable.white_knight_plain_30dp;
                        break;

                    case 2:
                        id = R.drawable.white_bishop_plain_30dp;
                        break;

                    case 3:
                        id = R.drawable.white_rook_plain_30dp;
                        break;

                    case 4:
                        id = R.drawable.white_queen_plain_30dp;
                        break;

                    case 5:
                        id = R.drawable.white_king_plain_30dp;
                        break;

                    case 6:
                        id = R.drawable.black_pawn_plain_30dp;
                        break;

                    case 7:
                        id = R.drawable.black_knight_plain_30dp;
                        break;

                    case 8:
                        id = R.drawable.black_bishop_plain_30dp;
                        break;

                    case 9:
                        id = R.drawable.black_rook_plain_30dp;
                        break;

                    case 10:
                        id = R.drawable.black_queen_plain_30dp;
                        break;

                    case 11:
                        id = R.drawable.black_king_plain_30dp;
                        break;
                }
                break;
        }

        return id;
    }


    /**
     * Board and overlay take the offered size. Each piece view is measured one square wide and
     * pieceScale of a square high, so an 800 px width gives 100 px squares and a 100 by 63 PLAIN
     * pawn.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        measureChild(boardView, widthMeasureSpec, heightMeasureSpec);
        measureChild(highlightView, widthMeasureSpec, heightMeasureSpec);

        // setSquareRect on square (0, 0) is used here only to read the square width. squareRect is
        // a shared rectangle that later calls overwrite.
        ChessBoard.setSquareRect(0, 0, MeasureSpec.getSize(widthMeasureSpec));
        int size = (int) ChessBoard.squareRect.width(),
                widthSpec = MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);

        for (int row = 0; row < 8; row++)
        {
            for (int col = 0; col < 8; col++)
            {
                View v = squareViews[row][col];

                if (v != null && v.getParent() == this)
                {
                    v.measure(widthSpec, MeasureSpec.makeMeasureSpec((int) (size * pieceScale(board[row][col])),
                            MeasureSpec.EXACTLY));
                }
            }
        }

        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
    }


    /**
     * Board and overlay are laid out only when the size changed. When pieces moved, the style
     * changed or the size changed, every piece view is placed; on a size or image change it also
     * gets a bitmap from the cache, the small placeholder or the image loader. Otherwise only the
     * touched piece is placed, which is what happens while dragging.
     */
    @SuppressLint("DrawAllocation")
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        if (changed)
        {
            boardView.layout(0, 0, boardView.getMeasuredWidth(), boardView.getMeasuredHeight());
            highlightView.layout(0, 0, boardView.getMeasuredWidth(), boardView.getMeasuredHeight());
        }

        if (boardDirty || changed || needsRedraw)
        {
            boolean smallPieces;
            Resources resources = getResources();
            // Square size in dp; a 480 px board at density 2 gives 30 dp, which counts as small.
            int squareSizeDp = (int) (boardView.getMeasuredWidth() / (8 * resources.getDisplayMetrics().density));
            smallPieces = squareSizeDp <= 30;
            ImageLoader loader = ImageLoader.getInstance();
            final MemoryCache imageCache = loader.getMemoryCache();

            for (int row = 0; row < 8; row++)
            {
                for (int col = 0; col < 8; col++)
                {
                    // layoutSquare places the view and returns it, or returns null for an empty
                    // square.
                    final ImageView imageView = (ImageView) layoutSquare(row, col);

                    if (imageView == null)
                    {
                        continue;
                    }

                    if (changed || needsRedraw)
                    {
                        final int piece = board[row][col];
                        // The cache key is the style name plus the piece code, so one bitmap
                        // serves every square holding that piece.
                        final String key = styleKey + piece;
                        Bitmap bitmap = imageCache.get(key);

                        // A cached bitmap is used only if it is at least as tall as the view; a
                        // shorter one, such as a placeholder cached on a small board, leads to a
                        // fresh load instead.
                        if (bitmap != null && bitmap.getHeight() >= imageView.getHeight())
                        {
                            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                            // The tag records whether the image matrix already holds a flip. A new
                            // image starts unflipped, so setImageFlipped then applies the flip
                            // from scratch.
                            imageView.setTag(Boolean.FALSE); // Flipped tag
                            imageView.setImageBitmap(bitmap);
                            imageView.setScaleType(ImageView.ScaleType.MATRIX);
                            setImageFlipped(imageView, flipPieces);
                        }
                        else
                        {
                            setPieceResourceId(piece, smallPieces);
                            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                            imageView.setTag(Boolean.FALSE); // Flipped tag
                            imageView.setImageResource(placeHolderResId);

                            // On small boards the placeholder is the final image: it is flipped if
                            // needed, cached under the key, and the loader is skipped.
                            if (smallPieces)
                            {
                                BitmapDrawable bd = (BitmapDrawable) imageView.getDrawable();

                                if (bd != null)
                                {
                                    imageView.setScaleType(ImageView.ScaleType.MATRIX);
                                    setImageFlipped(imageView, flipPieces);
                                    imageCache.put(key, bd.getBitmap());

                                    continue;
                                }
                            }

                            // The flip flag is copied now because flipPieces is recomputed for the
                            // next square before the loader calls back.
                            final boolean flipped = this.flipPieces;

                            // Loads the full image asynchronously from the drawable resource; when
                            // it completes, the callback flips it as needed and caches it under
                            // the key.
                            loader.displayImage("drawable://" + pieceResId, imageView, displayOptions,
                                    new SimpleImageLoadingListener()
                            {
                                @Override
                                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
                                {
                                    imageView.setScaleType(ImageView.ScaleType.MATRIX);
                                    setImageFlipped(imageView, flipped);
                                    imageCache.put(key, loadedImage);
                                }
                            });
                        }
                    }
                    else
                    {
                        // Only positions or the view point changed, so bitmaps stay. The flip is
                        // still recomputed for this square, because it depends on the vantage
                        // point and the OTB auto-rotate setting.
                        int piece = board[row][col];

                        if (imageCache.get(styleKey + piece) != null)
                        {
                            this.flipPieces = uiMode == UIMode.OTB
                                    && !autoRotateOTB
                                    && whiteVantagePoint == board[row][col] > 5;
                            imageView.setScaleType(ImageView.ScaleType.MATRIX);
                            setImageFlipped(imageView, this.flipPieces);
                            imageView.invalidate();
                        }
                    }
                }
            }

            boardDirty = false;
            needsRedraw = false;
        }
        else
        {
            // Only the touched piece needs a new layout
            layoutSquare(ChessBoard.touchedSquare.row, ChessBoard.touchedSquare.col);
        }
    }


    /**
     * Mirrors the image top to bottom around the view's centre when the wanted state differs from
     * the tag, then stores the new state. With tag FALSE and flipped true it scales once and sets
     * the tag to TRUE; a second call with true changes nothing.
     */
    private void setImageFlipped(ImageView imageView, boolean flipped)
    {
        Object tag = imageView.getTag();
        // A null tag counts as unflipped.
        boolean oldFlip = (tag != null) ? (Boolean) tag : false;

        if (oldFlip != flipped)
        {
            // Flip the image's pieces
            Matrix m = imageView.getImageMatrix();
            m.postScale(1, -1, imageView.getWidth() / 2f, imageView.getHeight() / 2f);
            imageView.setImageMatrix(m);
            imageView.setTag(!oldFlip); // Flipped tag
        }
    }


    /**
     * Places one piece view on its screen square. The board square is converted to screen
     * coordinates, shrunk to the view's measured size, nudged, rounded, shifted by any drag offset
     * in the margins and then used as the layout bounds. Returns null for empty squares.
     */
    private View layoutSquare(int row, int col)
    {
        ImageView iv = (ImageView) squareViews[row][col];

        if (iv == null)
        {
            return null;
        }

        // Upside-down drawing is for OTB without auto-rotate. The pieces of the side at the top of
        // the screen are flipped: Black (a code above 5) when White is at the bottom, and White
        // when Black is.
        flipPieces = uiMode == UIMode.OTB
                && !autoRotateOTB
                && whiteVantagePoint == board[row][col] > 5;
        int viewWidth = boardView.getMeasuredWidth();

        // Converts board row and col to screen row and col. With White at the bottom, row 0
        // becomes screen row 7 and the col stays. With Black at the bottom the row stays and the
        // col becomes 7 - col.
        ChessBoard.setSquareRect(Square.flippedIndex(row, whiteVantagePoint),
                Square.flippedIndexInverse(col, whiteVantagePoint), viewWidth);

        // Half of the spare room on each axis. The width matches the square, so nudgeH is 0, while
        // a 63 px pawn in a 100 px square gives nudgeV 18.5.
        float nudgeH = (ChessBoard.squareRect.width() - iv.getMeasuredWidth()) / 2;
        float nudgeV = (ChessBoard.squareRect.height() - iv.getMeasuredHeight()) / 2;

        // Shrinks the square to the view's size, centred.
        ChessBoard.squareRect.inset(nudgeH, nudgeV);

        // Inset doesn't go deep enough for some style pieces
        offsetPieceY(board[row][col], flipPieces ? -nudgeV : nudgeV);

        // Round to whole pixel bounds
        ChessBoard.roundSquareBounds();

        // Apply previous shift, reposition piece in new square that may have been resized since shift
        MarginLayoutParams lp = (MarginLayoutParams) iv.getLayoutParams();
        ChessBoard.squareBounds.offset(lp.leftMargin, lp.topMargin); // Apply existing margins

        // Lay out the image in the assigned cell with a slight inset
        iv.layout(
                ChessBoard.squareBounds.left,
                ChessBoard.squareBounds.top,
                ChessBoard.squareBounds.right,
                ChessBoard.squareBounds.bottom);

        return iv;
    }


    // Shifts all pieces but pawns vertically for the plain and textured styles
    private void offsetPieceY(int piece, float amount)
    {
        // Moves non-pawn pieces of PLAIN and TEXTURE by a third of the vertical nudge, downward
        // normally and upward when flipped. A queen 90 px high in a 100 px square has a nudge of 5
        // and moves about 1.67 px.
        switch (pieceStyle)
        {
            case TEXTURE:
            case PLAIN:
                switch (piece % 6)
                {
                    case 0:
                        break;

                    default:
                        ChessBoard.squareRect.offset(0, (amount / 3));
                        break;
                }
                break;
        }
    }


    /**
     * True when the square holds a piece of the side to move; an empty square is never an own
     * piece.
     */
    boolean isOwnPiece(int row, int col)
    {
        switch (board[row][col])
        {
            case -1:
                return false;

            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                return sideToMove;

            default:
                return !sideToMove;
        }
    }


    // Marks the landing squares of a move and removes a piece from the destination square.
    private void updateBoardForMove(Square from, Square to, MoveOption moveOption)
    {
        // Runs before the move animation. Landing marks go on both squares, and a piece on the
        // destination is removed from grid and views so only the mover slides in. Castling instead
        // marks col 2 or col 6 of the king's row and removes nothing.
        switch (moveOption)
        {
            case NOT_A_MOVE:
            case REQUEST_PROMOTE:
                return;

            case CASTLE_Q:
                highlightView.setLanding(to.row, 2);
                break;

            case CASTLE_K:
                highlightView.setLanding(to.row, 6);
                break;

            default:
                // Update square view states if the move is not a castle
                highlightView.toggleLanding(to.row, to.col);
                // toggleLanding sets the bit here only because callers first clear it with
                // clearHighlights(63).
                board[to.row][to.col] = -1;
                removeView(squareViews[to.row][to.col]);
                squareViews[to.row][to.col] = null;
                break;
        }

        highlightView.setLanding(from.row, from.col);
        highlightView.invalidate();
    }


    /**
     * Flips the side to move and asks the overlay to redraw.
     */
    private void toggleSide()
    {
        sideToMove = !sideToMove;
        highlightView.invalidate();
    }


    /**
     * Toggles the check marks the host reports. Element 0 is marked in check, and element 1 and,
     * if present, element 2 get a check edge; element 1 must be non-null whenever element 0 is.
     * Toggling assumes the bits were cleared before, as clearHighlights(63) or clearAll do.
     * Returns the host so the call can feed finishMove directly.
     */
    private BoardHost toggleCheckSquares(BoardHost host)
    {
        if (showChecks)
        {
            // Highlight the check squares reported by the host
            unnamed.Square[] checkSquares = host.getCheckSquares();

            if (checkSquares[0] != null)
            {
                highlightView.toggleInCheck(checkSquares[0].rankIndex(), checkSquares[0].fileIndex());
                highlightView.toggleCheckEdge(checkSquares[1].rankIndex(), checkSquares[1].fileIndex());

                if (checkSquares[2] != null)
                {
                    highlightView.toggleCheckEdge(checkSquares[2].rankIndex(), checkSquares[2].fileIndex());
                }
            }
        }

        return host;
    }


    /**
     * Slides the moving piece to its destination and, for castling, the rook too. When the slide
     * ends, applyMoveModel updates grid and views and finishMove hands over to the host. from and
     * to arrive in board coordinates and are left in screen coordinates; dragPoint is overwritten
     * with the pixel offset.
     */
    private void animateMove(
            final Square from,
            final Square to,
            final MoveOption moveOption,
            final PointF dragPoint,
            final boolean isUserMove)
    {
        // Keep the original coordinates; from and to are changed below
        final int fromRow = from.row;
        final int fromCol = from.col;
        final int toRow = to.row;
        final int toCol = to.col;
        final boolean saveVP = whiteVantagePoint;
        final View view = squareViews[fromRow][fromCol];

        switch (moveOption)
        {
            case CASTLE_K:
            case CASTLE_Q:
                // Animate the rook first; from and to are reused for its squares
                int rookFrom, kingTo;

                // The rook's start column comes from the host. The rook ends on col 3 for
                // queenside or col 5 for kingside, and the king on col 2 or col 6.
                if (moveOption == MoveOption.CASTLE_Q)
                {
                    rookFrom = moveHandler.getHost().getCastleRookColumn((to.row == 0), false);
                    from.col = rookFrom; // Rook from
                    to.col = 3; // Rook to
                    kingTo = 2; // King to
                }
                else
                {
                    rookFrom = moveHandler.getHost().getCastleRookColumn((to.row == 0), true);
                    from.col = rookFrom; // Rook from
                    to.col = 5; // Rook to
                    kingTo = 6; // King to
                }

                // computeOffset works in screen squares, so both squares are flipped first; the
                // offset is the screen difference times the square size.
                from.flip(saveVP);
                to.flip(saveVP);
                boardView.computeOffset(from, to, dragPoint);

                final ViewPropertyAnimator animCastle = squareViews[fromRow][rookFrom].animate()
                        .setDuration(animDuration)
                        .translationXBy(dragPoint.x)
                        .translationYBy(dragPoint.y);

                // start() is called only on JELLY_BEAN and later; a ViewPropertyAnimator also
                // starts by itself on the next frame.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                {
                    animCastle.start();
                }

                // from and to are set back to the king's squares in board coordinates, so the
                // shared code below animates the king.
                from.set(fromRow, fromCol);
                to.set(toRow, kingTo);

                break;
        }

        from.flip(saveVP);
        to.flip(saveVP);
        boardView.computeOffset(from, to, dragPoint);

        ViewPropertyAnimator anim = view.animate().setDuration(animDuration).translationXBy(dragPoint.x).translationYBy(
                dragPoint.y);

        // withEndAction exists only from JELLY_BEAN on, so lower API levels use a listener that
        // does the same work at the end.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
        {
            anim.withEndAction(new Runnable()
            {
                @Override
                public void run()
                {
                    applyMoveModel(view, fromRow, fromCol, toRow, toCol, moveOption);
                    finishMove(view, isUserMove, toggleCheckSquares(moveHandler.getHost()));
                }
            }).start();
        }
        else
        {
            anim.setListener(new Animator.AnimatorListener()
            {
                @Override
                public void onAnimationStart(Animator animation)
                {
                }


                @Override
                public void onAnimationEnd(Animator animation)
                {
                    applyMoveModel(view, fromRow, fromCol, toRow, toCol, moveOption);
                    finishMove(view, isUserMove, toggleCheckSquares(moveHandler.getHost()));
                }


                @Override
                public void onAnimationCancel(Animator animation)
                {
                }


                @Override
                public void onAnimationRepeat(Animator animation)
                {
                }
            });
        }
    }


    /**
     * Brings grid and piece views in line with a finished move; NOT_A_MOVE changes nothing.
     * Ordinary moves first carry code and view to the destination. Castling moves both pieces
     * itself, and en passant and promotion adjust the result. Last, the moved view loses its
     * animation translation and drag margins, so layout places it on its new square.
     */
    private void applyMoveModel(View view, int fromRow, int fromCol, int toRow, int toCol, MoveOption moveOption)
    {
        switch (moveOption)
        {
            case NOT_A_MOVE:
                return;

            default:
                switch (moveOption)
                {
                    case CASTLE_Q:
                    case CASTLE_K:
                        break;

                    default:
                        board[toRow][toCol] = board[fromRow][fromCol];
                        board[fromRow][fromCol] = -1;
                        squareViews[toRow][toCol] = squareViews[fromRow][fromCol];
                        squareViews[fromRow][fromCol] = null;
                        break;
                }

                int rookFrom, rookPiece, kingPiece;
                View viewRook, viewKing;

                switch (moveOption)
                {
                    case CASTLE_Q:
                        // The rook's column comes from the host, so castling also works when the
                        // rook does not start in a corner.
                        rookFrom = moveHandler.getHost().getCastleRookColumn((toRow == 0), false); // Rook from
                        // Both pieces are read before either square is cleared, and both squares
                        // are cleared before either is written, so the swap also works when
                        // squares overlap, such as a rook starting on the king's target column.
                        rookPiece = board[fromRow][rookFrom];
                        kingPiece = board[fromRow][fromCol]; // King from
                        board[fromRow][rookFrom] = -1;
                        board[fromRow][fromCol] = -1;
                        board[toRow][3] = rookPiece;
                        board[toRow][2] = kingPiece;

                        viewRook = squareViews[fromRow][rookFrom];
                        viewKing = squareViews[fromRow][fromCol]; // King from
                        squareViews[fromRow][rookFrom] = null;
                        squareViews[fromRow][fromCol] = null;
                        squareViews[toRow][3] = viewRook;
                        squareViews[toRow][2] = viewKing;

                        // The rook slid by translation. Resetting that translation and its
                        // margins, and setting boardDirty, makes the next layout draw it from its
                        // new squareViews slot.
                        viewRook.setTranslationX(0);
                        viewRook.setTranslationY(0);
                        positionView(viewRook, 0, 0);
                        boardDirty = true;
                        break;

                    case CASTLE_K:
                        rookFrom = moveHandler.getHost().getCastleRookColumn((toRow == 0), true); // Rook from
                        rookPiece = board[fromRow][rookFrom];
                        kingPiece = board[fromRow][fromCol]; // King from
                        board[fromRow][rookFrom] = -1;
                        board[fromRow][fromCol] = -1;
                        board[toRow][5] = rookPiece;
                        board[toRow][6] = kingPiece;

                        viewRook = squareViews[fromRow][rookFrom];
                        viewKing = squareViews[fromRow][fromCol]; // King from
                        squareViews[fromRow][rookFrom] = null;
                        squareViews[fromRow][fromCol] = null;
                        squareViews[toRow][5] = viewRook;
                        squareViews[toRow][6] = viewKing;

                        viewRook.setTranslationX(0);
                        viewRook.setTranslationY(0);
                        positionView(viewRook, 0, 0);
                        boardDirty = true;
                        break;

                    case REGULAR_MOVE:
                        // For a plain move only one view needs a new layout, so touchedSquare is
                        // pointed at the destination for onLayout's narrow path.
                        ChessBoard.touchedSquare.set(toRow, toCol);
                        break;

                    case EP:
                        // The captured pawn stands behind the capturing pawn
                        int targetRow = toRow + ((board[toRow][toCol] != 0) ? 1 : -1);
                        // A White pawn taking en passant onto row 5 removes the Black pawn on row
                        // 4; a Black pawn taking onto row 2 removes the White pawn on row 3.
                        board[targetRow][toCol] = -1;
                        removeView(squareViews[targetRow][toCol]);
                        squareViews[targetRow][toCol] = null;
                        boardDirty = true;
                        break;

                    case PROMOTE_Q:
                        // Row 7 is where a White pawn promotes, so it picks the White code;
                        // needsRedraw makes the next layout load the new piece's image.
                        board[toRow][toCol] = (toRow == 7) ? 4 : 10;
                        needsRedraw = true;
                        break;

                    case PROMOTE_R:
                        board[toRow][toCol] = (toRow == 7) ? 3 : 9;
                        needsRedraw = true;
                        break;

                    case PROMOTE_B:
                        board[toRow][toCol] = (toRow == 7) ? 2 : 8;
                        needsRedraw = true;
                        break;

                    case PROMOTE_N:
                        board[toRow][toCol] = (toRow == 7) ? 1 : 7;
                        needsRedraw = true;
                        break;
                }

                // view is the piece that moved; for castling this is the king.
                view.setTranslationX(0);
                view.setTranslationY(0);
                positionView(view, 0, 0);
        }
    }


    /**
     * Ends a move after its animation. With OTB auto-rotate on, a host that accepts moves and no
     * confirmation needed, the board turns, then the side flips and the host is told the board
     * settled. Otherwise the side flips and the host is told at once. isUserMove tells the host
     * whether the move came from a touch.
     */
    private void finishMove(View view, boolean isUserMove, final BoardHost host)
    {
        // Rotation comes after the move only in OTB mode with auto-rotate on, while the host takes
        // moves and the move needs no confirmation.
        boolean showRotate = uiMode == UIMode.OTB
                && autoRotateOTB
                && host != null
                && host.acceptsMoves()
                && !host.needsConfirmation(isUserMove);

        if (showRotate)
        {
            // An animator given only a 250 ms duration; its end, or a cancel, is where the board
            // turns.
            final ViewPropertyAnimator rotate = view.animate().setDuration(250);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            {
                rotate.withEndAction(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        setWhiteVantagePoint(!whiteVantagePoint);
                        toggleSide();
                        host.onBoardSettled(isUserMove);
                    }
                }).start();
            }
            else
            {
                rotate.setListener(new Animator.AnimatorListener()
                {
                    @Override
                    public void onAnimationStart(Animator animation)
                    {
                    }


                    @Override
                    public void onAnimationEnd(Animator animation)
                    {
                        setWhiteVantagePoint(!whiteVantagePoint);
                        toggleSide();
                        host.onBoardSettled(isUserMove);
                    }


                    @Override
                    public void onAnimationCancel(Animator animation)
                    {
                        setWhiteVantagePoint(!whiteVantagePoint);
                        toggleSide();
                        host.onBoardSettled(isUserMove);
                    }


                    @Override
                    public void onAnimationRepeat(Animator animation)
                    {
                    }
                }).start();

            }
        }
        else
        {
            // The side flips even when no host is set.
            toggleSide();

            if (host != null)
            {
                host.onBoardSettled(isUserMove);
            }
        }
    }


    void clearHighlights(int flags)
    {
        clearHighlights(flags, false);
    }


    /**
     * Clears the given flag bits on all squares; redraw true also asks the overlay to draw again.
     */
    void clearHighlights(int flags, boolean redraw)
    {
        highlightView.clearFlags(flags);

        if (redraw)
        {
            highlightView.invalidate();
        }
    }


    /**
     * All touches, including those over piece views, go straight to the gesture detector; child
     * views never receive them.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev)
    {
        return onTouchEvent(ev);
    }


    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        return gestureDetector.onTouchEvent(event);
    }


    @Override
    public void setBoardType(ChessBoard.TileType tileType)
    {
        boardView.setTileType(tileType);
    }


    @Override
    public ChessBoard.TileType getBoardType()
    {
        return boardView.getTileType();
    }


    /**
     * Reads back what saveState wrote; the cast assumes the stored list holds QueueMove entries.
     * Flags are restored into the existing overlay, which exists from construction on.
     */
    public void restoreState(Bundle savedInstanceState)
    {
        premoves = (ArrayList<QueueMove>) savedInstanceState.getSerializable("CS_PREMOVES_KEY");
        whiteVantagePoint = savedInstanceState.getBoolean("CS_IS_WHITE_VANTAGE_POINT_KEY");
        highlightView.restoreFlags(savedInstanceState);
    }


    /**
     * Premoves and the view point go into the Bundle as they are. saveFlags also clears the
     * legal-move and selected-piece bits before saving.
     */
    public void saveState(Bundle outState)
    {
        outState.putSerializable("CS_PREMOVES_KEY", premoves);
        outState.putBoolean("CS_IS_WHITE_VANTAGE_POINT_KEY", whiteVantagePoint);
        highlightView.saveFlags(outState);
    }


    public boolean isWhiteVantagePoint()
    {
        return whiteVantagePoint;
    }


    /**
     * Turns the board: every piece is laid out again on the next pass, and the GameView's HUDs are
     * flipped if it is still alive.
     */
    public void setWhiteVantagePoint(boolean whiteVP)
    {
        whiteVantagePoint = whiteVP;
        boardDirty = true;
        requestLayout();
        invalidate();
        highlightView.invalidate();
        boardView.invalidate();

        GameView view = flippable.get();

        if (view != null)
        {
            view.flipPlayerHuds();
        }
    }

    @Override
    public void toggleVantagePoint()
    {
        // A piece selected by a tap keeps its square in screen coordinates until the move, so the
        // square is turned with the board.
        if (gestureDetector.getTouchState().isPieceSelected())
        {
            ChessBoard.fromSquare.set(7 - ChessBoard.fromSquare.row, 7 - ChessBoard.fromSquare.col);
        }

        setWhiteVantagePoint(!isWhiteVantagePoint());
    }

    @Override
    public PieceStyle getPieceStyle()
    {
        return pieceStyle;
    }

    /**
     * Switching style saves the new style in preferences and forces every piece image to be chosen
     * again on the next layout.
     */
    @Override
    public void setPieceStyle(PieceStyle pieceStyle)
    {
        if (this.styleKey != null)
        {
            // The old style's key is the prefix of every cache key onLayout built for that style,
            // and it is what is passed here.
            ChessApplication.clearCacheWithPrefix(this.styleKey);
        }

        this.pieceStyle = pieceStyle;
        styleKey = pieceStyle.toString();
        PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putString(
                "pieceStyle",
                pieceStyle.toString()).apply();
        needsRedraw = true;
        boardDirty = true;
        requestLayout();
        invalidate();
    }


    public void setUimode(UIMode uimode)
    {
        this.uiMode = uimode;
    }


    /**
     * Applies a move given as UCI text from outside the touch path; see MoveHandler.tryMove.
     */
    public boolean tryMove(String uciMove)
    {
        return moveHandler.tryMove(uciMove);
    }


    public void setPlayer1OnWhite(boolean player1OnWhite)
    {
        this.player1OnWhite = player1OnWhite;
        this.player2OnWhite = !player1OnWhite;
    }


    public void setUciCallback(BoardHost uciCallback)
    {
        this.moveHandler.setHost(uciCallback);
    }


    public void setFlippable(WeakReference<GameView> gameView)
    {
        this.flippable = gameView;
    }


    /**
     * Finishes a move that waited for a promotion choice. The static from and to squares are in
     * board coordinates at this point, as the touch path left them. Promote.NONE cancels, and
     * finishMove treats a cancel like an illegal move.
     */
    public void completePromotion(Promote promote)
    {
        int fr = ChessBoard.fromSquare.row;
        int fc = ChessBoard.fromSquare.col;
        int tr = ChessBoard.toSquare.row;
        int tc = ChessBoard.toSquare.col;
        MoveOption moveOption = (promote != Promote.NONE)
                ? moveHandler.getHost().onBoardMove(fr, fc, tr, tc, promote)
                : MoveOption.NOT_A_MOVE;

        gestureDetector.finishMove(fr, fc, tr, tc, moveOption);
    }


    /**
     * Plays the oldest queued premove as a tap-and-tap move. The host checks it, the touch state
     * is set up for an animated move in premove mode, and finishMove or a promotion request
     * follows. An empty queue does nothing.
     */
    public void playPremove()
    {
        if (premoves.size() > 0)
        {
            QueueMove premove = premoves.remove(0);

            // Drops any state left from the last gesture before the premove borrows the touch
            // state.
            gestureDetector.getTouchState().reset();

            MoveOption moveOption = moveHandler.getHost().onBoardMove(
                    premove.fr, premove.fc, premove.tr, premove.tc, Promote.NONE);

            // finishMove and completePromotion read these static squares, so they are set here in
            // board coordinates.
            ChessBoard.fromSquare.row = premove.fr;
            ChessBoard.fromSquare.col = premove.fc;
            ChessBoard.toSquare.row = premove.tr;
            ChessBoard.toSquare.col = premove.tc;

            TouchState touchState = gestureDetector.getTouchState();
            touchState.pieceView = squareViews[premove.fr][premove.fc];
            touchState.setDragging(false);
            // premoveMode makes finishMove clear the premove marker on the destination, or clear
            // the whole queue if the host rejects the move.
            touchState.premoveMode = true;

            // A promotion request leaves the move pending until completePromotion.
            if (moveOption == MoveOption.REQUEST_PROMOTE)
            {
                moveHandler.getHost().requestPromotion();
            }
            else
            {
                gestureDetector.finishMove(premove.fr, premove.fc, premove.tr, premove.tc, moveOption);
            }
        }
    }


    public void clearPremoves()
    {
        premoves.clear();
    }


    /**
     * Turning premoves off drops any queued ones; turning them on leaves the queue as it is.
     */
    public void setPremovesAllowed(boolean premovesAllowed)
    {
        if (this.premovesAllowed && !premovesAllowed)
        {
            clearPremoves();
        }

        this.premovesAllowed = premovesAllowed;
    }


    public void setShowLegalMoves(boolean showDestinations)
    {
        this.showLegalMoves = showDestinations;
    }


    public void setShowChecks(boolean showChecks)
    {
        this.showChecks = showChecks;
    }


    /**
     * Marks the board dirty so the flipped pieces are recomputed for the new setting.
     */
    public void setAutoRotateOTB(boolean autoRotateOTB)
    {
        this.autoRotateOTB = autoRotateOTB;
        this.boardDirty = true;
        requestLayout();
        invalidate();
    }


    public boolean getAutoRotateOTB()
    {
        return autoRotateOTB;
    }


    public void setBlockClicks(boolean blockClicks)
    {
        this.blockClicks = blockClicks;
    }


    /**
     * Feeds moves that arrive as text into the same board update and animation path as touch
     * moves, reusing one PointF and two Squares across calls.
     */
    class MoveHandler
    {
        private BoardHost host;
        private PointF offset = new PointF();
        private Square from = new Square();
        private Square to = new Square();


        /**
         * Returns true when the move was accepted or when no host is set, in which case nothing
         * happens. Returns false when it is not player2's turn in VS_COMPUTER or REMOTE, or when
         * the host rejects the move. With player2 on Black and White to move, player2OnWhite false
         * differs from sideToMove true, so the move is refused.
         */
        boolean tryMove(String uciMove)
        {
            if (host == null)
            {
                return true;
            }

            switch (uiMode)
            {
                case VS_COMPUTER:
                case REMOTE:
                    if (player2OnWhite != sideToMove)
                    {
                        return false;
                    }
                    break;

                default:
                    break;
            }

            // The host fills from and to in board coordinates and returns how the move is to be
            // shown.
            MoveOption moveOption = host.onUciMove(uciMove, from, to);

            if (moveOption == MoveOption.NOT_A_MOVE)
            {
                return false;
            }

            // Clear all marks except premove markers
            clearHighlights(63);
            // Marks are cleared first because updateBoardForMove toggles the landing bit.
            updateBoardForMove(from, to, moveOption);
            animateMove(from, to, moveOption, offset, false);

            return true;
        }


        void setHost(BoardHost host)
        {
            this.host = host;
        }


        BoardHost getHost()
        {
            return host;
        }
    }


    /**
     * Per-gesture state: the touched piece view, whether the gesture is ignored, a premove, a drag
     * or a tap selection, and the pointer being followed. reset clears it after each finished or
     * cancelled move.
     */
    class TouchState extends GestureDetector.SimpleOnGestureListener
    {
        /**
         * Set when a touch must not move anything, such as an empty square or an opponent's piece;
         * BoardGestureDetector then skips all handling.
         */
        boolean ignoreGesture;
        boolean premoveMode;
        View pieceView;
        private int pointerId;
        private boolean dragging;
        private boolean pieceSelected;
        PointF downPoint = new PointF();


        TouchState()
        {
            reset();
        }


        @Override
        public boolean onDown(MotionEvent event)
        {
            // Ignores any event that is not the first finger going down.
            if ((event.getActionMasked() & MotionEvent.ACTION_MASK) != MotionEvent.ACTION_DOWN)
            {
                return false;
            }

            // Touches count only when a host accepts moves and clicks are not blocked. Otherwise
            // pointerId is set to -1 below, which matches no real pointer, so BoardGestureDetector
            // drops the rest of the gesture.
            if (moveHandler.getHost() != null && moveHandler.getHost().acceptsMoves() && !blockClicks)
            {
                pointerId = event.getPointerId(0);

                if (pieceSelected)
                {
                    // Second tap chooses the destination
                    ChessBoard.setToSquare(event.getX(), event.getY(), boardView.getBoardSize());
                    return true;
                }

                // fromSquare stays in screen coordinates until the finger lifts. touchedSquare is
                // flipped to board coordinates at once for view and highlight lookups.
                downPoint.set(event.getX(), event.getY());
                ChessBoard.setFromSquare(downPoint.x, downPoint.y, boardView.getBoardSize());
                ChessBoard.touchedSquare.set(ChessBoard.fromSquare.row, ChessBoard.fromSquare.col);
                ChessBoard.touchedSquare.flip(whiteVantagePoint);
                pieceView = squareViews[ChessBoard.touchedSquare.row][ChessBoard.touchedSquare.col];
                ignoreGesture = false;
                premoveMode = false;

                switch (uiMode)
                {
                    case VS_COMPUTER:
                    case REMOTE:
                        // When it is not player1's turn, the gesture becomes a premove if premoves
                        // are allowed; otherwise the square only gets an outline.
                        if (player1OnWhite != sideToMove)
                        {
                            if (premovesAllowed)
                            {
                                premoveMode = true;
                            }
                            else
                            {
                                ignoreGesture = true;
                                highlightView.toggleSelected(ChessBoard.touchedSquare.row,
                                        ChessBoard.touchedSquare.col);
                            }

                            highlightView.invalidate();
                            break;
                        }
                        // Own turn: handled like a local game

                    case OTB:
                    case ANALYSIS:
                        // An empty square or an opponent's piece ignores the gesture and toggles
                        // the square's outline instead.
                        if (pieceView != null && isOwnPiece(ChessBoard.touchedSquare.row, ChessBoard.touchedSquare.col))
                        {
                            // bringToFront moves the view to the end of the child list, so it
                            // draws above other pieces while dragged.
                            pieceView.bringToFront();
                        }
                        else
                        {
                            ignoreGesture = true;
                            highlightView.toggleSelected(ChessBoard.touchedSquare.row, ChessBoard.touchedSquare.col);
                            highlightView.invalidate();
                        }
                        break;

                    // REAL_TIME and UNDEFINED ignore each touch.
                    default:
                        ignoreGesture = true;
                        break;
                }

                return true;
            }

            // Returning true keeps the gesture, but with pointerId -1 each later event fails the
            // pointer test.
            pointerId = -1;

            return true;
        }


        int getPointerId()
        {
            return pointerId;
        }


        /**
         * Puts the touched piece back on its square by zeroing its drag margins.
         */
        void resetPiecePosition()
        {
            positionView(pieceView, 0, 0);
        }


        void reset()
        {
            pieceView = null;
            ignoreGesture = false;
            premoveMode = false;
            pieceSelected = false;
            dragging = false;
            pointerId = -1;
        }


        // Starts dragging once the pointer leaves the start square
        boolean updateDrag(PointF point)
        {
            // toSquare is in screen coordinates here, like fromSquare. The drag starts on the
            // first move that reaches another square and then stays on for the gesture.
            if (!dragging)
            {
                ChessBoard.setToSquare(point.x, point.y, boardView.getBoardSize());

                if (!ChessBoard.toSquare.isSameAs(ChessBoard.fromSquare))
                {
                    dragging = true;
                }
            }

            return dragging;
        }


        boolean isDragging()
        {
            return dragging;
        }


        void setDragging(boolean dragging)
        {
            this.dragging = dragging;
        }


        boolean isPieceSelected()
        {
            return pieceSelected;
        }


        void setPieceSelected(boolean pieceSelected)
        {
            this.pieceSelected = pieceSelected;
        }
    }


    /**
     * Wraps GestureDetector. The down event is handled by TouchState.onDown; move, up, cancel and
     * pointer up events are handled here, for the pointer that started the gesture.
     */
    class BoardGestureDetector extends GestureDetector
    {
        private final TouchState touchState;
        private PointF touchPoint;


        BoardGestureDetector(TouchState touchState)
        {
            super(ChessSet.this.getContext(), touchState);

            this.touchState = touchState;
            touchPoint = new PointF();
        }


        @Override
        public boolean onTouchEvent(MotionEvent event)
        {
            // super.onTouchEvent returns the listener's result. TouchState overrides only onDown,
            // so a handled down stops here and later events reach this block unless the gesture is
            // ignored.
            if (!super.onTouchEvent(event) && !touchState.ignoreGesture)
            {
                int action = event.getAction();
                // Index of the pointer this event is about, taken from the action bits.
                int pointerIndex = (MotionEvent.ACTION_POINTER_INDEX_MASK & action)
                        >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;

                // Only follow the pointer that started the gesture
                if (event.getPointerId(pointerIndex) != touchState.getPointerId())
                {
                    return true;
                }

                View pieceView = touchState.pieceView;
                int actionCode = action & MotionEvent.ACTION_MASK;

                // ACTION_POINTER_UP skips the switch and, like ACTION_UP, goes on to the drop or
                // tap handling below.
                if (actionCode != MotionEvent.ACTION_POINTER_UP)
                {
                    switch (actionCode)
                    {
                        case MotionEvent.ACTION_UP:
                            break;

                        case MotionEvent.ACTION_MOVE:
                            if (!touchState.isPieceSelected())
                            {
                                // A tap-selected piece does not follow the finger; moves are
                                // ignored until the second tap.
                                touchPoint.set(event.getX(pointerIndex), event.getY(pointerIndex));

                                // A premove tracks the target square but leaves the piece view
                                // where it is.
                                if (touchState.premoveMode)
                                {
                                    touchState.updateDrag(touchPoint);
                                    return true;
                                }

                                // Keep the dragged piece above the finger
                                float lift = liftOffset();
                                // The piece is shown above the finger by the full lift, and 29
                                // percent of it also raises the point that picks the square. An
                                // 800 px board gives lift -75, touchLift -21.75 and viewLift
                                // -53.25, so the view sits 75 px above the finger.
                                float touchLift = 0.29F * lift;
                                float viewLift = lift - touchLift;
                                touchPoint.y += touchLift;

                                if (touchState.updateDrag(touchPoint))
                                {
                                    // The offset is taken from the down point, so the piece keeps
                                    // its position relative to where it was grabbed.
                                    float dx = touchPoint.x - touchState.downPoint.x;
                                    float dy = touchPoint.y - touchState.downPoint.y;
                                    positionView(pieceView, (int) dx, (int) (dy + viewLift));
                                    return true;
                                }
                            }

                            return true;

                        case MotionEvent.ACTION_CANCEL:
                            // A cancel clears a tap selection's marks, or puts a dragged piece
                            // back, and then ends the gesture.
                            if (touchState.isPieceSelected())
                            {
                                // Clear legal moves, selections and premove markers
                                clearHighlights(71, true);
                            }
                            else
                            {
                                touchState.resetPiecePosition();
                            }

                            touchState.reset();
                            return true;

                        default:
                            return true;
                    }
                }

                // Lift of the tracked pointer.
                touchPoint.set(event.getX(pointerIndex), event.getY(pointerIndex));

                if (touchState.isDragging())
                {
                    // The drop point is raised by the full lift, matching how far the piece was
                    // drawn above the finger.
                    if (!touchState.premoveMode)
                    {
                        touchPoint.y += liftOffset();
                    }
                }
                else if (!touchState.isPieceSelected())
                {
                    // A tap selects the piece
                    touchState.setPieceSelected(true);

                    // In premove mode no selection or legal moves are shown.
                    if (!touchState.premoveMode)
                    {
                        showSelection();
                    }

                    return true;
                }

                // For a second tap toSquare was set in onDown and is set again here. Both squares
                // are then flipped from screen to board coordinates, which the host, the premove
                // queue and completePromotion expect.
                ChessBoard.setToSquare(touchPoint.x, touchPoint.y, boardView.getBoardSize());
                boolean vantagePoint = whiteVantagePoint;
                ChessBoard.fromSquare.flip(vantagePoint);
                ChessBoard.toSquare.flip(vantagePoint);
                int fr = ChessBoard.fromSquare.row;
                int fc = ChessBoard.fromSquare.col;
                int tr = ChessBoard.toSquare.row;
                int tc = ChessBoard.toSquare.col;

                // A premove is only queued, with a marker; the host is not asked yet.
                if (touchState.premoveMode)
                {
                    queuePremove(new QueueMove(fr, fc, tr, tc));

                    // If it is already player1's turn, the queued move plays at once; otherwise
                    // the gesture ends and the move waits.
                    if (player1OnWhite == sideToMove)
                    {
                        playPremove();
                    }
                    else
                    {
                        touchState.reset();
                    }
                }
                else
                {
                    // The host judges the move and reports how it is to be shown.
                    MoveOption moveOption = moveHandler.getHost().onBoardMove(fr, fc, tr, tc, Promote.NONE);

                    // On a promotion request the touch state is kept, so completePromotion can
                    // finish the move with the same piece view and squares.
                    if (moveOption == MoveOption.REQUEST_PROMOTE)
                    {
                        moveHandler.getHost().requestPromotion();
                    }
                    else
                    {
                        finishMove(fr, fc, tr, tc, moveOption);
                    }
                }

                return true;
            }

            return true;
        }


        /**
         * Ends a touch or premove move. An accepted move clears marks, removes any captured piece,
         * and is applied at once when dragged or animated when tapped. A rejected move clears
         * selection and premove marks, empties the queue in premove mode and puts a dragged piece
         * back. The touch state is reset in both cases.
         */
        void finishMove(int fr, int fc, int tr, int tc, MoveOption moveOption)
        {
            View pieceView = touchState.pieceView;

            if (MoveOption.NOT_A_MOVE != moveOption)
            {
                // Clear all marks except premove markers
                clearHighlights(63);

                // A premove that plays removes its own marker from the destination.
                if (touchState.premoveMode)
                {
                    highlightView.setMoveMarker(tr, tc, false);
                }

                // fromSquare and toSquare hold the same squares as fr, fc, tr and tc, in board
                // coordinates.
                updateBoardForMove(ChessBoard.fromSquare, ChessBoard.toSquare, moveOption);

                if (touchState.isDragging())
                {
                    // The piece was dropped on its square, no animation needed
                    applyMoveModel(pieceView, fr, fc, tr, tc, moveOption);
                    // No animation runs for a dropped piece, so rotation, check marks, side change
                    // and the host notice follow at once.
                    BoardHost host = moveHandler.getHost();

                    // The board is rotated only in OTB mode with auto-rotate on, while the host
                    // takes moves and move confirmation is off.
                    if (uiMode == UIMode.OTB && autoRotateOTB && host != null && host.acceptsMoves()
                            && !host.isMoveConfirmationOn())
                    {
                        setWhiteVantagePoint(!whiteVantagePoint);
                    }

                    toggleCheckSquares(host);
                    toggleSide();

                    if (host != null)
                    {
                        host.onBoardSettled(true);
                    }
                }
                else
                {
                    // A tapped move slides the piece from its square; touchPoint is reused to
                    // receive the offset.
                    animateMove(ChessBoard.fromSquare, ChessBoard.toSquare, moveOption, touchPoint, true);
                }
            }
            else
            {
                // Clear legal moves, selections and premove markers
                clearHighlights(71, true);

                if (touchState.premoveMode)
                {
                    premoves.clear();
                }

                if (touchState.isDragging())
                {
                    touchState.resetPiecePosition();
                }
            }

            touchState.reset();
        }


        /**
         * Negative, meaning upward. 0.09375 of the board is three quarters of a square, so an 800
         * px board gives -75 px.
         */
        private float liftOffset()
        {
            return -boardView.getBoardSize() * 0.09375F;
        }


        /**
         * Each premove marks its destination with the 0x40 flag. Dropping a premove on its own
         * square removes the whole queue and all of those markers.
         */
        private void queuePremove(QueueMove move)
        {
            // Dropping a premove on its own square clears the queue
            if (move.fr == move.tr && move.fc == move.tc)
            {
                premoves.clear();
                highlightView.clearFlags(64);
                highlightView.invalidate();

                return;
            }

            // Moves are appended in order, and playPremove takes from the front.
            premoves.add(move);
            highlightView.setMoveMarker(move.tr, move.tc, true);
            highlightView.invalidate();
        }


        /**
         * Marks the touched piece and, when legal moves are shown, toggles the 0x01 flag on each
         * target the host lists. Targets come from getFirstTarget and then getNextTarget until
         * null.
         */
        void showSelection()
        {
            highlightView.toggleSelectedPiece(ChessBoard.touchedSquare.row, ChessBoard.touchedSquare.col);

            if (showLegalMoves)
            {
                PieceHandle moves = moveHandler.getHost().getSelectionOption(ChessBoard.touchedSquare);

                if (moves != null)
                {
                    for (unnamed.Square target = moves.getFirstTarget(); target != null; target = moves.getNextTarget())
                    {
                        highlightView.toggleHighlight(target.rankIndex(), target.fileIndex());
                    }
                }
            }

            highlightView.invalidate();
        }


        TouchState getTouchState()
        {
            return touchState;
        }
    }


    /**
     * Transparent overlay that draws square marks from one byte of flag bits per square: 0x01
     * legal target, 0x02 selected-square outline, 0x04 selected piece, 0x08 in check, 0x10 check
     * edge, 0x20 last-move landing and 0x40 premove marker. Flags are kept in board coordinates
     * and converted to screen squares when drawn.
     */
    class HighlightView extends View
    {
        private GradientDrawable highlightDrawable;
        private GradientDrawable selectedPieceDrawable;
        private GradientDrawable selectedSquareDrawable;
        private GradientDrawable checkSolidDrawable;
        private GradientDrawable checkGradientDrawable;
        private GradientDrawable checkEdgeDrawable;
        private GradientDrawable landingDrawable;
        private int highlightColor;
        private int selectedPieceColor;
        private int selectedSquareColor;
        private int landingColor;
        private int checkEdgeColor;
        private int checkSolidColor;
        private int[] inCheckColors;
        /**
         * Indexed [row][col] in board coordinates, the same layout as board.
         */
        private byte[][] squareFlags;


        /**
         * Flags start clear, and colours are loaded before the drawables that use them.
         */
        public HighlightView(Context context)
        {
            super(context);

            squareFlags = new byte[8][8];

            clearAll();
            loadColors();
            buildDrawables();
        }


        private void loadColors()
        {
            inCheckColors = new int[2];

            Resources res = getContext().getResources();
            highlightColor = res.getColor(R.color.highlight_solid_color);
            selectedPieceColor = res.getColor(R.color.selected_piece_color);
            selectedSquareColor = res.getColor(R.color.selected_square_edge_color);
            checkEdgeColor = res.getColor(R.color.check_edge_color);
            checkSolidColor = res.getColor(R.color.in_check_solid_color);
            inCheckColors[0] = res.getColor(R.color.in_check_inner_color);
            inCheckColors[1] = res.getColor(R.color.in_check_outer_color);
            landingColor = res.getColor(R.color.landing_square_highlight);
        }


        /**
         * Legal targets, the selected piece and the check edge are ovals filled with the highlight
         * colour, with strokes on the last two. The selected-square outline is a transparent oval
         * with a stroke, and landings are filled rectangles. JELLY_BEAN and later get a two-colour
         * gradient for check, and lower API levels a solid oval; onDraw picks the matching one.
         */
        private void buildDrawables()
        {
            int strokeWidth = getContext().getResources().getDimensionPixelSize(R.dimen.selected_stroke_width);

            // Legal move destination square indicator
            highlightDrawable = new GradientDrawable();
            highlightDrawable.setGradientType(GradientDrawable.RADIAL_GRADIENT);
            highlightDrawable.setColor(highlightColor);
            highlightDrawable.setAlpha(Color.alpha(highlightColor));

            highlightDrawable.setShape(GradientDrawable.OVAL);

            // Selected piece indicator
            selectedPieceDrawable = new GradientDrawable();
            selectedPieceDrawable.setGradientType(GradientDrawable.RADIAL_GRADIENT);
            selectedPieceDrawable.setColor(highlightColor);
            selectedPieceDrawable.setAlpha(Color.alpha(highlightColor));

            selectedPieceDrawable.setShape(GradientDrawable.OVAL);
            selectedPieceDrawable.setStroke(strokeWidth, selectedPieceColor);

            // Outlined square of previously touched square indicator
            selectedSquareDrawable = new GradientDrawable();
            selectedSquareDrawable.setGradientType(GradientDrawable.RADIAL_GRADIENT);
            selectedSquareDrawable.setColor(Color.TRANSPARENT);
            selectedSquareDrawable.setAlpha(255);

            selectedSquareDrawable.setShape(GradientDrawable.OVAL);
            selectedSquareDrawable.setStroke(strokeWidth, selectedSquareColor);

            // Last move indicator
            landingDrawable = new GradientDrawable();
            landingDrawable.setGradientType(GradientDrawable.RADIAL_GRADIENT);
            landingDrawable.setColor(landingColor);

            landingDrawable.setShape(GradientDrawable.RECTANGLE);

            // Check edge indicator
            checkEdgeDrawable = new GradientDrawable();
            checkEdgeDrawable.setGradientType(GradientDrawable.RADIAL_GRADIENT);
            checkEdgeDrawable.setColor(highlightColor);
            checkEdgeDrawable.setAlpha(Color.alpha(highlightColor));

            checkEdgeDrawable.setShape(GradientDrawable.OVAL);
            checkEdgeDrawable.setStroke(strokeWidth, checkEdgeColor);

            // King in check indicator
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            {
                // GradientDrawable.setColors needs API 16, hence the solid fallback below.
                checkGradientDrawable = new GradientDrawable();
                checkGradientDrawable.setGradientType(GradientDrawable.RADIAL_GRADIENT);
                checkGradientDrawable.setColors(inCheckColors);
            }
            else
            {
                checkSolidDrawable = new GradientDrawable();
                checkSolidDrawable.setGradientType(GradientDrawable.RADIAL_GRADIENT);
                checkSolidDrawable.setColor(checkSolidColor);
                checkSolidDrawable.setAlpha(Color.alpha(checkSolidColor));

                checkSolidDrawable.setShape(GradientDrawable.OVAL);
                checkSolidDrawable.setStroke(strokeWidth, checkEdgeColor);
            }
        }


        /**
         * Draws at most one main mark per square, chosen by priority: legal target, selected
         * piece, check, check edge, outline, then landing or premove. A landing or premove bit
         * under a higher mark is drawn first, beneath it.
         */
        @Override
        protected void onDraw(Canvas canvas)
        {
            int boardWidth = getWidth();
            // A quarter of a square, 25 px on an 800 px view. A legal target on an empty square
            // shrinks by this on each side to a small dot, while a target holding a piece gets a
            // full-square oval.
            int inset = (int) (boardWidth / 4f / 8f);

            for (int row = 0; row < 8; row++)
            {
                for (int col = 0; col < 8; col++)
                {
                    if (squareFlags[row][col] != 0)
                    {
                        boolean isLandingSquare = false;
                        int circleInset = 0;
                        GradientDrawable drawable;

                        // The checks run in priority order, so a legal-target dot wins over any
                        // other mark on the same square.
                        if ((squareFlags[row][col] & 0x01) != 0)
                        {
                            // Square is highlighted
                            if (board[row][col] == -1)
                            {
                                circleInset = inset;
                            }

                            drawable = highlightDrawable;
                        }
                        else if ((squareFlags[row][col] & 0x04) != 0)
                        {
                            // Square is selected piece
                            drawable = selectedPieceDrawable;
                        }
                        else if ((squareFlags[row][col] & 0x08) != 0)
                        {
                            // Square is check highlight
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                            {
                                drawable = checkGradientDrawable;
                            }
                            else
                            {
                                drawable = checkSolidDrawable;
                            }
                        }
                        else if ((squareFlags[row][col] & 0x10) != 0)
                        {
                            // Square gets a check edge
                            drawable = checkEdgeDrawable;
                        }
                        else if ((squareFlags[row][col] & 0x02) != 0)
                        {
                            // Square is selected square
                            drawable = selectedSquareDrawable;
                        }
                        else if ((squareFlags[row][col] & 0x60) != 0)
                        {
                            // 0x60 covers both the landing bit 0x20 and the premove bit 0x40,
                            // which are drawn the same way.
                            isLandingSquare = true;
                            drawable = landingDrawable;
                        }
                        else
                        {
                            // No drawable flag set
                            continue;
                        }

                        // Position the drawable on the square
                        ChessBoard.setSquareRect(Square.flippedIndex(row, whiteVantagePoint),
                                Square.flippedIndexInverse(col, whiteVantagePoint), boardWidth);
                        // Same board-to-screen conversion as layoutSquare, so marks line up with
                        // pieces.
                        ChessBoard.roundSquareBounds();
                        ChessBoard.squareBounds.inset(circleInset, circleInset);
                        drawable.setBounds(ChessBoard.squareBounds);

                        if (!isLandingSquare && (squareFlags[row][col] & 0x60) != 0)
                        {
                            // Rounded again from squareRect because squareBounds was inset above;
                            // the landing underlay keeps the full square.
                            ChessBoard.roundSquareBounds();
                            landingDrawable.setBounds(ChessBoard.squareBounds);
                            landingDrawable.draw(canvas);
                        }

                        drawable.draw(canvas);
                    }
                }
            }
        }


        /**
         * Copies each saved row back; when the key is absent nothing changes.
         */
        void restoreFlags(Bundle bundle)
        {
            Object[] state = (Object[]) bundle.getSerializable("HLV_SQUARE_INFO_KEY");

            if (state != null)
            {
                for (int r = 0; r < state.length; r++)
                {
                    squareFlags[r] = Arrays.copyOf((byte[]) state[r], ((byte[]) state[r]).length);
                }
            }
        }


        /**
         * The legal-move and selected-piece bits are cleared on the live flags, so the overlay
         * loses them now as well.
         */
        void saveFlags(Bundle outState)
        {
            // Legal move and selected piece marks are not saved
            clearFlags(0x05);
            outState.putSerializable("HLV_SQUARE_INFO_KEY", squareFlags);
        }


        /**
         * The toggles use XOR, so calling one twice restores the square; callers that mean to set
         * a bit rely on an earlier clear.
         */
        void toggleHighlight(int row, int col)
        {
            squareFlags[row][col] ^= 0x01;
        }


        void toggleSelected(int row, int col)
        {
            squareFlags[row][col] ^= 0x02;
        }


        void toggleSelectedPiece(int row, int col)
        {
            squareFlags[row][col] ^= 0x04;
        }


        void toggleInCheck(int row, int col)
        {
            squareFlags[row][col] ^= 0x08;
        }


        void toggleCheckEdge(int row, int col)
        {
            squareFlags[row][col] ^= 0x10;
        }


        void toggleLanding(int row, int col)
        {
            squareFlags[row][col] ^= 0x20;
        }


        /**
         * Unlike the toggles, this sets or clears the premove bit outright, so repeated calls do
         * no harm.
         */
        void setMoveMarker(int row, int col, boolean marked)
        {
            if (marked)
            {
                squareFlags[row][col] |= 0x40;
            }
            else
            {
                squareFlags[row][col] &= ~0x40;
            }
        }


        void setLanding(int row, int col)
        {
            squareFlags[row][col] |= 0x20;
        }


        /**
         * 0xFF clears all bits on every square.
         */
        void clearAll()
        {
            clearFlags(0xFF);
        }


        // Clears the bits in 'flags' on every square
        void clearFlags(int flags)
        {
            // Keeps only the bits not named. 63 (0x3F) leaves only 0x40 and 0x80, so premove
            // markers survive, while 71 (0x47) removes legal targets, outlines, the selected piece
            // and premove markers.
            flags = ~flags;

            for (int row = 0; row < 8; row++)
            {
                for (int col = 0; col < 8; col++)
                {
                    squareFlags[row][col] &= flags;
                }
            }
        }
    }


    /**
     * One queued premove in board coordinates; Serializable so the premove list can go into a
     * Bundle.
     */
    static class QueueMove implements Serializable
    {
        final int fr;
        final int fc;
        final int tr;
        final int tc;


        QueueMove(int fr, int fc, int tr, int tc)
        {
            this.fr = fr;
            this.fc = fc;
            this.tr = tr;
            this.tc = tc;
        }
    }


    /**
     * Mutable square used for both board and screen coordinates; which one it holds depends on the
     * step of the move flow.
     */
    public static class Square
    {
        public int row;
        public int col;


        /**
         * Clamps both values into 0 to 7, so touches past the board edge pick the edge square: x
         * 850 on an 800 px board gives col 8, stored as 7.
         */
        public void set(int row, int col)
        {
            if (row < 0)
            {
                row = 0;
            }
            else if (row > 7)
            {
                row = 7;
            }

            this.row = row;

            if (col < 0)
            {
                col = 0;
            }
            else if (col > 7)
            {
                col = 7;
            }

            this.col = col;
        }


        /**
         * Converts between board and screen coordinates in either direction. With White at the
         * bottom only the row is mirrored, and with Black at the bottom only the col, so applying
         * it twice returns the original.
         */
        void flip(boolean flipped)
        {
            if (flipped)
            {
                row = 7 - row;
            }
            else
            {
                col = 7 - col;
            }
        }


        boolean isSameAs(Square s)
        {
            return (this.row == s.row && this.col == s.col);
        }


        /**
         * Maps a board row to a screen row; it is mirrored when White is at the bottom.
         */
        static int flippedIndex(int index, boolean flipped)
        {
            return flipped ? (7 - index) : index;
        }


        /**
         * Maps a board col to a screen col; it is mirrored when Black is at the bottom.
         */
        static int flippedIndexInverse(int index, boolean flipped)
        {
            return !flipped ? (7 - index) : index;
        }
    }


    /**
     * Draws the board tiles and the file and rank labels. It also holds static geometry and
     * squares that ChessSet uses during layout, touch handling and drawing.
     */
    @SuppressLint("ViewConstructor")
    public static class ChessBoard extends View
    {
        public enum TileType
        {
            WOOD, MARBLE, CLASSIC_LIGHT, CLASSIC_DARK
        }

        /**
         * Static and shared. setSquareRect and roundSquareBounds write them and callers read them
         * right away, so a value lasts only until the next call.
         */
        public static RectF squareRect = new RectF();
        public static Rect squareBounds = new Rect();
        /**
         * These static squares carry a move's start, target and touched square between onDown, the
         * lift handling, completePromotion and playPremove; every ChessSet in the process shares
         * them.
         */
        static Square fromSquare = new Square();
        static Square toSquare = new Square();
        static Square touchedSquare = new Square();

        RectF cellRect;
        Rect cellBounds;
        private int boardSize = 0;
        private int boardHeight = 0;
        private final float coordTextSize;
        private final float coordPadding;
        private final boolean rtl;
        private ChessSet chessSet;
        private Paint textPaint;
        private float squareTextHeight;
        private TileRenderer renderer;
        private TileType tileType;


        /**
         * RTL is read from the first configured locale on API 24 and later, and from config.locale
         * below that. The stored tile type must be a TileType name, or valueOf throws.
         */
        public ChessBoard(Context context, ChessSet chessSet)
        {
            super(context);

            this.chessSet = chessSet;
            cellRect = new RectF();
            cellBounds = new Rect();

            Resources resources = context.getResources();
            coordTextSize = resources.getDimension(R.dimen.board_coordinate_text_size);
            coordPadding = resources.getDimension(R.dimen.board_coordinate_padding);
            Configuration config = resources.getConfiguration();
            rtl = TextUtilsCompat.getLayoutDirectionFromLocale((Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                ? config.getLocales().get(0) : config.locale) == View.LAYOUT_DIRECTION_RTL;
            initPaint();

            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            String defaultTile = context.getString(R.string.boardSkin_defaultPreference);
            tileType = TileType.valueOf(pref.getString("tileType", defaultTile));

            createRenderer();
        }


        /**
         * The height of "I" is the cap height used to place rank labels below the top of their
         * square.
         */
        private void initPaint()
        {
            textPaint = new Paint();
            textPaint.setTextSize(coordTextSize);

            Rect textSizeRect = new Rect();
            textPaint.getTextBounds("I", 0, 1, textSizeRect);
            squareTextHeight = textSizeRect.height();
        }


        /**
         * Tries to draw every tile from the renderer's cache; the first tile it cannot draw
         * switches the whole board to the quick square images. A renderer that is not ready starts
         * loading first and then draws the quick images.
         */
        @Override
        protected void onDraw(Canvas canvas)
        {
            // Cell (0, 0) gives the renderer one square's size, which loadTiles uses as the image
            // size.
            setCellRect(0, 0);
            renderer.setBounds(cellRect);

            if (renderer.isDrawable())
            {
                drawTiles:
                for (int row = 0; row < 8; row++)
                {
                    for (int col = 0; col < 8; col++)
                    {
                        setCellRect(row, col);
                        setCellBounds();

                        if (!renderer.drawTile(row, col, cellBounds, canvas))
                        {
                            drawSquares(canvas);
                            break drawTiles;
                        }
                    }
                }
            }
            else
            {
                // After startTileLoad, isDrawable reports ready, so the next draw tries the cached
                // path.
                renderer.startTileLoad();
                drawSquares(canvas);
            }

            drawCoordinates(canvas);
        }


        private void drawCoordinates(Canvas canvas)
        {
            boolean whiteVantagePoint = chessSet.isWhiteVantagePoint();
            textPaint.setTextAlign(rtl ? Paint.Align.LEFT : Paint.Align.RIGHT);
            // Each label sits near a corner of its own square: file letters along the bottom edge,
            // and rank numbers along the left edge, or the right edge in RTL.
            float squareTextWidth = getBoardSize() / 8f;
            float txtY = getBoardSize() - coordPadding;

            for (int c = 0; c < 8; c++)
            {
                textPaint.setColor(((c & 0x1) == 0x1) ? renderer.darkColor : renderer.lightColor);
                // 97 is 'a', so with White at the bottom the files run a to h from left to right,
                // and h to a otherwise. Colours alternate with column parity, so each label
                // contrasts with its square.
                canvas.drawText(
                        String.valueOf((char) (whiteVantagePoint ? (c + 97) : ('h' - c))),
                        (rtl ? (c * squareTextWidth + coordPadding) : ((c + 1) * squareTextWidth - coordPadding)),
                        txtY,
                        textPaint);
            }

            textPaint.setTextAlign(rtl ? Paint.Align.RIGHT : Paint.Align.LEFT);
            float txtX = rtl ? getBoardSize() - coordPadding : coordPadding;
            int rowOffset = rtl ? 1 : 0;

            for (int r = 0; r < 8; r++)
            {
                // With White at the bottom the top row is labelled 8.
                textPaint.setColor(((r & 0x1) == rowOffset) ? renderer.darkColor : renderer.lightColor);
                canvas.drawText(
                        String.valueOf(whiteVantagePoint ? (8 - r) : (r + 1)),
                        txtX,
                        r * squareTextWidth + coordPadding + squareTextHeight,
                        textPaint);
            }
        }


        /**
         * Draws the squares with the renderer's quick images, stopping at the first tile the
         * renderer cannot draw; the base renderer can draw none.
         */
        private void drawSquares(Canvas canvas)
        {
            for (int row = 0; row < 8; row++)
            {
                for (int col = 0; col < 8; col++)
                {
                    setCellRect(row, col);

                    if (!renderer.drawTileF(row, col, cellRect, canvas))
                    {
                        return;
                    }
                }
            }
        }


        private void setCellRect(int row, int col)
        {
            float tileSize = getWidth() / 8f;
            cellRect.set(col * tileSize, row * tileSize, (col + 1) * tileSize, (row + 1) * tileSize);
        }


        private void setCellBounds()
        {
            cellRect.roundOut(cellBounds);
        }


        /**
         * Writes the screen rectangle of one square into the shared squareRect; a square is
         * boardWidth / 8 wide.
         */
        public static void setSquareRect(int row, int col, int boardWidth)
        {
            float squareSize = boardWidth / 8f;
            squareRect.set(col * squareSize, row * squareSize, (col + 1) * squareSize, (row + 1) * squareSize);
        }


        public static void roundSquareBounds()
        {
            squareRect.roundOut(squareBounds);
        }


        /**
         * Pixel to screen square: y picks the row and x the col. x 250, y 730 on an 800 px board
         * gives row 7, col 2.
         */
        static void setToSquare(float x, float y, int boardWidth)
        {
            toSquare.set((int) (y / (boardWidth / 8f)), (int) (x / (boardWidth / 8f)));
        }


        static void setFromSquare(float x, float y, int boardWidth)
        {
            fromSquare.set((int) (y / (boardWidth / 8f)), (int) (x / (boardWidth / 8f)));
        }


        /**
         * Pixel offset between two squares in screen coordinates.
         */
        void computeOffset(Square pos, Square dest, PointF drawPoint)
        {
            float squareWidth = getBoardSize() / 8f;
            drawPoint.set((dest.col - pos.col) * squareWidth, (dest.row - pos.row) * squareWidth);
        }


        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
        {
            int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
            int measuredHeight = MeasureSpec.getSize(heightMeasureSpec);

            // The renderer gets the new and the old sizes before the old ones are overwritten.
            renderer.resetTiles(measuredWidth, measuredHeight, boardSize, boardHeight);

            this.boardSize = measuredWidth;
            this.boardHeight = measuredHeight;

            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }


        int getBoardSize()
        {
            return boardSize;
        }


        public TileType getTileType()
        {
            return tileType;
        }


        /**
         * Saves the choice, swaps in a new renderer and redraws.
         */
        public void setTileType(TileType tileType)
        {
            this.tileType = tileType;
            PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putString(
                    "tileType", tileType.toString()).apply();
            createRenderer();
            invalidate();
        }


        private void createRenderer()
        {
            switch (tileType)
            {
                case MARBLE:
                    this.renderer = new MarbleTileRenderer();
                    break;

                case WOOD:
                    this.renderer = new WoodTileRenderer();
                    break;

                case CLASSIC_LIGHT:
                    this.renderer = new ClassicTileRenderer(
                            R.drawable.classic_tan_square,
                            R.drawable.classic_light_brown_square,
                            R.color.tan_square,
                            R.color.light_brown_square);
                    break;

                case CLASSIC_DARK:
                    this.renderer = new ClassicTileRenderer(
                            R.drawable.classic_cream_square,
                            R.drawable.classic_dark_green_square,
                            R.color.cream_square,
                            R.color.dark_green_square);
                    break;
            }
        }


        /**
         * Base renderer: drawTile draws from cached tiles, drawTileF draws quick tiles and by
         * default declines, and isDrawable tells onDraw whether to try the cached path.
         */
        abstract static class TileRenderer
        {
            /**
             * Screen-cell pattern: positive on cells where row + col is even and negative where it
             * is odd. The sign picks light or dark, and the size, 1 to 4, picks one of four tile
             * images.
             */
            static final byte[][] tilePattern = {
                    {1, -4, 3, -2, 4, -1, 3, -2},
                    {-1, 2, -3, 1, -4, 2, -3, 4},
                    {4, -1, 2, -3, 1, -4, 2, -3},
                    {-4, 3, -2, 4, -1, 3, -2, 1},
                    {1, -4, 3, -2, 4, -1, 3, -2},
                    {-1, 2, -3, 1, -4, 2, -3, 4},
                    {4, -1, 2, -3, 1, -4, 2, -3},
                    {-4, 3, -2, 4, -1, 3, -2, 1}
            };
            /**
             * One square's pixel size, set from onDraw through setBounds.
             */
            final Rect tileBounds = new Rect();
            int lightColor = Color.WHITE;
            int darkColor = Color.BLACK;


            /**
             * Rounds outward to whole pixels.
             */
            void setBounds(RectF cellRect)
            {
                cellRect.roundOut(tileBounds);
            }


            abstract void resetTiles(int width, int height, int oldWidth, int oldHeight);


            boolean isDrawable()
            {
                return true;
            }


            abstract boolean drawTile(int row, int col, Rect bounds, Canvas canvas);


            boolean drawTileF(int row, int col, RectF rect, Canvas canvas)
            {
                return false;
            }


            void startTileLoad()
            {
            }
        }


        /**
         * Draws one of two fixed drawables per cell, chosen by the pattern's sign. It needs no
         * loading, so its cached path never falls back.
         */
        class ClassicTileRenderer extends TileRenderer
        {
            int darkResId;
            int lightResId;
            private Drawable lightDrawable;
            private Drawable darkDrawable;
            private Drawable currentDrawable;


            ClassicTileRenderer(
                    int lightSquareResId,
                    int darkSquareResId,
                    int lightColorId,
                    int darkColorId)
            {
                lightResId = lightSquareResId;
                darkResId = darkSquareResId;
                darkDrawable = getResources().getDrawable(this.darkResId);
                lightDrawable = getResources().getDrawable(this.lightResId);
                lightColor = getResources().getColor(lightColorId);
                darkColor = getResources().getColor(darkColorId);
            }


            @Override
            void resetTiles(int width, int height, int oldWidth, int oldHeight)
            {
            }


            @Override
            boolean drawTile(int row, int col, Rect bounds, Canvas canvas)
            {
                // Draw two types of tiles from a single pattern
                currentDrawable = (tilePattern[row][col] < 0) ? darkDrawable : lightDrawable;
                currentDrawable.setBounds(bounds.left, bounds.top, bounds.right, bounds.bottom);
                currentDrawable.draw(canvas);

                return true;
            }
        }


        /**
         * Draws cells from eight grain images, four light and four dark. Full-size tiles load in
         * the background into the memory cache under keys "square0" onward; until all are there,
         * cells are drawn from small images decoded on each call.
         */
        class WoodTileRenderer extends TileRenderer
        {
            /**
             * True until a load is started for the current size; resetTiles sets it again on every
             * measure.
             */
            boolean needsLoad = true;
            int[] woodSmallResIds;
            int[] woodResIds;
            Paint paint = null;
            ImageLoader imageLoader;
            MemoryCache imageCache;


            WoodTileRenderer()
            {
                imageLoader = ImageLoader.getInstance();
                imageCache = imageLoader.getMemoryCache();

                setWoodResIds();

                lightColor = getResources().getColor(R.color.wood_light_color);
                darkColor = getResources().getColor(R.color.wood_dark_color);
            }


            private void setWoodResIds()
            {
                woodSmallResIds = new int[]{
                        R.drawable.grain_01_30dp,
                        R.drawable.grain_02_30dp,
                        R.drawable.grain_03_30dp,
                        R.drawable.grain_04_30dp,
                        R.drawable.grain_dark_01_30dp,
                        R.drawable.grain_dark_02_30dp,
                        R.drawable.grain_dark_03_30dp,
                        R.drawable.grain_dark_04_30dp
                };
                woodResIds = new int[]{
                        R.drawable.grain_01,
                        R.drawable.grain_02,
                        R.drawable.grain_03,
                        R.drawable.grain_04,
                        R.drawable.grain_dark_01,
                        R.drawable.grain_dark_02,
                        R.drawable.grain_dark_03,
                        R.drawable.grain_dark_04
                };
            }


            @Override
            void resetTiles(int width, int height, int oldWidth, int oldHeight)
            {
                needsLoad = true;
            }


            @Override
            boolean drawTileF(int row, int col, RectF cellRect, Canvas canvas)
            {
                if (canvas == null)
                {
                    return false;
                }

                // The small image is decoded from resources for this cell; a failed decode returns
                // false and stops drawSquares.
                Bitmap bitmap = BitmapFactory.decodeResource(getResources(), woodSmallResIds[tileIndex(row, col)]);

                if (bitmap != null)
                {
                    canvas.drawBitmap(bitmap, null, cellRect, getPaint());

                    return true;
                }

                return false;
            }


            /**
             * Draws a cached full-size tile scaled into the cell bounds.
             */
            @Override
            boolean drawTile(int row, int col, Rect cellBounds, Canvas canvas)
            {
                // The cache key uses the same index as loadTiles' k; a miss returns false, so
                // onDraw falls back to small images.
                Bitmap bitmap = imageCache.get("square" + String.valueOf(tileIndex(row, col)));

                if (bitmap == null)
                {
                    return false;
                }

                canvas.drawBitmap(bitmap, null, cellBounds, getPaint());

                return true;
            }


            @Override
            boolean isDrawable()
            {
                return !needsLoad;
            }


            /**
             * needsLoad goes false before loading, so later draws do not start the load again.
             * Until the tiles arrive, drawTile misses and the small images are used.
             */
            @Override
            void startTileLoad()
            {
                needsLoad = false;
                loadTiles();
            }


            /**
             * Starts one asynchronous load per tile image; the board redraws when the last one is
             * cached.
             */
            private void loadTiles()
            {
                // Tiles load at one square's size, as set by setBounds in onDraw.
                ImageSize cellSize = new ImageSize(tileBounds.width(), tileBounds.height());

                ChessApplication.clearCacheWithPrefix("square");

                for (int k = 0; k < woodResIds.length; k++)
                {
                    String squareResUri = "drawable://" + woodResIds[k];
                    final int finalK = k;
                    imageLoader.loadImage(squareResUri, cellSize, new SimpleImageLoadingListener()
                    {
                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap enqueuedBitmap)
                        {
                            // Redraw once every tile is cached
                            if (cacheTile(enqueuedBitmap, finalK))
                            {
                                ChessBoard.this.invalidate();
                            }
                        }
                    });
                }
            }


            /**
             * Synchronized, so storing a tile and checking for completeness happen as one step.
             * Returns true once every tile key is cached, which is when the board redraws.
             */
            private synchronized boolean cacheTile(Bitmap bitmap, int k)
            {
                imageCache.put("square" + String.valueOf(k), bitmap);

                for (int i = 0; i < woodResIds.length; i++)
                {
                    if (imageCache.get("square" + String.valueOf(i)) == null)
                    {
                        return false;
                    }
                }

                return true;
            }


            /**
             * Light codes 1 to 4 give indices 0 to 3 and dark codes -1 to -4 give 4 to 7, so -2
             * gives 5, grain_dark_02.
             */
            int tileIndex(int row, int col)
            {
                return tilePattern[row][col] > 0 ? (tilePattern[row][col] - 1) : (3 - tilePattern[row][col]);
            }


            Paint getPaint()
            {
                return paint;
            }


            void setPaint(Paint paint)
            {
                this.paint = paint;
            }
        }


        /**
         * Uses four marble images for both colours and tells light from dark by a colour filter on
         * a shared Paint instead of by separate images.
         */
        class MarbleTileRenderer extends WoodTileRenderer
        {
            private final ColorMatrixColorFilter darkFilter;
            private final ColorMatrixColorFilter lightFilter;


            MarbleTileRenderer()
            {
                super();

                setMarbleResIds();
                darkFilter = createInvertFilter();
                lightFilter = createMarbleFilter();
                // Marble needs a Paint to carry its filters, while the wood renderer draws with a
                // null Paint.
                setPaint(new Paint());

                lightColor = getResources().getColor(R.color.marble_light_color);
                darkColor = getResources().getColor(R.color.marble_dark_color);
            }


            private void setMarbleResIds()
            {
                woodSmallResIds = new int[]{
                        R.drawable.marble_01_30dp,
                        R.drawable.marble_02_30dp,
                        R.drawable.marble_03_30dp,
                        R.drawable.marble_04_30dp
                };
                woodResIds = new int[]{
                        R.drawable.marble_01,
                        R.drawable.marble_02,
                        R.drawable.marble_03,
                        R.drawable.marble_04
                };
            }


            /**
             * Inverts each colour channel so that c becomes 255 - c, keeping alpha; 200 becomes
             * 55.
             */
            private ColorMatrixColorFilter createInvertFilter()
            {
                return new ColorMatrixColorFilter(
                        new float[]{
                                -1, 0, 0, 0, 255,
                                0, -1, 0, 0, 255,
                                0, 0, -1, 0, 255,
                                0, 0, 0, 1, 0
                        });
            }


            /**
             * Adds 28.05 to each channel, then blends 72 percent of the result with 28 percent of
             * the tint; postConcat applies the blend after the offset. Red 100 becomes 0.72 times
             * 128.05 plus 0.28 times 137, about 130.6.
             */
            private ColorMatrixColorFilter createMarbleFilter()
            {
                // Brighten, then blend toward a warm tint
                ColorMatrix matrix = new ColorMatrix(new float[]{
                        1, 0, 0, 0, 28.05f,
                        0, 1, 0, 0, 28.05f,
                        0, 0, 1, 0, 28.05f,
                        0, 0, 0, 1, 0
                });
                float[] tint = new float[]{137f, 126f, 113f};
                float[] tintOffsets = new float[3];

                for (int i = 0; i < 3; i++)
                {
                    tintOffsets[i] = tint[i] * 0.27999997f;
                }

                float[] blendMatrix = new float[]{
                        0.72f, 0, 0, 0, tintOffsets[0],
                        0, 0.72f, 0, 0, tintOffsets[1],
                        0, 0, 0.72f, 0, tintOffsets[2],
                        0, 0, 0, 1, 0
                };

                matrix.postConcat(new ColorMatrix(blendMatrix));

                return new ColorMatrixColorFilter(matrix);
            }


            /**
             * Has a side effect: it sets the Paint's filter for this cell, so it must run before
             * the bitmap is drawn. In drawTile and drawTileF the index is computed before
             * getPaint() is read. Both signs map to 0 to 3, so -3 gives 2.
             */
            @Override
            int tileIndex(int row, int col)
            {
                int code = tilePattern[row][col];

                // Light and dark squares get different filters
                if (code > 0)
                {
                    getPaint().setColorFilter(lightFilter);
                    code--;
                }
                else
                {
                    getPaint().setColorFilter(darkFilter);
                    code = Math.abs(code) - 1;
                }

                return code;
            }
        }
    }

}
