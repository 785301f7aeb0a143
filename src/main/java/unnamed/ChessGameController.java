/*
 * Runs a chess game for the board view. Board callbacks turn taps and text moves into moves on a
 * live ChessBoard, and each move is formatted, recorded in a MoveTree and reported to views held
 * by weak reference. While a game is browsed, a second ChessBoard is swapped in so the live
 * position stays intact, and the board's move callback is detached until browsing returns to the
 * current node. A ChessClock is stopped and started around each move, using turn flags derived
 * from the side to move and the player's colour. State is saved to and restored from a Bundle, and
 * the inner session turns a turn-based match's data bytes into the move tree and back.
 */
package unnamed;

import android.graphics.Point;
import android.os.Bundle;

import com.elnodor.craft.beautifulchess.ChessClock;
import com.elnodor.craft.beautifulchess.ChessGameFragment;
import com.elnodor.craft.beautifulchess.ChessLogic.GameOutcome;
import com.elnodor.craft.beautifulchess.ChessLogic.Piece;
import com.elnodor.craft.beautifulchess.ChessLogic.Promote;
import com.elnodor.craft.beautifulchess.ChessSet;
import com.elnodor.craft.beautifulchess.MoveOption;
import com.elnodor.craft.beautifulchess.MoveTree;
import com.elnodor.craft.beautifulchess.PlayerHudFragment;
import com.elnodor.craft.beautifulchess.PlayerManager;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatch;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Comparator;

public class ChessGameController implements BoardHost {
    /**
     * Both references wrap the same fragment under its two view interfaces. Being weak, they can
     * clear, so the code fetches and null-checks them before each use.
     */
    private WeakReference<GameView2> viewRef;
    private WeakReference<GameView> boardRef;

    /**
     * primaryPosition is the live game. secondaryPosition is swapped in only while navigateTo
     * shows a browsed position, so browsing does not overwrite the live game.
     */
    private ChessBoard primaryPosition, secondaryPosition;
    private ChessSet board;
    /**
     * Scratch squares reused by loadPosition to highlight the shown move; they are overwritten on
     * each load.
     */
    private ChessSet.Square fromSquare, toSquare;

    /** Notation of the last played move */
    private String lastMoveSan, lastMoveText;
    /** Turn flags: 0x01 when white is to move, 0x10 when the side to move is player 1 */
    private int boardFlags;
    /**
     * When on, a user's board move is held back: commitMove skips the game-state checks, and
     * onBoardSettled asks the view to confirm. onMoveConfirmed then finishes the move.
     */
    private boolean moveConfirmationOn = false;
    /** The current game UI mode */
    private ChessSet.UIMode uiMode = defaultMode;
    /** Is player playing White? */
    private boolean playerOnWhite = true;
    /** Is current game Chess960? */
    private boolean chess960 = false;
    /** Whether loading a position also commits it */
    private boolean syncOnLoad = true;
    /** Whether game outcomes are reported to the view */
    private boolean notifyOutcomes = true;
    /** Set while a new game is being started; skips highlighting the last move */
    private boolean pendingLoad = false;
    /** Set when a move is submitted, cleared once the board settles */
    public boolean engineBusy = false;

    /**
     * A single handle that getSelectionOption fills and returns on each call, so callers get the
     * same instance and its contents change with the next selection.
     */
    private final PieceHandle selectionHandle;
    public final ChessClock clock;
    public final MultiplayerSession session;
    /**
     * Holds the moves from a root FEN, with a current node and a separate browse node;
     * restoreState replaces it wholesale.
     */
    private MoveTree moveTree = new MoveTree();

    /**
     * UNDEFINED until one of the start methods or restoreState sets a mode.
     */
    private static final ChessSet.UIMode defaultMode = ChessSet.UIMode.UNDEFINED;

    /**
     * The board is given this controller as its move callback and the view reference for flipping.
     */
    public ChessGameController(ChessSet board, ChessGameFragment fragment) {
        this.viewRef = new WeakReference<GameView2>(fragment);
        this.boardRef = new WeakReference<GameView>(fragment);
        this.primaryPosition = new ChessBoard(this);
        this.secondaryPosition = new ChessBoard(this);
        this.board = board;
        this.fromSquare = new ChessSet.Square();
        this.toSquare = new ChessSet.Square();
        board.setUciCallback(this);
        board.setFlippable(this.boardRef);
        this.selectionHandle = new PieceHandle();
        this.clock = new ChessClock();
        this.session = new MultiplayerSession();
    }

    /**
     * Clears any match id, drops premoves and marks a fresh load so loadPosition shows no
     * last-move highlight. Afterwards the move tree is rooted at the loaded position and the list
     * emptied. Returns false when the FEN is rejected.
     */
    public boolean startOtbGame(String fen, boolean chess960, boolean playerOnWhite) {
        clearSession(ChessSet.UIMode.OTB);
        board.setUciCallback(this);
        board.clearPremoves();
        pendingLoad = true;
        boolean result = startOtbPosition(fen, chess960, playerOnWhite, true);
        refreshMoveView();
        return result;
    }

    private boolean startOtbPosition(String fen, boolean chess960, boolean playerOnWhite, boolean orientation) {
        this.uiMode = ChessSet.UIMode.OTB;
        board.setUimode(this.uiMode);
        this.playerOnWhite = playerOnWhite;
        board.setPlayer1OnWhite(playerOnWhite);
        // pendingLoad is true right after startOtbGame sets it. loadPosition clears it only on the
        // path without a highlight.
        return loadPosition(fen, chess960, orientation, pendingLoad);
    }

    public boolean startAnalysis(String fen, boolean chess960) {
        clearSession(ChessSet.UIMode.ANALYSIS);
        board.setUciCallback(this);
        board.clearPremoves();
        pendingLoad = true;
        boolean result = startAnalysisPosition(fen, chess960, true);
        refreshMoveView();
        return result;
    }

    /**
     * Here the side argument is also passed as the orientation, so startAnalysis, passing true for
     * both, shows White at the bottom with player 1 there.
     */
    private boolean startAnalysisPosition(String fen, boolean chess960, boolean playerOnWhite) {
        this.uiMode = ChessSet.UIMode.ANALYSIS;
        board.setUimode(this.uiMode);
        this.playerOnWhite = playerOnWhite;
        board.setPlayer1OnWhite(playerOnWhite);
        return loadPosition(fen, chess960, playerOnWhite, pendingLoad);
    }

    /**
     * Switches to analysis mode without loading a new position
     */
    public void resumeAnalysis() {
        // Unlike the start methods, neither the move tree nor the position is touched; only the
        // callback, premoves, load flag and mode change.
        board.setUciCallback(this);
        board.clearPremoves();
        pendingLoad = false;
        this.uiMode = ChessSet.UIMode.ANALYSIS;
        board.setUimode(this.uiMode);
    }

    public boolean startGame(ChessSet.UIMode uiMode, String fen, boolean chess960, boolean playerOnWhite) {
        // Remote games keep their session, because createGame sets the match id before calling
        // here and clearing would drop it.
        if(uiMode != ChessSet.UIMode.REMOTE)
            clearSession(uiMode);
        board.setUciCallback(this);
        board.clearPremoves();
        pendingLoad = true;
        // playerOnWhite is passed twice, so the player's own side is also the side drawn at the
        // bottom.
        boolean result = startGameMode(uiMode, fen, chess960, playerOnWhite, playerOnWhite);
        refreshMoveView();
        return result;
    }

    private boolean startGameMode(ChessSet.UIMode uiMode, String fen, boolean chess960, boolean playerOnWhite, boolean orientation) {
        this.uiMode = uiMode;
        board.setUimode(uiMode);
        this.playerOnWhite = playerOnWhite;
        board.setPlayer1OnWhite(playerOnWhite);
        return loadPosition(fen, chess960, orientation, pendingLoad);
    }

    /**
     * Loads fen into whichever board primaryPosition currently refers to (the spare one during
     * navigateTo) and pushes it to the board view. On a rejected FEN it reports a non-fatal error
     * and returns false; by then the view's orientation has been set, but the board view is not
     * redrawn.
     */
    private boolean loadPosition(String fen, boolean chess960, boolean orientation, boolean freshStart) {
        this.chess960 = chess960;
        primaryPosition.setChess960(chess960);
        primaryPosition.clearPosition();
        try {
            GameView gameView = boardRef.get();
            if(gameView != null)
                gameView.setPlayer1AtBottom(orientation == playerOnWhite);
        } catch (NullPointerException npe) {
        }
        // Click blocking follows the session, which blocks only in remote mode.
        board.setBlockClicks(session.isBlockingClicks());
        if(!primaryPosition.loadFen(fen)) {
            ErrorReporter.report(new Exception("Android Non-fatal error: board failed to set up for: " + fen));
            return false;
        }
        // With syncOnLoad on, the loaded position gets its attacks computed and its game state
        // checked without a new move being recorded. navigateTo turns this off when loading a
        // browsed position into the spare board.
        if(syncOnLoad)
            commitMove(false, false);
        // Outside a fresh start, the last move of the shown position is highlighted and the method
        // returns early. pendingLoad stays as it was on that path.
        if(!freshStart) {
           String moveText = getShownMove();
            if(moveText != null) {
                // The first two characters of the shown move name the source square and the rest
                // the target; both are reduced by one to the board's zero-based row and column.
                fromSquare.set(Square.rankOf(moveText) - 1, Square.fileOf(moveText) - 1);
                String targetMove = moveText.substring(2);
                toSquare.set(Square.rankOf(targetMove) - 1, Square.fileOf(targetMove) - 1);
                board.setPosition(primaryPosition.getBoard(), primaryPosition.isWhiteToMove(), orientation, fromSquare, toSquare);
                return true;
            }
        }
        // Reached on fresh starts and when there is no shown move, so no square is highlighted.
        pendingLoad = false;
        board.setPosition(primaryPosition.getBoard(), primaryPosition.isWhiteToMove(), orientation, null, null);
        return true;
    }

    private void refreshMoveView() {
        // Roots the tree at the position just loaded, discarding earlier moves, and empties the
        // view's move list.
        moveTree.resetTo(primaryPosition.getFen());
        GameView2 gameView2 = viewRef.get();
        if(gameView2 != null)
            gameView2.onMoveListChanged("");
    }

    /**
     * In game modes this first leaves any browsed position and reattaches the callback, so the
     * move applies to the live game. engineBusy stays set until the board settles.
     */
    public boolean submitMove(String moveUci) {
        ensureEngineLive();
        engineBusy = true;
        return board.tryMove(moveUci);
    }

    /**
     * Starts a new game in the current mode with the sides swapped
     *
     * @return always false
     */
    public boolean restartGame() {
        // OTB and computer games restart with a null FEN and the player's colour flipped; other
        // modes do nothing.
        switch(uiMode) {
            case OTB:
                startOtbGame(null, this.chess960, !this.playerOnWhite);
                break;
            case VS_COMPUTER:
                startGame(ChessSet.UIMode.VS_COMPUTER, null, this.chess960, !this.playerOnWhite);
                break;
            case UNDEFINED:
            case ANALYSIS:
            case REMOTE:
                break;
        }
        return false;
    }

    public BoardControl getBoardControl() {
        return board;
    }

    public ChessSet.UIMode getUiMode() {
        return uiMode;
    }

    public void setUiMode(ChessSet.UIMode uiMode) {
        this.uiMode = uiMode;
    }

    public String getStartFen() {
        return moveTree.getRootFen();
    }

    public String getMoveText() {
        return moveTree.getMoveText();
    }

    public boolean hasNoMoves() {
        return moveTree.hasNoMoves();
    }

    /**
     * Order matters. The mode, colour and variant must be set before loadFen, which dispatches on
     * the mode, and the board's saved state comes first so loadFen reads its vantage point. The
     * session is restored last so its click blocking replaces what loadPosition set.
     */
    public void restoreState(Bundle inState) {
        String uiModeName = inState.getString("CF_UI_MODE_KEY");
        if(uiModeName != null)
            uiMode = ChessSet.UIMode.valueOf(uiModeName);
        playerOnWhite = inState.getBoolean("CF_IS_PLAYER_ON_WHITE_KEY");
        chess960 = inState.getBoolean("CF_IS_960_KEY");

        moveTree = MoveTree.fromBytes(inState.getByteArray("CF_MOVE_TREE"));
        // A tree without a root falls back to the standard starting position.
        if(moveTree.getRootFen() == null)
            moveTree.resetTo("rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1");
        board.restoreState(inState);
        loadFen(moveTree.getFen());
        primaryPosition.setChess960Id(inState.getInt("CF_960_Index"));
        // In game modes this may replace the shown position with the browsed one.
        restoreEngine(inState);
        clock.restoreState(inState.getBundle("CF_chessClock"));
        session.restoreFromBundle(inState);
    }

    private void loadFen(String fen) {
        // The board's current vantage point is kept as the orientation, so reloading does not flip
        // the board.
        boolean orientation = board.isWhiteVantagePoint();
        switch (uiMode) {
            case UNDEFINED:
                break;
            case OTB:
                startOtbPosition(fen, chess960, playerOnWhite, orientation);
                break;
            case ANALYSIS:
                startAnalysisPosition(fen, chess960, orientation);
                break;
            case VS_COMPUTER:
            case REMOTE:
                startGameMode(uiMode, fen, chess960, playerOnWhite, orientation);
                break;
        }
    }

    /**
     * Undoes one ply. The clock of the side to move is stopped, the current node removed, the
     * previous position reloaded and the clock restarted for the side now to move. A piece
     * captured by the removed move is taken off the captured display using the restored side's
     * flags, since that side made the capture.
     */
    public void takeBack() {
        tickClocks();
        MoveTree.MoveNode move = moveTree.removeCurrent();
        if(move != null)
            loadFen(moveTree.getFen());
        // In OTB with auto-rotate the board turns back, even when there was no move to remove.
        if(uiMode == ChessSet.UIMode.OTB && board.getAutoRotateOTB())
            board.toggleVantagePoint();
        startClock();
        if(move != null && move.capturedPiece != Piece.NONE) {
            GameView gameView = boardRef.get();
            if(gameView != null)
                gameView.updateCapturedPiece(move.capturedPiece, false, computeBoardFlags());
        }

        GameView2 gameView2 = viewRef.get();
        if(gameView2 != null)
            gameView2.onMoveListChanged(moveTree.getNotation());
    }

    /**
     * Undoes two plies, such as the player's move and the reply, using the same clock handling as
     * takeBack.
     */
    public void takeBackTurn() {
        tickClocks();
        MoveTree.MoveNode lastMove = moveTree.removeCurrent();
        MoveTree.MoveNode currentMove = moveTree.removeCurrent();
        // With fewer than two plies nothing is undone: a single removed node is attached again and
        // the position is not reloaded.
        if(currentMove != null)
            loadFen(moveTree.getFen());
        else if(lastMove != null)
            moveTree.attachNode(lastMove);
        startClock();
        GameView gameView = boardRef.get();
        if(gameView != null && currentMove != null) {
            // After two plies the side to move made currentMove, so lastMove's capture belongs to
            // the opponent, whose flags are the current ones XOR 0x11.
            if(lastMove != null && lastMove.capturedPiece != Piece.NONE)
                gameView.updateCapturedPiece(lastMove.capturedPiece, false, computeBoardFlags() ^ 0x11);
            if(currentMove.capturedPiece != Piece.NONE)
                gameView.updateCapturedPiece(currentMove.capturedPiece, false, computeBoardFlags());
        }

        GameView2 gameView2 = viewRef.get();
        if(gameView2 != null)
            gameView2.onMoveListChanged(moveTree.getNotation());
    }

    public void saveState(Bundle outState) {
        outState.putString("CF_UI_MODE_KEY", uiMode.name());
        outState.putBoolean("CF_IS_PLAYER_ON_WHITE_KEY", playerOnWhite);
        outState.putBoolean("CF_IS_960_KEY", chess960);
        outState.putInt("CF_960_Index", primaryPosition.getChess960Id());
        outState.putByteArray("CF_MOVE_TREE", moveTree.toBytes());
        board.saveState(outState);
        outState.putBundle("CF_chessClock", clock.saveState());
        session.saveToBundle(outState);
    }

    /**
     * Runs after formatMove has set lastMoveSan, so the tree stores the SAN with its check suffix
     * together with the position after the move and any captured piece. When addMove returns
     * false, the tree moves to the move matching that SAN instead.
     */
    private void syncMoves(String move) {
        if(!moveTree.addMove(move, lastMoveSan, primaryPosition.toFen(), primaryPosition.getCapturedPiece()))
            moveTree.goToMove(lastMoveSan);
    }

    private void formatMove(String move) {
        if(move == null)
            throw new RuntimeException("User sending a null move");
        // The suffix is "#" for checkmate, "+" for check and nothing otherwise, which needs
        // attacks computed beforehand.
        lastMoveSan = board.toSan(move) + (primaryPosition.isInCheck() ? primaryPosition.isCheckmate() ? "#" : "+" : "");
        // Two entries in the tree make one full move, so a count of 5 gives 2 here and the text
        // shows move 3. getMoveText counts the entries afresh.
        moveTree.getMoveText();
        int moveNumber = moveTree.getMoveCount() >> 1;
        // formatMove runs before syncMoves adds the move, so the count excludes it. The position
        // already has the move applied: after White's move Black is to move and the text reads
        // like "3.Nf3", while after Black's move it reads like "3...Nf6".
        boolean blackToMove = !primaryPosition.isWhiteToMove();
        lastMoveText = String.valueOf(moveNumber + 1) + (blackToMove ? "." : "...") + lastMoveSan;
    }

    public boolean isPlayerOnWhite() {
        return playerOnWhite;
    }

    public boolean isPlayer2Turn() {
        return playerOnWhite != primaryPosition.isWhiteToMove();
    }

    public boolean isPlayer1Turn() {
        return playerOnWhite == primaryPosition.isWhiteToMove();
    }

    public boolean isWhiteToMove() {
        return primaryPosition.isWhiteToMove();
    }

    /**
     * Counts earlier nodes from takeSaved whose positions equal the current one, ignoring the
     * halfmove and fullmove counters. The current position counts as the first, so the third equal
     * position returns true; a null node ends the scan.
     */
    public boolean isThreefoldRepetition() {
        moveTree.saveCurrent();
        String savedFen = moveTree.takeSaved().fen;
        int repeats = 1;
        MoveLineComparator comparator = new MoveLineComparator();
        while(moveTree.takeSaved() != null) {
            MoveTree.MoveNode move = moveTree.takeSaved();
            if(move == null)
                break;
            if(comparator.comparePositions(savedFen, move.fen) == 0 && ++repeats == 3) {
                return true;
            }
        }
        return false;
    }

    public boolean isInsufficientMaterial(boolean whiteMove) {
        return primaryPosition.hasOnlyMinorPieces(whiteMove);
    }

    public void promotePawn(Promote promotion) {
        board.completePromotion(promotion);
    }

    /**
     * placeHolder picks the placeholder image instead of the piece image, and a null style falls
     * back to the board's style.
     */
    public int getPieceImage(ChessSet.PieceStyle style, Promote promotion, boolean placeHolder) {
        return lookupPiece(style, promoteCode(promotion), placeHolder);
    }

    private int promoteCode(Promote promotion) {
        switch (promotion) {
            // The side to move picks the code range, 1 to 4 for White and 7 to 10 for Black; any
            // other promotion value gives -1.
            case QUEEN: return primaryPosition.isWhiteToMove() ? 4 : 10;
            case ROOK: return primaryPosition.isWhiteToMove() ? 3 : 9;
            case BISHOP: return primaryPosition.isWhiteToMove() ? 2 : 8;
            case KNIGHT: return primaryPosition.isWhiteToMove() ? 1 : 7;
        }
        return -1;
    }

    private int lookupPiece(ChessSet.PieceStyle style, int pieceCode, boolean placeHolder) {
        if(style == null)
            style = board.getPieceStyle();
        return placeHolder ? board.getPlaceHolderResourceId(style, pieceCode) : board.getPieceResourceId(style, pieceCode);
    }

    /**
     * Game modes move a browse cursor separate from the current node and detach the board
     * callback, so input made while browsing does not reach the controller. Analysis moves the
     * current node itself and reattaches, so play continues from there.
     */
    public void stepBack() {
        switch (uiMode) {
            case OTB:
            case VS_COMPUTER:
            case REMOTE:
                if(moveTree.browseBack()) {
                    board.setUciCallback(null);
                    navigateTo(moveTree.getBrowseNode().fen, false);
                }
                break;
            case ANALYSIS:
                if(moveTree.goBack())
                    reattachEngine();
                break;
        }
    }

    public void stepForward() {
        switch(uiMode) {
            case OTB:
            case VS_COMPUTER:
            case REMOTE:
                if(moveTree.browseForward()) {
                    // Stepping forward onto the current node ends browsing and restores the live
                    // position with the callback attached.
                    if(moveTree.isBrowsingCurrent())
                        reattachEngine();
                    else {
                        board.setUciCallback(null);
                        navigateTo(moveTree.getBrowseNode().fen, false);
                    }
                }
                break;
            case ANALYSIS:
                if(moveTree.goForward())
                    reattachEngine();
                break;
        }
    }

    /**
     * Game modes that were browsing when saved show the browsed position again. When the cursor is
     * on the current node, the board's saved state is applied once more after loadFen has redrawn
     * it.
     */
    private void restoreEngine(Bundle inState) {
        // Only the game modes restore browsing.
        switch (uiMode) {
            case REMOTE:
            case VS_COMPUTER:
            case OTB:
                break;
            default:
                return;
        }
        if(moveTree.isBrowsingCurrent())
            board.restoreState(inState);
        else {
            board.setUciCallback(null);
            navigateTo(moveTree.getBrowseNode().fen, false);
        }
    }

    private void navigateTo(String fen, boolean syncOnLoad) {
        switch (uiMode) {
            case OTB:
            case VS_COMPUTER:
            case REMOTE:
                // When browsing in game modes, the old position is loaded into the spare board so
                // that primaryPosition, the live game, is never overwritten. Both the swap and
                // syncOnLoad must be restored before showCapturedPieces, which reads the live
                // state.
                ChessBoard oldBoard = this.primaryPosition;
                this.syncOnLoad = syncOnLoad;
                this.primaryPosition = secondaryPosition;
                loadFen(fen);
                this.syncOnLoad = true;
                this.primaryPosition = oldBoard;
                showCapturedPieces();
                break;
            case ANALYSIS:
                loadFen(fen);
                showCapturedPieces();
                GameView2 viewer = viewRef.get();
                if(viewer != null)
                    viewer.onMovePlayed(null);
                break;
        }
    }

    /**
     * Reconnects board input and reloads the tree's current position with game-state checks on.
     */
    private void reattachEngine() {
        board.setUciCallback(this);
        navigateTo(moveTree.getFen(), true);
    }

    private void ensureEngineLive() {
        // Analysis is skipped because its navigation moves the current node directly.
        if(uiMode != ChessSet.UIMode.ANALYSIS && !moveTree.isBrowsingCurrent())
            reattachEngine();
    }

    /**
     * A draw can be requested only while the live position is shown.
     */
    public boolean canRequestDraw() {
        return moveTree.isBrowsingCurrent();
    }

    // Callbacks --->

    @Override
    public boolean acceptsMoves() {
        GameView2 gameView = viewRef.get();
        // With no view attached, moves are accepted.
        return gameView == null || gameView.isGameLive();
    }

    /** Plays a move given as text; refused once the clock of the side to move has run out */
    @Override
    public MoveOption onUciMove(String uciMove, ChessSet.Square from, ChessSet.Square to) {
        // boardFlags selects the clock of the side set by the last startClockForTurn or
        // resumeClocks call. If that clock has run out, the view gets FLAGGED and the result
        // unless clock.outOfTime is set, and the move is refused either way.
        if(clock.enabled && clock.getRemainingTime(boardFlags) < 0) {
            if(!clock.outOfTime) {
                clock.warned = true;
                GameView2 gameView = viewRef.get();
                if(gameView != null) {
                    gameView.applyOutcome(GameOutcome.FLAGGED, false);
                    gameView.showGameResult();
                }
            }
            return MoveOption.NOT_A_MOVE;
        }
        // Tries the move on the live position. The squares it reports are copied into the caller's
        // zero-based squares even when the move is refused or waits for a promotion choice.
        MoveOption moveOption = primaryPosition.playMoveText(uciMove, false);
        Square moveFrom = primaryPosition.getFromSquare();
        from.set(moveFrom.rankIndex(), moveFrom.fileIndex());
        Square moveTo = primaryPosition.getToSquare();
        to.set(moveTo.rankIndex(), moveTo.fileIndex());
        // Illegal moves and moves waiting for a promotion choice leave the clock and the move
        // record alone. Other moves stop the clock and are committed as non-user moves.
        switch (moveOption) {
            case NOT_A_MOVE:
            case REQUEST_PROMOTE:
                break;
            default:
                tickClocks();
                completeMove(false);
                break;
        }
        return moveOption;
    }

    @Override
    public MoveOption onBoardMove(
    int fromRow, int fromCol, int toRow, int toCol, Promote promotion) {
        // Same time check as for UCI moves; a flagged side gets NOT_A_MOVE and the board is left
        // untouched.
        if(clock.enabled && clock.getRemainingTime(boardFlags) < 0) {
            if(!clock.outOfTime) {
                clock.warned = true;
                GameView2 gameView = viewRef.get();
                if(gameView != null) {
                    gameView.applyOutcome(GameOutcome.FLAGGED, false);
                    gameView.showGameResult();
                }
            }
            return MoveOption.NOT_A_MOVE;
        }
        // Board rows and columns are zero-based, while Square.at takes a one-based file then rank,
        // so row 6, column 4 becomes Square.at(5, 7).
        Square from = Square.at(fromCol + 1, fromRow + 1);
        Square to = Square.at(toCol + 1, toRow + 1);
        MoveOption moveOption = primaryPosition.playMove(from, to, promotion, true);
        switch (moveOption) {
            case NOT_A_MOVE:
            case REQUEST_PROMOTE:
                break;
            default:
                // Unlike text moves, this passes true, so a user move's confirmation rules apply
                // to stopping the clock and committing the move.
                tickClocksForTurn(true);
                completeMove(true);
                break;
        }
        return moveOption;
    }

    private void completeMove(boolean isUserMove) {
        commitMove(isUserMove, true);
    }

    private void tickClocks() {
        tickClock(false);
    }

    private void tickClocksForTurn(boolean isUserMove) {
        tickClock(isUserMove);
    }

    /**
     * Stops the clock of the side in boardFlags and, when a view is present, cancels that side's
     * tick and shows the stopped time. The second argument to clock.stop is false only while a
     * user move waits for confirmation.
     */
    private void tickClock(boolean isUserMove) {
        if(clock.enabled) {
            GameView gameView = boardRef.get();
            if(gameView != null) {
                gameView.cancelClockTick(boardFlags);
                clock.stop(boardFlags, !needsConfirmation(isUserMove));
                gameView.showClockTime(clock.getDisplayTime(boardFlags), boardFlags);
            }
            else
                clock.stop(boardFlags, !needsConfirmation(isUserMove));
        }
    }

    private int computeBoardFlags() {
        // 0x01: white to move, 0x10: the side to move is player 1
        int boardFlags = primaryPosition.isWhiteToMove() ? 1 : 0;
        // With White to move and the player on White, 1 becomes 1|16 = 0x11. With Black to move
        // and the player on White, the test is false, giving 0x00. XOR with 0x11 turns either into
        // the other side's flags.
        boardFlags |= (boardFlags > 0 == playerOnWhite) ? 16 : 0;
        return boardFlags;
    }

    public void startClock() {
        startClockForTurn(false);
    }

    void startClockAfterMove(boolean isUserMove) {
        startClockForTurn(isUserMove);
    }

    /**
     * The increment is added while boardFlags still names the side that just moved, and only when
     * that move needed confirmation. The flags are then recomputed for the side to move and its
     * clock started.
     */
    private void startClockForTurn(boolean isUserMove) {
        if(clock.enabled) {
            if(needsConfirmation(isUserMove))
                clock.addIncrement(boardFlags);
            boardFlags = computeBoardFlags();
            clock.start(boardFlags);
            pushClockViews();
        }
    }

    /**
     * Refreshes the clock command in one view, then raises the running clock and schedules its
     * next tick in the other.
     */
    private void pushClockViews() {
        GameView2 view2 = viewRef.get();
        if(view2 != null)
            view2.updateClockCommand();
        GameView gameView = boardRef.get();
        if(gameView != null) {
            gameView.raiseClock(boardFlags);
            gameView.scheduleClockTick(clock.tickInterval, boardFlags);
        }
    }

    /**
     * Pending ticks are cancelled before the time controls change. When clocks are enabled, both
     * displays are refreshed: the side to move and, via XOR 0x11, its opponent. Without a view,
     * only the controls are stored.
     */
    public void onClockUpdate(long whiteTime, long whiteIncrement, long blackTime, long blackIncrement) {
        GameView gameView = boardRef.get();
        if(gameView != null) {
            gameView.cancelClockTicks();
            clock.setTimeControls(whiteTime, whiteIncrement, blackTime, blackIncrement);
            gameView.setClocksVisible(clock.enabled);
            if(clock.enabled) {
                int flags = computeBoardFlags();
                int pFlags = flags ^ 0x11;
                gameView.showClockTime(clock.getDisplayTime(flags), flags);
                gameView.showClockTime(clock.getDisplayTime(pFlags), pFlags);
            }
        }
        else
            clock.setTimeControls(whiteTime, whiteIncrement, blackTime, blackIncrement);
    }

    /**
     * Acts only when clocks are visible. A started clock is paused for the side to move, both
     * times are redrawn and that side's clock raised, and then, if clocks are enabled, it resumes
     * with ticks rescheduled.
     */
    public void resumeClocks() {
        if(clock.visible) {
            GameView gameView = boardRef.get();
            if(gameView != null)
                gameView.cancelClockTicks();
            this.boardFlags = computeBoardFlags();
            int opponentFlags = boardFlags ^ 0x11;
            if((clock.enabled || clock.visible) && clock.isStarted())
                clock.pause(boardFlags);
            if(gameView != null) {
                gameView.showClockTime(clock.getDisplayTime(opponentFlags), opponentFlags);
                gameView.showClockTime(clock.getDisplayTime(boardFlags), boardFlags);
                gameView.raiseClock(boardFlags);
            }
            if(clock.enabled) {
                boardFlags = computeBoardFlags();
                clock.resume(boardFlags);
                pushClockViews();
            }
        }
    }

    @Override
    public void onBoardSettled(boolean isUserMove) {
        GameView2 gameView = viewRef.get();
        if(gameView != null) {
            if(needsConfirmation(isUserMove))
                gameView.confirmMove();
            else
                finishSettle(isUserMove, gameView);
        }
        else {
            engineBusy = false;
            switch (uiMode) {
                case ANALYSIS:
                    break;
                case OTB:
                case VS_COMPUTER:
                    startClockAfterMove(isUserMove);
                    break;
                case UNDEFINED:
                case REMOTE:
                    break;
            }
            if(!isUserMove)
                board.playPremove();
        }
    }

    /**
     * In order: the move list is refreshed, the busy flag cleared and the clock handed to the next
     * side. Then either the played move is reported (user move) or a queued premove tried (other
     * moves), and finally the result is shown.
     */
    private void finishSettle(boolean isUserMove, GameView2 viewer) {
        viewer.onMoveListChanged(moveTree.getNotation());
        engineBusy = false;
        switch (uiMode) {
            case ANALYSIS:
                break;
            case OTB:
            case VS_COMPUTER:
                startClockAfterMove(isUserMove);
                break;
            case UNDEFINED:
            case REMOTE:
                break;
        }
        if(isUserMove)
            viewer.onMovePlayed(moveTree.getMove());
        else
            board.playPremove();
        viewer.showGameResult();
    }

    @Override
    public void requestPromotion() {
        GameView2 gameView = viewRef.get();
        if(gameView != null)
                gameView.onPromotionRequested();
    }

    @Override
    public boolean isMoveConfirmationOn() {
        return moveConfirmationOn;
    }

    @Override
    public boolean needsConfirmation(boolean isUserMove) {
        return isUserMove && moveConfirmationOn;
    }

    @Override
    public int getCastleRookColumn(boolean isWhite, boolean isKingSide) {
        // Converts the one-based file to a zero-based column.
        return primaryPosition.getCastleRookFile(isWhite, isKingSide) - 1;
    }

    /**
     * Redraws the tree's current position and restarts the clock for the side to move.
     */
    public void reloadGame() {
        loadFen(moveTree.getFen());
        startClock();
    }

    /**
     * Completes a move that commitMove held back. It reports the capture, rotates the OTB board
     * when auto-rotate is on, then records the move and checks the game state as a user move
     * before finishing the settle. Without a view the move is not recorded.
     */
    public void onMoveConfirmed() {
        Piece captured = primaryPosition.getCapturedPiece();
        if(captured != Piece.NONE)
            onPieceCaptured(captured);
        if(uiMode == ChessSet.UIMode.OTB && board.getAutoRotateOTB() && isMoveConfirmationOn())
            board.toggleVantagePoint();
        GameView2 gameView = viewRef.get();
        if(gameView != null) {
            notifyGameState(true, true);
            finishSettle(true, gameView);
        }
    }

    /**
     * Attacks are computed before formatting so that the check and mate suffixes are right.
     * Game-state checks are skipped while the move waits for the user's confirmation.
     */
    private void commitMove(boolean isUserMove, boolean isNewMove) {
        primaryPosition.computeAttacks();
        if(isNewMove)
            formatMove(primaryPosition.getMoveText());
        if(!needsConfirmation(isUserMove))
            notifyGameState(isUserMove, isNewMove);
    }

    /**
     * Records a new move in the tree. Then, unless outcomes are muted or no view is attached, it
     * reports the outcome and the state change.
     */
    private void notifyGameState(boolean isUserMove, boolean isNewMove) {
        if(isNewMove)
            syncMoves(primaryPosition.getMoveText());
        GameView2 gameView = viewRef.get();
        if(!notifyOutcomes || gameView == null)
            return;
        // A halfmove clock of 100 or more means fifty moves by each side without a capture or pawn
        // move, but a mate on that move is still reported as checkmate.
        if(primaryPosition.getHalfmoveClock() >= 100) {
            GameOutcome outcome = primaryPosition.isCheckmate() ? GameOutcome.CHECKMATE : GameOutcome.FIFTY_MOVE;
            gameView.applyOutcome(outcome, isUserMove);
        }
        else {
            GameOutcome outcome = primaryPosition.getOutcome();
            // A session outcome replaces PLAY, so a result carried in match data is shown while
            // the position itself is still open.
            if(session.outcome != null && outcome == GameOutcome.PLAY)
                outcome = session.outcome;
            gameView.applyOutcome(outcome, isUserMove);
        }
        gameView.onGameStateChanged(isUserMove);
    }

    @Override
    public void onPieceCaptured(Piece piece) {
        GameView gameView = boardRef.get();
        if(gameView != null) {
            // With clocks visible, the flags of the running clock are used; otherwise the flags
            // are computed fresh from the position.
            gameView.updateCapturedPiece(piece, true, clock.visible ? boardFlags : computeBoardFlags());
        }
    }

    @Override
    public Square[] getCheckSquares() {
        return primaryPosition.getCheckSquares();
    }

    @Override
    public PieceHandle getSelectionOption(ChessSet.Square of) {
        // Converts the zero-based board square to Square.at's one-based file and rank. Returns
        // null when nothing can be selected there.
        if(primaryPosition.selectPiece(selectionHandle, Square.at(of.col + 1, of.row + 1)))
            return selectionHandle;
        return null;
    }

    public void bindPlayerHud(
    PlayerHudFragment hud, boolean isSouth, PlayerManager playerManager) {
        // Player 1 goes on the south panel when the player's colour matches the vantage point. For
        // example, with the player on Black and Black's vantage, isSouth true gives player 1.
        PlayerManager.Player player = (playerOnWhite == board.isWhiteVantagePoint()) == isSouth ?
                playerManager.getPlayer1() : playerManager.getPlayer2();
        hud.playerName.setText(player.getName());
        switch (uiMode) {
            case ANALYSIS:
            case UNDEFINED:
                hud.eloView.setText("");
                break;
            default:
                hud.eloView.setText(playerManager.formatRating(player));
                break;
        }
    }

    public void showCapturedPieces() {
        boolean fromBrowse = true;
        // Analysis falls through into the game modes, taking the current node instead of the
        // browsed one.
        switch (uiMode) {
            case ANALYSIS:
                fromBrowse = false;
            case OTB:
            case VS_COMPUTER:
            case REMOTE:
                GameView gameView = boardRef.get();
                if(gameView != null)
                    gameView.showCaptured(moveTree.getCapturedPieces(fromBrowse, true), moveTree.getCapturedPieces(fromBrowse, false), computeBoardFlags());
                break;
            case UNDEFINED:
                break;
        }
    }

    public boolean isChess960() {
        return chess960;
    }

    public void setPremovesAllowed(boolean premovesAllowed) {
        board.setPremovesAllowed(premovesAllowed);
    }

    public void setShowLegalMoves(boolean showLegalMoves) {
        board.setShowLegalMoves(showLegalMoves);
    }

    public void setShowChecks(boolean showChecks) {
        board.setShowChecks(showChecks);
    }

    public void setAutoRotateOTB(boolean autoRotateOTB) {
        board.setAutoRotateOTB(autoRotateOTB);
    }

    public String[] formatMoves(String[] uciMoves) {
        String[] sanMoves = new String[uciMoves.length];
        // Each move string is converted on its own copy of the current board, so the entries are
        // independent alternatives from the same position, all starting at the same move number.
        int[][] testBoard = board.copyBoard(null);
        boolean isWhite = isWhiteToMove();
        // For example, 5 plies gives 2 + 1, that is move 3.
        int moveNumber = (moveTree.getMoveCount() >> 1) + 1;
        for(int i = 0; i < uciMoves.length; i++) {
            sanMoves[i] = board.toSanMoves(uciMoves[i], board.copyBoard(testBoard), isWhite, moveNumber);
        }
        return sanMoves;
    }

    public MoveTree getMoveTree() {
        return moveTree;
    }

    /**
     * Parses the text from startIndex into a move line. Game modes browse to it, reattaching when
     * it is the current node, while analysis follows it as the current line.
     */
    public void selectMove(CharSequence moves, int startIndex) {
        switch(uiMode) {
            case OTB:
            case VS_COMPUTER:
            case REMOTE:
                moveTree.browseMoves(moveTree.parseMovesAt(moves.toString(), startIndex));
                if(moveTree.isBrowsingCurrent())
                    reattachEngine();
                else {
                    board.setUciCallback(null);
                    navigateTo(moveTree.getBrowseNode().fen, false);
                }
                break;
            case ANALYSIS:
                moveTree.followMoves(moveTree.parseMovesAt(moves.toString(), startIndex));
                reattachEngine();
                break;
        }
    }

    public Point getLastMovePoint() {
        // Game modes report the browse node's move, analysis the current one.
        return moveTree.getMovePosition(uiMode != ChessSet.UIMode.ANALYSIS);
    }

    /**
     * A Chess960 game sends its start index. Otherwise 960 marks the standard start and 961 any
     * other position, which buildStateBytes follows with the full FEN.
     */
    private int getVariantIndex() {
        if(chess960)
            return primaryPosition.getChess960Id();
        return primaryPosition.getFen().equals("rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1") ? 960 : 961;
    }

    private String getVariantStartFen(int idx) {
        String fen = primaryPosition.getStartFen(idx);
        // Unknown indices give the text "NA" instead of null.
        return fen == null ? "NA" : fen;
    }

    private void clearSession(ChessSet.UIMode newMode) {
        // Only the match id is cleared; setMatchId then also clears the status and refreshes click
        // blocking.
        session.setMatchId(null);
    }

    private String getShownMove() {
        // Analysis uses the current node's move, game modes the browsed node's move.
        return uiMode == ChessSet.UIMode.ANALYSIS ? moveTree.getMove() : moveTree.getBrowseNode().move;
    }

    public boolean hasFewerThanTwoPlies() {
        return moveTree.isTrivial();
    }

    public void setMoveConfirmationOn(boolean moveConfirmationOn) {
        this.moveConfirmationOn = moveConfirmationOn;
    }

    public String getPendingMove() {
        return lastMoveText;
    }

    /**
     * Holds a turn-based match's id, status and pairing, which together decide click blocking. It
     * parses the match data into the outer move tree and variant, and builds new data for sending.
     * outcome is set while loadGame runs, where notifyGameState uses it, and loadGame leaves it
     * null when it returns.
     */
    public class MultiplayerSession {
        public String matchId = null;
        public Integer matchStatus = null;
        /**
         * Set by setPairing when it is not this player's turn, or by loadGame when the position's
         * turn and the match's turn disagree.
         */
        private boolean pairing;

        private byte[] lastState;
        GameOutcome outcome;

        private boolean wasOnWhite;

        /**
         * A shared buffer that is reset at each build, with each result copied out by toByteArray.
         */
        private ByteArrayOutputStream stateBuffer = new ByteArrayOutputStream(1024);

        MultiplayerSession() {
        }

        /**
         * Records the match, starts a remote game that keeps the session, and returns the first
         * state with a fresh header and no moves. updateOppStats is reset so a later load takes
         * the opponent's stats.
         */
        public byte[] createGame(String fen, boolean chess960,
        boolean playerOnWhite, PlayerManager playerManager, TurnBasedMatch match)
        throws Exception {
            matchId = match.getMatchId();
            matchStatus = match.getStatus();
            this.pairing = playerOnWhite;
            startGame(ChessSet.UIMode.REMOTE, fen, chess960, playerOnWhite);
            updateOppStats = false;
            return buildStateBytes(null, playerOnWhite, false, GameOutcome.PLAY, playerManager);
        }

        /**
         * Parses blob into the move tree. On success it keeps a possibly rewritten copy as
         * lastState and shows the game, passing the newest move to the view for playback when it
         * has just been received. resync refreshes an open game instead of setting up remote mode
         * again. Returns false when parsing or loading fails.
         */
        public boolean loadGame(
        byte[] blob, boolean resync, boolean ownedByPlayer1, PlayerManager playerManager, TurnBasedMatch match) {
            if(!resync)
                updateOppStats = false;
            if(parseState(blob, resync, ownedByPlayer1, playerManager)) {
                // Must follow parseState, since it uses the offsets and flags recorded there.
                encodeState(blob, playerManager);
                matchId = match.getMatchId();
                matchStatus = match.getStatus();
                boolean byMove = outcome.isMoveRequired();
                // playerOnWhite is the stored flag when ownedByPlayer1 is true and its opposite
                // otherwise.
                boolean playerOnWhite = this.wasOnWhite == ownedByPlayer1;
                boolean receiveTurn = playerOnWhite == ChessBoard.isWhiteToMoveFen(moveTree.getFen());
                // Pairing holds in an auto-matching or active match when the position says it is
                // our turn but the server does not, or the reverse.
                this.pairing = (matchStatus == TurnBasedMatch.MATCH_STATUS_AUTO_MATCHING
                        || matchStatus == TurnBasedMatch.MATCH_STATUS_ACTIVE) &&
                        (receiveTurn != (match.getTurnStatus() == TurnBasedMatch.MATCH_TURN_STATUS_MY_TURN));
                // A received move is replayed only when it is our turn by the position, the browse
                // cursor is behind the current node, and the outcome requires a move.
                boolean receiveMove = receiveTurn && !moveTree.isBrowsingCurrent() && byMove;
                GameView2 gameView = viewRef.get();
                if(!resync) {
                    // mostly startGameMode logic below
                    board.setUciCallback(ChessGameController.this);
                    board.clearPremoves();
                    uiMode = ChessSet.UIMode.REMOTE;
                    board.setUimode(uiMode);
                    ChessGameController.this.playerOnWhite = playerOnWhite;
                    board.setPlayer1OnWhite(ChessGameController.this.playerOnWhite);
                    // end startGameMode
                    if(!receiveMove)
                        moveTree.browseForward();
                    else
                        notifyOutcomes = false;
                    // chess960 here is the outer field, just set by readState from the variant.
                    // When a move is received, the position before it is loaded with outcome
                    // reports muted, the newest node is then removed and its move passed to
                    // onRemoteMove.
                    if(!loadPosition(moveTree.getBrowseNode().fen, chess960, ChessGameController.this.playerOnWhite, false)) {
                        outcome = null;
                        notifyOutcomes = true;
                        return false;
                    }
                    showCapturedPieces();
                    if(receiveMove) {
                        notifyOutcomes = true;
                        moveTree.browseForward();
                        MoveTree.MoveNode newMove = moveTree.removeCurrent();
                        assert newMove != null;
                        if(gameView != null)
                            gameView.onRemoteMove(newMove.move);
                    }
                    else {
                        if(gameView != null)
                            gameView.onMoveListChanged(moveTree.getNotation());
                    }
                }
                else {
                    // On resync the live position is reloaded. A received move is first removed
                    // from the tree, the reload is done with outcomes muted, and the move is then
                    // passed to the view.
                    if(!receiveMove)
                        reattachEngine();
                    else {
                        moveTree.browseForward();
                        MoveTree.MoveNode newMove = moveTree.removeCurrent();
                        notifyOutcomes = false;
                        reattachEngine();
                        notifyOutcomes = true;
                        assert newMove != null;
                        if(gameView != null)
                            gameView.onRemoteMove(newMove.move);
                    }
                }
                // The result is shown here only when no move was passed to the view.
                if(!receiveMove && gameView != null)
                    gameView.showGameResult();
            }
            else {
                outcome = null;
                return false;
            }
            outcome = null;
            return true;
        }

        public void setMatchId(String matchId) {
            this.matchId = matchId;
            if(matchId == null)
                setMatchStatus(null);
        }

        public void setMatchStatus(final Integer matchStatus) {
            this.matchStatus = matchStatus;
            // Each status change re-evaluates click blocking on the board.
            board.setBlockClicks(isBlockingClicks());
        }

        public void setPairing(final Integer matchStatus, boolean myTurn) {
            this.pairing = !myTurn;
            setMatchStatus(matchStatus);
        }

        public boolean isBlockingClicks() {
            // Input is blocked in remote mode without a match, while pairing, or whenever the
            // match is not active.
            return uiMode == ChessSet.UIMode.REMOTE &&
                    (matchId == null || pairing || matchStatus != TurnBasedMatch.MATCH_STATUS_ACTIVE);
        }

        public boolean needsTurn() {
            return pairing && matchStatus == TurnBasedMatch.MATCH_STATUS_ACTIVE;
        }

        public boolean isSameMatch(String matchId) {
            // Throws on a null argument, since equals is called on it.
            return matchId.equals(this.matchId);
        }

        public boolean isPairing() {
            return pairing;
        }

        public byte[] getState() {
            // The bytes kept by the last successful loadGame, possibly rewritten by encodeState.
            return lastState;
        }

        /**
         * Skips the version and outcome bytes, then reads the stored side flag and the writer's
         * player id. Returns true when the flag equals whether that id is playerId; any read
         * failure gives false.
         */
        public boolean isStateForSide(byte[] state, String playerId) {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(state));
            boolean storedOnWhite;
            boolean isOurAccount;
            try {
                in.readByte();
                in.readByte();
                storedOnWhite = in.readBoolean();
                isOurAccount = playerId.equals(in.readUTF());
            }
            catch(Exception e) {
                try {
                    in.close();
                }
                catch(IOException e1) {
                }
                return false;
            }
            finally {
                try {
                    in.close();
                }
                catch(IOException e1) {
                }
            }
            return isOurAccount == storedOnWhite;
        }

        /**
         * Reads the match data header up to the start FEN and returns whether the turn derived
         * from it agrees with the server saying it is our turn. Any read failure gives false.
         */
        public boolean isStateForMatch(TurnBasedMatch match, PlayerManager playerManager) {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(match.getData()));
            boolean wasOurOutcome, onFirstTurn;
            try {
                in.readByte();
                in.readByte();
                wasOurOutcome = in.readBoolean();
                in.readUTF(); // account
                int variant = in.readInt();
                String startFen = variant == 961 ? in.readUTF() : getVariantStartFen(variant);
                // The chain groups left to right: whether the creator is player 1 is compared with
                // the stored flag, and that result with White being to move at the start.
                onFirstTurn = (match.getCreatorId().equals(playerManager.getPlayer1().getParticipantId())) == wasOurOutcome == ChessBoard.isWhiteToMoveFen(startFen);
                wasOurOutcome = match.getTurnStatus() == TurnBasedMatch.MATCH_TURN_STATUS_MY_TURN;
            }
            catch(EOFException e) {
                try {
                    in.close();
                }
                catch(IOException e1) {
                }
                return false;
            }
            catch(IOException e) {
                try {
                    in.close();
                }
                catch(IOException e1) {
                }
                return false;
            }
            catch(Exception e) {
                try {
                    in.close();
                }
                catch(IOException e1) {
                }
                return false;
            }
            finally {
                try {
                    in.close();
                }
                catch(IOException e1) {
                }
            }
            return onFirstTurn == wasOurOutcome;
        }

        /**
         * Rebuilds from the opponent's cached bytes, so no player manager is needed and the side
         * flag is not written on that path.
         */
        public byte[] buildOutcomeState(byte[] oppCachedState, boolean updateMoves, GameOutcome gameOutcome)
        throws Exception {
            return buildStateBytes(oppCachedState, false, updateMoves, gameOutcome, null);
        }

        /**
         * Writes a version byte of 1 and the outcome ordinal. Then comes either a new header (side
         * flag, player 1's id, variant index, the FEN when the index is 961, and two stats blocks
         * from playerManager) or the cached state after its first two bytes, optionally followed
         * by the current move. The version and outcome are therefore always replaced.
         */
        byte[] buildStateBytes(
        byte[] oppCachedState, boolean wasOnWhite, boolean updateMoves, GameOutcome gameOutcome, PlayerManager playerManager)
        throws Exception {
            stateBuffer.reset();
            DataOutputStream out = new DataOutputStream(stateBuffer);
            out.writeByte(1);
            out.writeByte(gameOutcome.ordinal());
            if(oppCachedState == null) {
                out.writeBoolean(wasOnWhite);
                out.writeUTF(playerManager.getPlayer1().getPlayerId());
                int variant = getVariantIndex();
                out.writeInt(variant);
                if(variant == 961)
                    out.writeUTF(primaryPosition.getFen());
                playerManager.writeStats(out, true);
                playerManager.writeStats(out, false);
            }
            else {
                out.write(oppCachedState, 2, oppCachedState.length-2);
                if(updateMoves)
                    moveTree.writeCurrentMove(out);
            }
            out.flush();
            out.close();
            stateBuffer.close();
            return stateBuffer.toByteArray();
        }

        /**
         * Written under GS_ keys read back by restoreFromBundle. updateOppStats is kept so a later
         * resync does not take the opponent's stats again.
         */
        void saveToBundle(Bundle outState) {
            outState.putString("GS_MATCH_ID", matchId);
            outState.putSerializable("GS_MATCH_STATUS", matchStatus);
            outState.putBoolean("GS_PAIRING", pairing);
            outState.putBoolean("GS_UPDATE_OPP_STATS", updateOppStats);
        }

        void restoreFromBundle(Bundle inState) {
            // matchId and pairing are set before setMatchStatus, because it recomputes click
            // blocking from them.
            matchId = inState.getString("GS_MATCH_ID");
            pairing = inState.getBoolean("GS_PAIRING", false);
            setMatchStatus((Integer) inState.getSerializable("GS_MATCH_STATUS"));
            updateOppStats = inState.getBoolean("GS_UPDATE_OPP_STATS", false);
        }

        /**
         * Parse results kept for encodeState: the version read, the byte offsets around the second
         * stats block, and whether that block must be replaced.
         */
        private byte stateVersion;
        private int mainEnd, secondStart;
        private boolean hasPending, updateOppStats;

        /**
         * Reads the version and outcome, then the versioned or legacy body into the outer move
         * tree and chess960. Any exception, including an outcome byte outside GameOutcome's range,
         * makes it return false.
         */
        private boolean parseState(byte[] state, boolean resync, boolean ownedByPlayer1, PlayerManager playerManager) {
            PositionInputStream is = new PositionInputStream(state);
            DataInputStream in = new DataInputStream(is);
            try {
                stateVersion = in.readByte();
                outcome = outcomes[in.readByte()];
                if(stateVersion != 0) {
                    readState(in, is, resync, ownedByPlayer1, playerManager);
                }
                else
                    readLegacyState(in, resync);
            }
            catch(EOFException e) {
                return false;
            }
            catch(IOException e) {
                return false;
            }
            catch(Exception e) {
                return false;
            }
            finally {
                try {
                    in.close();
                }
                catch(IOException e) {
                }
            }
            return true;

        }

        /**
         * Version 0 has no stats blocks, and its player id is read and dropped. On resync the
         * moves are read without a start FEN.
         */
        private void readLegacyState(DataInputStream in, boolean resync)
        throws Exception {
            wasOnWhite = in.readBoolean();
            in.readUTF();
            int variant = in.readInt();
            // Indices below 960 are Chess960 start positions; 960 and 961 are the standard and
            // custom starts written by getVariantIndex.
            chess960 = variant < 960;
            String startFen = variant == 961 ? in.readUTF() : getVariantStartFen(variant);
            moveTree.readMoves(in, resync ? null : startFen);
        }

        private void readState(DataInputStream in,
        PositionInputStream is, boolean resync,
        boolean ownedByPlayer1, PlayerManager playerManager)
        throws Exception {
            wasOnWhite = in.readBoolean();
            in.readUTF();
            int variant = in.readInt();
            chess960 = variant < 960;
            String startFen = variant == 961 ? in.readUTF() : getVariantStartFen(variant);
            // The first stats block is read as new data on a fresh load, or, in a match that
            // player 1 did not create, until the opponent's stats have been taken.
            boolean creating = !resync || (!ownedByPlayer1 && !updateOppStats);
            boolean readOurEloAndStats = playerManager.readStats(in, creating, ownedByPlayer1);
            if(readOurEloAndStats && creating && !ownedByPlayer1)
                updateOppStats = true;
            // DataInputStream reads without buffering, so the stream's position equals the bytes
            // consumed. mainEnd marks where the second stats block starts, and secondStart where
            // it ends.
            mainEnd = is.getPosition();
            creating = !resync || (ownedByPlayer1 && !updateOppStats);
            boolean readTheirEloAndStats = playerManager.readStats(in, creating, !ownedByPlayer1);
            if(readTheirEloAndStats && creating && ownedByPlayer1)
                updateOppStats = true;
            // When the second block could not be read and player 1 did not create the match, the
            // state is marked for rewriting with local stats.
            hasPending = !readTheirEloAndStats && !ownedByPlayer1;
            secondStart = is.getPosition();
            moveTree.readMoves(in, resync ? null : startFen);
        }



        /**
         * With hasPending, the kept state is blob up to mainEnd, then this device's stats block,
         * then blob from secondStart, so the second stats block is replaced. For example, a
         * 200-byte blob with mainEnd 40 and secondStart 90 keeps bytes 0 to 39 and 90 to 199
         * around the new block. Otherwise the blob is kept as is.
         */
        private void encodeState(byte[] blob, PlayerManager playerManager) {
            if(stateVersion != 0) {
                if(hasPending) {
                    stateBuffer.reset();
                    DataOutputStream out = new DataOutputStream(stateBuffer);
                    try {
                        out.write(blob, 0, mainEnd);
                        playerManager.writeStats(out, true);
                        out.write(blob, secondStart, blob.length-secondStart);
                        out.flush();
                    }
                    catch(Exception e) {
                    }
                    try {
                        out.close();
                        stateBuffer.close();
                        lastState = stateBuffer.toByteArray();
                    }
                    catch(IOException e) {
                        lastState = blob;
                    }
                }
                else
                    lastState = blob;
            }
            else
                lastState = blob;

        }

        /**
         * Indexed by the outcome byte, so its order must match the ordinals written by
         * buildStateBytes.
         */
        private final GameOutcome[] outcomes = GameOutcome.values();
    }

    /**
     * Exposes ByteArrayInputStream's protected read position so readState can record byte offsets.
     */
    static class PositionInputStream extends ByteArrayInputStream {
        PositionInputStream(final byte[] buf) {
            super(buf);
        }

        int getPosition() {
            return pos;
        }
    }

    /**
     * Orders positions by FEN with the halfmove and fullmove counters removed, so the same
     * position reached at different moves compares equal.
     */
    static class MoveLineComparator implements Comparator {

        @Override
        public int compare(Object o1, Object o2) {
            return comparePositions((String) o1, (String) o2);
        }

        private MoveLineComparator() {
        }

        public int comparePositions(String fen1, String fen2) {
            return stripMoveCounters(fen1).compareTo(stripMoveCounters(fen2));
        }

        private String stripMoveCounters(String fen) {
            // The last space precedes the fullmove number and the one before it the halfmove
            // clock, so "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1" becomes
            // "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq -". A string with fewer than two
            // spaces makes substring throw.
            return fen.substring(0, fen.lastIndexOf(' ', fen.lastIndexOf(' ') - 1));
        }
    }
}
