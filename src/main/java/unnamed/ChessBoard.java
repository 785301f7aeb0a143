/*
 * Keeps a chess position and plays moves on it. loadFen parses a FEN string into a 9-by-9 array,
 * indexed directly by rank and file from 1 to 8. It also builds a piece list whose first two
 * entries are the white and then the black king. computeAttacks has every piece record pins,
 * checks and attacks, then has the side to move collect its moves. selectMove finds the piece and
 * target, applyMove carries the move out and flips the side to move, and the outcome, FEN and
 * board accessors read the resulting state.
 */
package unnamed;

import com.elnodor.craft.beautifulchess.ChessLogic.GameOutcome;
import com.elnodor.craft.beautifulchess.ChessLogic.Piece;
import com.elnodor.craft.beautifulchess.ChessLogic.Promote;
import com.elnodor.craft.beautifulchess.MoveOption;

import java.util.Random;
import java.util.Vector;

public class ChessBoard {
    // symbols of the 12 piece types, white (upper case) and black,
    // bishops through kings
    final String pieceSymbols = "BbNnRrQqPpKk";

    private boolean whiteToMove;
    private boolean chess960;
    private boolean whiteKingMoved, blackKingMoved;
    private Rook whiteQueensideRook, blackQueensideRook;
    private Rook whiteKingsideRook, blackKingsideRook;
    /**
     * Rook files for castling, laid out as getCastleRookFile reads them: 0 white kingside, 1 white
     * queenside, 2 black kingside, 3 black queenside.
     */
    private int[] castleRookFiles = new int[4];
    private String fen;
    private int chess960Id;
    /**
     * Set only by playMoveText from the parsed move text.
     */
    Square fromSquare, toSquare;
    private int selectedIndex;
    private int targetIndex;
    // set while parsing when a piece gets a square outside the board
    boolean hasIllegalSquare;
    Square enPassantSquare;
    int halfmoveClock;
    int fullmoveNumber;
    // the last selected move in coordinate notation, e.g. e2e4 or e7e8q
    private String moveText;
    // result of the last move selection
    MoveOption moveOption;
    // piece values, indexed like pieceSymbols

    final int[] pieceValues = {
            -3, 3, -3, 3, -5, 5, -9, 9, -1, 1,
            -100, 100
    };

    protected BoardPiece[][] board;
    private Vector<BoardPiece> pieces;
    private King searchProbe;
    private Move targetProbe;
    private PromotionMove placementProbe;

    boolean inCheck;
    int checkPathLength;
    Square[] checkPath;
    Piece capturedPiece;

    BoardHost host;

    public ChessBoard(BoardHost host) {
        this();
        // Nine by nine so rank and file numbers 1 to 8 index the arrays directly; index 0 is
        // unused.
        board = new BoardPiece[9][9];
        // Indexed by colour (1 white, 0 black), then rank and file, as countAttack writes them.
        attackCounts = new int[2][9][9];
        pieces = new Vector<BoardPiece>(64);
        // probe objects are created once here;
        // only their properties change when they are used
        searchProbe = new King();
        // Enabled so that findTargetIndex does not reject it before matching it against the
        // piece's targets.
        targetProbe = new Move(new Square(), true);
        placementProbe = new PromotionMove();
        placementProbe.setEnabled(true);
        this.host = host;
    }

    ChessBoard() {

    }

    public boolean loadFen(String fen) {
        // when no fen is provided, a starting position is loaded
        if (fen == null) {
            // A random Chess960 start is picked and its id kept for getChess960Id.
            if (chess960) {
                chess960Id = new Random().nextInt(960);
                fen = chess960Fen(chess960Id);
            } else {
                fen = "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1";
            }
        }
        this.fen = fen;

        hasIllegalSquare = false;

        // Any exception from a malformed string, such as a missing field or a non-numeric clock,
        // makes the load return false.
        try {
            return parseFen();
        } catch (Exception ignored) {
            return false;
        }
    }

    private boolean parseFen() throws Exception {
        // files counts from 1 at the left and ranks from 8 at the top, following FEN order.
        int i, files = 1, ranks = 8;
        int space1 = fen.indexOf(' ');
        String piecePlacement = fen.substring(0, space1);
        blackQueensideRook = null;
        blackKingsideRook = null;
        whiteQueensideRook = null;
        whiteKingsideRook = null;
        hasIllegalSquare = false;
        BoardPiece boardPiece;
        King newKing, whiteKing = null, blackKing = null;
        boolean whiteKingPlaced = false, blackKingPlaced = false;
        for (i = 0; i < piecePlacement.length(); i++) {
            int piece = piecePlacement.charAt(i);
            // Digits 1 to 8 skip that many empty files.
            if (piece > '0' && piece < '9') {
                files += piece - '0';
                continue;
            }
            if (piece == '/') {
                ranks--;
                files = 1;
                continue;
            }
            // Other characters become their type index in pieceSymbols, for example 'n' gives 3;
            // an unknown letter gives -1, falls to default and rejects the FEN.
            piece = pieceSymbols.indexOf(piece);
            switch (piece) {
                case 0:
                case 1:
                    boardPiece = new Bishop(this, ranks, files, piece % 2 == 0);
                    break;
                case 2:
                case 3:
                    boardPiece = new Knight(this, ranks, files, piece % 2 == 0);
                    break;
                case 4:
                    boardPiece = new Rook(this, ranks, files, true);
                    // A rook on the back rank counts as queenside if it is read before that side's
                    // king and as kingside if it is read after; this also holds for Chess960
                    // placements. When several rooks match, the outermost wins: the first one read
                    // on the queenside and the last one read on the kingside.
                    if (ranks == 1) {
                        if (whiteKing == null && whiteQueensideRook == null)
                            whiteQueensideRook = (Rook) boardPiece;
                        else if (whiteKing != null)
                            whiteKingsideRook = (Rook) boardPiece;
                    }
                    break;
                case 5:
                    boardPiece = new Rook(this, ranks, files, false);
                    if (ranks == 8) {
                        if (blackKing == null && blackQueensideRook == null)
                            blackQueensideRook = (Rook) boardPiece;
                        else if (blackKing != null)
                            blackKingsideRook = (Rook) boardPiece;
                    }
                    break;
                case 6:
                case 7:
                    boardPiece = new Queen(this, ranks, files, piece % 2 == 0);
                    break;
                case 8:
                case 9:
                    boardPiece = new Pawn(this, ranks, files, piece % 2 == 0);
                    break;
                case 10:
                    // A second king of the same colour rejects the position.
                    if (whiteKingPlaced)
                        return false;
                    newKing = new King(this, ranks, files, true);
                    whiteKing = newKing;
                    whiteKingPlaced = true;
                    boardPiece = newKing;
                    // A king off its back rank counts as moved, so applyCastlingRights refuses any
                    // castling letter for that side.
                    whiteKingMoved = ranks != 1;
                    break;
                case 11:
                    if (blackKingPlaced)
                        return false;
                    newKing = new King(this, ranks, files, false);
                    blackKing = newKing;
                    blackKingPlaced = true;
                    boardPiece = newKing;
                    blackKingMoved = ranks != 8;
                    break;
                default:
                    return false;
            }
            // The BoardPiece constructor sets the flag when the square is off the board, for
            // example when a rank has too many files. In the usual FEN order the black king is
            // read first and goes to index 0 ahead of the black pieces. The white king is then
            // inserted at 0 and pushes it to 1; a white king read first makes the black king go
            // straight to index 1.
            if (hasIllegalSquare)
                return false;
            // kings are kept at the front of the piece list:
            // the white king first, then the black king
            if (piece < 10)
                pieces.add(boardPiece);
            else if (piece == 10)
                pieces.add(0, boardPiece);
            else
                pieces.add(pieces.size() != 0 && pieces.firstElement() instanceof King
                        ? 1 : 0, boardPiece);
            board[ranks][files] = boardPiece;
            files++;
        }
        // Both kings are required before the remaining fields are read.
        if (!whiteKingPlaced || !blackKingPlaced)
            return false;
        // The side-to-move letter sits just after the placement field and its space; | 0x20
        // lowercases it, so 'W' is also read as white.
        int space2 = piecePlacement.length() + 1;
        whiteToMove = (fen.charAt(space2) | 0x20) == 'w';
        // Skips the letter and the following space to reach the castling field.
        space2 += 2;
        int space3 = fen.indexOf(' ', space2);
        String castle = fen.substring(space2, space3);
        if (!applyCastlingRights(castle)) {
            return false;
        }
        space3++;
        int space4 = fen.indexOf(' ', space3);
        castle = fen.substring(space3, space4);
        // A one-character field, normally '-', means no en passant square.
        enPassantSquare = castle.length() == 1 ? null : new Square(castle);
        space4++;
        int space5 = fen.indexOf(' ', space4);
        // Integer.valueOf throws on a non-number, which loadFen turns into false.
        halfmoveClock = Integer.valueOf(fen.substring(space4, space5));
        space5++;
        fullmoveNumber = Integer.valueOf(fen.substring(space5, fen.length()));
        return true;
    }

    /**
     * Each castling letter links the matching rook and king and records the rook's file; other
     * characters, including '-', are ignored. A letter whose rook was not found on the back rank,
     * or whose king is off its back rank, rejects the whole FEN.
     */
    private boolean applyCastlingRights(String castle) {
        char c;
        for (int i = 0; i < castle.length(); i++) {
            c = castle.charAt(i);
            switch (c) {
                case 'Q':
                    if (whiteQueensideRook == null || whiteKingMoved)
                        return false;
                    // pieces.get(0) is the white king and get(1) the black king, by the parser's
                    // insertion order.
                    whiteQueensideRook.setCastleInfo(((King) pieces.get(0)), false);
                    ((King) pieces.get(0)).setCastleRook(whiteQueensideRook, false);
                    castleRookFiles[1] = whiteQueensideRook.square.file;
                    break;
                case 'K':
                    if (whiteKingsideRook == null || whiteKingMoved)
                        return false;
                    whiteKingsideRook.setCastleInfo(((King) pieces.get(0)), true);
                    ((King) pieces.get(0)).setCastleRook(whiteKingsideRook, true);
                    castleRookFiles[0] = whiteKingsideRook.square.file;
                    break;
                case 'k':
                    if (blackKingsideRook == null || blackKingMoved)
                        return false;
                    blackKingsideRook.setCastleInfo(((King) pieces.get(1)), true);
                    ((King) pieces.get(1)).setCastleRook(blackKingsideRook, true);
                    castleRookFiles[2] = blackKingsideRook.square.file;
                    break;
                case 'q':
                    if (blackQueensideRook == null || blackKingMoved)
                        return false;
                    blackQueensideRook.setCastleInfo(((King) pieces.get(1)), false);
                    ((King) pieces.get(1)).setCastleRook(blackQueensideRook, false);
                    castleRookFiles[3] = blackQueensideRook.square.file;
                    break;
            }
        }
        return true;
    }

    public void clearPosition() {
        clearBoard();
        clearPieces();
    }

    private void clearBoard() {
        // Starts at 1 because row and column 0 are never used.
        for (int i = 1; i < board.length; i++)
            for (int j = 1; j < board[i].length; j++)
                board[i][j] = null;
    }

    private void clearPieces() {
        for (int i = 0; i < pieces.size(); i++)
            pieces.get(i).board = null;
        pieces.clear();
    }

    // a move in coordinate notation, example: e2e4, e7e8q
    public MoveOption playMoveText(String move, boolean isUserMove) {
        fromSquare = new Square(move.substring(0, 2));
        toSquare = new Square(move.substring(2, 4));
        // A fifth character names the promotion piece; promoteFromChar ignores its case.
        Promote promote = move.length() == 5 ? promoteFromChar(move.charAt(4)) : Promote.NONE;
        return playMove(fromSquare, toSquare, promote, isUserMove);
    }

    public MoveOption playMove(Square from, Square to, Promote promote, boolean isUserMove) {
        selectMove(from, to, promote);
        // The move is applied only when selectMove found a complete move; no move or a missing
        // promotion choice leaves the position unchanged and just returns the option.
        switch (moveOption) {
            case NOT_A_MOVE:
            case REQUEST_PROMOTE:
                break;
            default:
                applyMove(isUserMove);
                break;
        }
        return moveOption;
    }

    public boolean isInCheck() {
        return inCheck;
    }

    /**
     * Sets moveOption, selectedIndex and targetIndex for a later applyMove. A move is found only
     * when the piece on from belongs to the side to move.
     */
    public void selectMove(Square from, Square to, Promote promote) {
        // A host that does not accept moves blocks every selection.
        if (!host.acceptsMoves()) {
            moveOption = MoveOption.NOT_A_MOVE;
            selectedIndex = -1;
            return;
        }
        selectedIndex = findPieceAt(from);
        if (selectedIndex == -1) {
            moveOption = MoveOption.NOT_A_MOVE;
            return;
        }

        targetIndex = findTargetIndex(to);
        // When a pawn has no plain target on that square, the square is tried as a promotion
        // instead.
        if (targetIndex == -1
                && pieces.get(selectedIndex) instanceof Pawn) {
            // With no piece chosen, promoteToChar(NONE) falls to its default and probes with a
            // bishop. If that promotion exists, REQUEST_PROMOTE tells the caller to ask for a
            // piece.
            if (promote == Promote.NONE) {
                targetIndex = -1;
                int promotionIndex = findPromotionIndex(to,
                        promoteToChar(promote));
                if (promotionIndex != -1)
                    moveOption = MoveOption.REQUEST_PROMOTE;
                else
                    moveOption = MoveOption.NOT_A_MOVE;
                return;
            } else {
                targetIndex = findPromotionIndex(to, promoteToChar(promote));
            }
        }
        // Set only for a found move: e2e1 with a black queen gives e2e1q, and a white promotion
        // adds an upper-case letter.
        if (targetIndex != -1)
            moveText = from.toName() + to.toName()
                    + (promote == Promote.NONE ? "" : promoteToChar(promote));
    }

    private int findPieceAt(Square from) {
        int result = -1;
        // indexOf compares the probe with each piece through BoardPiece.equals, which matches by
        // square.
        searchProbe.square = from;
        result = pieces.indexOf(searchProbe);
        // A piece of the side not to move counts as not found.
        return result != -1 &&
                pieces.get(result).white == whiteToMove
                ? result
                : -1;
    }

    private int findTargetIndex(Square to) {
        // only the destination square of the probe changes
        targetProbe.square = to;
        if (!targetProbe.enabled) {
            moveOption = MoveOption.NOT_A_MOVE;
            return -1;
        }
        return pieces.elementAt(selectedIndex).findTarget(targetProbe);
    }

    private Promote promoteFromChar(char symbol) {
        // | 0x20 lowercases the letter; any unrecognised letter becomes a bishop.
        switch (symbol | 0x20) {
            case 'q':
                return Promote.QUEEN;

            case 'r':
                return Promote.ROOK;

            case 'n':
                return Promote.KNIGHT;

            default:
                return Promote.BISHOP;
        }
    }

    private char promoteToChar(Promote symbol) {
        switch (symbol) {
            case QUEEN:
                return whiteToMove ? 'Q' : 'q';
            case KNIGHT:
                return whiteToMove ? 'N' : 'n';
            case ROOK:
                return whiteToMove ? 'R' : 'r';
            default:
                return whiteToMove ? 'B' : 'b';
        }
    }

    private int findPromotionIndex(Square to, char promoteSymbol) {
        int index;
        // The symbol is lowercased first and flipped back to upper case for white, so 'q' with
        // white to move gives 'Q' and index 6 in pieceSymbols.
        promoteSymbol |= 0x20;
        if (whiteToMove)
            promoteSymbol ^= 0x20;
        index = pieceSymbols.indexOf(promoteSymbol);
        if (index == -1 || !placementProbe.enabled) {
            moveOption = MoveOption.NOT_A_MOVE;
            return -1;
        }
        // The probe carries the square and the promotion type and is matched against the selected
        // piece's targets.
        placementProbe.setMove(to, index);
        return pieces.elementAt(selectedIndex).findTarget(placementProbe);
    }

    int[][][] attackCounts;

    /**
     * Only ranks and files 1 to 8 are reset; index 0 is never used.
     */
    private void clearAttackCounts() {
        for (int rank = 1; rank < 9; rank++) {
            for (int file = 1; file < 9; file++) {
                attackCounts[0][rank][file] = 0;
                attackCounts[1][rank][file] = 0;
            }
        }
    }

    void countAttack(Square square, boolean white) {
        // White attacks go to index 1, black attacks to 0.
        attackCounts[white ? 1 : 0][square.rank][square.file]++;
    }

    public void computeAttacks() {
        // Counts and pin and check state are reset for every piece before any piece records
        // defences, so nothing from the previous position carries over.
        clearAttackCounts();
        for (BoardPiece piece : pieces) {
            if (piece.onBoard)
                piece.clearPinAndCheck();
        }

        for (BoardPiece piece : pieces) {
            if (piece.onBoard)
                piece.collectDefences();
        }

        // Index 0 is the white king and 1 the black king.
        King king = (King) pieces.get(whiteToMove ? 0 : 1);

        this.inCheck = king.inCheck;
        this.checkPath = king.checkPath;
        this.checkPathLength = king.pathLength;
        // doubleCheck is read after the defence pass. The loop below starts at index 2, so both
        // kings are skipped and the king's freshly collected targets stay enabled.
        if (king.doubleCheck) {
            king.collectMoves();
            // only the king may move: its moves were collected above,
            // the other pieces of the side to move get none
            for (int i = 2; i < pieces.size(); i++) {
                BoardPiece piece = pieces.get(i);
                if (piece.onBoard && piece.white == whiteToMove) {
                    piece.clearTargetFlags();
                }
            }
        } else {
            // Only the side to move collects moves; the other side's targets are left as they
            // were.
            for (BoardPiece piece : pieces) {
                if (piece.onBoard && piece.white == whiteToMove) {
                    piece.collectMoves();
                }
            }
        }
    }

    private void applyMove(boolean isUserMove) {
        // Raised first so that moveTo can reset it to 0 on a capture.
        halfmoveClock++;
        // Reset so that only a capture made by this move is reported.
        capturedPiece = Piece.NONE;
        pieces.get(selectedIndex).moveTo(
                targetIndex
        );
        // The host hears of the capture unless it asks for confirmation of this move.
        if (capturedPiece != Piece.NONE
                && !host.needsConfirmation(isUserMove)
        )
            host.onPieceCaptured(capturedPiece);
        // computeAttacks is not run here, so move lists stay those of the previous side until it
        // is called.
        whiteToMove = !whiteToMove;
    }

    /**
     * Builds only bishops, knights, rooks and queens (types 0 to 7) and appends them after the
     * kings; any other type returns null and adds nothing.
     */
    BoardPiece createPiece(int index, int rank, int file) {
        BoardPiece result;
        switch (index) {
            case 0:
            case 1:
                result = new Bishop(this, rank, file, index % 2 == 0);
                break;
            case 2:
            case 3:
                result = new Knight(this, rank, file, index % 2 == 0);
                break;
            case 4:
            case 5:
                result = new Rook(this, rank, file, index % 2 == 0);
                break;
            case 6:
            case 7:
                result = new Queen(this, rank, file, index % 2 == 0);
                break;
            default:
                return null;
        }
        pieces.add(result);
        return result;
    }

    @Override
    public String toString() {
        String result = "";
        // Lists the enabled moves of the side to move piece by piece, for example "N:g1f3,g1h3
        // P:e2e4", and skips pieces with none.
        for (BoardPiece piece : pieces) {
            if (piece.onBoard) {
                String moves = "";
                for (int i = 0; i < piece.targetCount; i++) {
                    if (piece.targets.get(i).enabled
                            && piece.white == whiteToMove)
                        moves += piece.moveNotation(i) + ",";
                }
                if (moves.length() != 0)
                    moves = moves.substring(0, moves.length() - 1);
                else
                    continue;

                result += piece.toString() + ":" + moves + " ";
            }
        }
        return result.trim();
    }

    public GameOutcome getOutcome() {
        // No legal moves decides checkmate or stalemate before material is examined.
        if (countLegalMoves() == 0) {
            if (inCheck)
                return GameOutcome.CHECKMATE;
            return GameOutcome.STALEMATE;
        }
        if (isInsufficientMaterial())
            return GameOutcome.INSUFFICIENT_MATERIAL;
        return GameOutcome.PLAY;
    }

    public boolean isCheckmate() {
        return inCheck && countLegalMoves() == 0;
    }

    private int countLegalMoves() {
        int movesOnBoard = 0;
        for (BoardPiece piece : pieces)
            if (whiteToMove == piece.white && piece.onBoard)
                movesOnBoard += piece.countEnabledTargets();
        return movesOnBoard;
    }

    public int getCastleRookFile(boolean white, boolean kingside) {
        // For example, black queenside gives 2 | 1 = 3.
        return castleRookFiles[(white ? 0 : 2) | (kingside ? 0 : 1)];
    }

    public boolean isChess960() {
        return chess960;
    }

    public void setChess960(boolean value) {
        chess960 = value;
    }

    // hands the piece of the side to move on the given square to the handle
    public boolean selectPiece(PieceHandle selectable, Square square) {
        selectedIndex = findPieceAt(square);
        if (selectedIndex == -1) {
            return false;
        }
        selectable.setPiece(pieces.get(selectedIndex));
        return true;
    }

    public Square[] getCheckSquares() {
        return ((King) this.pieces.get(whiteToMove ? 0 : 1)).getCheckSquares();
    }

    public Piece[][] getBoard() {
        Piece[][] result = new Piece[8][8];
        for (int rank = 1; rank < board.length; rank++) {
            for (int file = 1; file < board[rank].length; file++) {
                // Rank 1 lands in row 0 of the result.
                result[rank - 1][file - 1] = pieceType(board[rank][file]);
            }
        }
        return result;
    }

    Piece pieceType(BoardPiece piece) {
        if (piece instanceof King)
            return piece.white ? Piece.W_KING
                    : Piece.B_KING;
        if (piece instanceof Queen)
            return piece.white ? Piece.W_QUEEN
                    : Piece.B_QUEEN;
        if (piece instanceof Bishop)
            return piece.white ? Piece.W_BISHOP
                    : Piece.B_BISHOP;
        if (piece instanceof Knight)
            return piece.white ? Piece.W_KNIGHT
                    : Piece.B_KNIGHT;
        if (piece instanceof Rook)
            return piece.white ? Piece.W_ROOK
                    : Piece.B_ROOK;
        if (piece instanceof Pawn)
            return piece.white ? Piece.W_PAWN
                    : Piece.B_PAWN;
        return Piece.NONE;
    }

    public boolean isWhiteToMove() {
        return whiteToMove;
    }

    public String toFen() {
        StringBuilder builder = new StringBuilder(buildFen());
        builder.append(' ')
                .append(halfmoveClock)
                .append(' ')
                .append(fullmoveNumber);
        return builder.toString();
    }

    private String buildFen() {
        StringBuilder builder = new StringBuilder();
        // Each rank is written from file 1 to 8 with runs of empty squares as digits; a rank
        // holding only a white king on file 5 becomes 4K3.
        for (int rank = 8, file; rank > 0; rank--) {
            file = 1;
            do {
                // flush out empty squares, if any, and add the piece
                int emptySquares = 0;
                while (file <= 8 && board[rank][file] == null) {
                    emptySquares++;
                    file++;
                }
                if (emptySquares > 0)
                    builder.append(String.valueOf(emptySquares));
                if (file <= 8) {
                    builder.append(pieceSymbols.charAt(board[rank][file].getType()));
                    file++;
                }
            } while (file <= 8);
            if (rank != 1)
                builder.append('/');
        }
        char turn = whiteToMove ? 'w' : 'b';
        StringBuilder castleSymbols = new StringBuilder();
        // Castling letters come from the kings' current flags, so they follow moves made since
        // loading.
        King whiteKing = (King) pieces.get(0);
        King blackKing = (King) pieces.get(1);
        if (whiteKing.canCastleKing)
            castleSymbols.append('K');
        if (whiteKing.canCastleQueen)
            castleSymbols.append('Q');
        if (blackKing.canCastleKing)
            castleSymbols.append('k');
        if (blackKing.canCastleQueen)
            castleSymbols.append('q');
        String castle = castleSymbols.length() == 0 ? "-" : castleSymbols.toString();
        String enPassant = enPassantSquare == null ? "-" : enPassantSquare.toName();
        builder.append(' ')
                .append(turn)
                .append(' ')
                .append(castle)
                .append(' ')
                .append(enPassant);
        // The move counters are left off; toFen appends them.
        return builder.toString();
    }

    /**
     * Decodes the index in mixed radix. index % 4 puts one bishop on an odd position, the next
     * factor of 4 the other on an even position, and % 6 picks the queen among the free squares.
     * The rest, 0 to 9, picks one of ten knight pairs. Rook, king and rook fill the last three
     * gaps in order, so the king is between the rooks. Index 0 gives
     * bbqnnrkr/pppppppp/8/8/8/8/PPPPPPPP/BBQNNRKR w KQkq - 0 1.
     */
    public static String chess960Fen(int index) {
        StringBuilder builder = new StringBuilder("--------");
        // bishop on one of the odd positions
        int bishopIndex = index % 4 * 2 + 1;
        builder.replace(bishopIndex, bishopIndex + 1, "b");
        // bishop on one of the even positions
        index >>= 2;
        bishopIndex = index % 4 * 2;
        builder.replace(bishopIndex, bishopIndex + 1, "b");
        // queen
        index >>= 2;
        replaceNth(builder, '-', 'q', index % 6);
        // knights
        index /= 6;

        // The second knight's n counts among the squares left after the first knight is placed, so
        // case 0 takes the first two of the five free squares and case 9 the last two.
        switch (index) {
            case 0:
                replaceNth(builder, '-', 'n', 0);
                replaceNth(builder, '-', 'n', 0);
                break;
            case 1:
                replaceNth(builder, '-', 'n', 0);
                replaceNth(builder, '-', 'n', 1);
                break;
            case 2:
                replaceNth(builder, '-', 'n', 0);
                replaceNth(builder, '-', 'n', 2);
                break;
            case 3:
                replaceNth(builder, '-', 'n', 0);
                replaceNth(builder, '-', 'n', 3);
                break;
            case 4:
                replaceNth(builder, '-', 'n', 1);
                replaceNth(builder, '-', 'n', 1);
                break;
            case 5:
                replaceNth(builder, '-', 'n', 1);
                replaceNth(builder, '-', 'n', 2);
                break;
            case 6:
                replaceNth(builder, '-', 'n', 1);
                replaceNth(builder, '-', 'n', 3);
                break;
            case 7:
                replaceNth(builder, '-', 'n', 2);
                replaceNth(builder, '-', 'n', 2);
                break;
            case 8:
                replaceNth(builder, '-', 'n', 2);
                replaceNth(builder, '-', 'n', 3);
                break;
            case 9:
                replaceNth(builder, '-', 'n', 3);
                replaceNth(builder, '-', 'n', 3);
                break;
        }
        replaceNth(builder, '-', 'r', 0);
        replaceNth(builder, '-', 'k', 0);
        replaceNth(builder, '-', 'r', 0);
        // Taken before anything else is appended, while the builder still holds only the black
        // back rank.
        String whiteBackRank = builder.toString().toUpperCase();
        String whitePawnRank = "pppppppp".toUpperCase();

        return builder
                .append('/')
                .append("pppppppp")
                .append("/8/8/8/8/")
                .append(whitePawnRank)
                .append('/')
                .append(whiteBackRank)
                .append(" w KQkq - 0 1")
                .toString();
    }

    /**
     * Replaces the n-th occurrence of old, counting from 0; with fewer occurrences nothing
     * changes.
     */
    private static void replaceNth(StringBuilder builder, char old, char newChar, int n) {
        int index = -1;
        String oldStr = String.valueOf(old);
        do {
            index++;
            index = builder.indexOf(oldStr, index);
        } while (index > -1 && n-- > 0);
        if (index > -1)
            builder.replace(index, index + 1, String.valueOf(newChar));
    }

    public Square getFromSquare() {
        return fromSquare;
    }

    public Square getToSquare() {
        return toSquare;
    }

    public String getFen() {
        return fen;
    }

    public String getMoveText() {
        return moveText;
    }

    public int getHalfmoveClock() {
        return halfmoveClock;
    }

    public boolean isInsufficientMaterial() {
        boolean minorPieceFound = false;
        boolean isBishop;
        // Starting at 2 skips the two kings. (type | 1) is 1 for bishops (types 0 and 1) and 3 for
        // knights (types 2 and 3), so only a bare king pair, or one bishop or knight in total,
        // counts as insufficient.
        for (int i = 2; i < pieces.size(); i++) {
            if (pieces.get(i).onBoard) {
                // only a single bishop (type 0/1) or knight (type 2/3) may be left
                isBishop = (pieces.get(i).getType() | 1) == 1;
                if ((pieces.get(i).getType() | 1) != 3
                        && !isBishop) {
                    return false;
                } else if (minorPieceFound)
                    return false;
                minorPieceFound = true;
            }
        }
        return true;
    }

    /**
     * Looks only at one colour: with white true, only even (white) types are counted.
     * Returns false as soon as that side has mating material, meaning two knights, bishops on both
     * colours, a knight plus a bishop, or any major piece or pawn.
     */
    public boolean hasOnlyMinorPieces(boolean white) {
        int knightCount = 0, lightSquaredBishopCount = 0, darkSquaredBishopCount = 0;
        for (int pieceIndex = 2; pieceIndex < pieces.size(); pieceIndex++) {
            if (pieces.get(pieceIndex).onBoard) {
                BoardPiece piece = pieces.get(pieceIndex);
                int type = piece.getType();
                // Even types are white, so pieces of the other colour are skipped.
                if ((type & 1) == 0 != white)
                    continue;
                switch (type) {
                    case 0, 1 -> {
                        // bishops on both square colours can mate
                        if (piece.square.isDark()) {
                            if (lightSquaredBishopCount > 0) {
                                return false;
                            }
                            darkSquaredBishopCount++;
                        } else {
                            if (darkSquaredBishopCount > 0)
                                return false;
                            lightSquaredBishopCount++;
                        }
                    }
                    case 2, 3 -> {
                        if (knightCount == 1)
                            return false;
                        knightCount++;
                    }
                    default -> {
                        return false;
                    }
                }
                // king, knight and bishop can mate
                if (knightCount > 0 && (darkSquaredBishopCount > 0 || lightSquaredBishopCount > 0))
                    return false;
            }
        }
        return true;
    }

    public Piece getCapturedPiece() {
        return capturedPiece;
    }

    public static boolean isWhiteToMoveFen(String fen) {
        // Reads the letter after the first space, lowercased, so 'W' also counts as white.
        return (fen.charAt(fen.indexOf(' ') + 1) | 0x20) == 'w';
    }

    public int getChess960Id() {
        return chess960Id;
    }

    public void setChess960Id(int position) {
        chess960Id = position;
    }

    /**
     * Ids below 960 are Chess960 starts, 960 is the standard start, and any larger id gives null.
     */
    public String getStartFen(int id) {
        return
                id < 960 ? chess960Fen(id) :
                        id == 960 ? "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1" :
                                null;
    }
}
