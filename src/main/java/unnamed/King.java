/*
 * Computes the King's moves. collectDefences marks the eight neighbours as attacked and stores
 * them from slot 2, and collectMoves enables each one, plus the castles in slot 0 (kingside) and
 * slot 1 (queenside), only where the matching attack counts are zero. Enemy pieces report checks
 * through markPinOrCheck, which records the checking squares and path, and moveTo carries out a
 * castle by moving both King and Rook.
 */
package unnamed;

import com.elnodor.craft.beautifulchess.MoveOption;

/**
 * Virtual piece representing a King piece in game play.
 */

public class King extends BoardPiece
{
	/**
	 * inCheck is set by the first report of a checking piece and doubleCheck by a second, so a
	 * double check is recorded without rebuilding the path.
	 */
	boolean inCheck, doubleCheck;
	/**
	 * Counts the entries of checkPath, which run from the checking piece's square up to, but not
	 * including, the King's square.
	 */
	int pathLength;
	/**
	 * Set by the checking piece right before its markPinOrCheck call, which reads this piece's
	 * square.
	 */
	BoardPiece attacker;
	boolean canCastleKing, canCastleQueen;
	Rook kingRook, queenRook;
	/**
	 * Holds the King's square, the first checker's square and a second checker's square, or null
	 * where unset.
	 */
	private final Square[] checkSquares = new Square[3];
	Square[] checkPath;

	King()
	{
		onBoard = true;
	}
	
	protected King(ChessBoard board, int rank, int file, boolean white)
	{
		super(board, rank, file, white);
		super.setType(white? KW: KB);
		super.updateValue();
		
		checkPath = new Square[8];
		initMoveSlots();
		resetCastling();
	}
	
	private void resetCastling()
	{
		canCastleQueen = canCastleKing = false;
		queenRook = kingRook = null;	// indicate unset
	}

	@Override
	protected void clearPinAndCheck()
	{
		doubleCheck = inCheck = false;
		pathLength = 0;
		for (int i=0; i<checkSquares.length; ++i)
			checkSquares[i] = null;
	}

	@Override
	protected void markPinOrCheck(int direction)
	{
		// A second report only records the extra checker and keeps the first path. Example: a Rook
		// on a1 checking a King on a4 gives the path a1, a2, a3 and pathLength 3, while a Knight
		// gives only its own square.
		if (!doubleCheck)
			if (inCheck)
			{
				doubleCheck = true;
				checkSquares[2] = attacker.square;
			}
			else
			{
				inCheck = true;
				
				Square sq = attacker.square;
				checkSquares[0] = square;
				checkSquares[1] = attacker.square;
				
				do // build square path
				{
					checkPath[pathLength++] = sq;
					sq = attacker.offsetSquare(direction, sq);
					if (sq == null) throw new RuntimeException("invalid \"checking\" piece");
				} while(!sq.isSame(square));
			}
	}

	private void initMoveSlots()
	{
		// castling moves
		for (int i=0; i<2; ++i)
			targets.add(i, new Move());
		
		// regular moves
		for(int i=2; i<targets.capacity(); ++i)
			targets.add(new Move());
	}
	
	protected void setCastleRook(Rook rook, boolean kingSide)
	{
		if (kingSide)
		{
			canCastleKing=true;
			kingRook = rook;
		}
		else
		{
			canCastleQueen=true;
			queenRook = rook;
		}
	}

	@Override
	protected void collectDefences()
	{
		// Starting the count at 2 keeps the castling slots out of the neighbour range.
		reserveCastleSlots();
		int[] directions = {-4, -3, -2, -1, 1, 2, 3, 4};
		for (int moveDirection: directions)	// ordinaries
		{
			Square sqnew = this.offsetSquare(moveDirection, square);
			if (sqnew != null)
			{
				board.countAttack(sqnew, white);
				BoardPiece piece = board.board[sqnew.rank][sqnew.file];
				if (isOpponentOrEmpty(piece))
					if (targetCount<targets.size())
						targets.get(targetCount++).setSquare(sqnew);
					else
					{
						targets.add(new Move(sqnew));
						++targetCount;
					}
			}
		}
	}

	private void reserveCastleSlots()
	{
		targetCount = 2;
	}

	/** Only called when the King is moved.
	 * Otherwise, moving castle rooks will do the game logic.
	 * 
	 */
	
	protected void clearCastleRights()
	{
		canCastleKing = canCastleQueen = false;
	}

	@Override
	protected void collectMoves()
	{
		// Both castling slots are disabled first, so a castle from an earlier position does not
		// survive. Castling also needs the King's own square to be unattacked.
		targets.get(0).enabled = false;
		if (canCastleKing && isAttackFree(square))
			tryKingsideCastle();
		targets.get(1).enabled = false;
		if (canCastleQueen && isAttackFree(square))
			tryQueensideCastle();
		for (int i=2; i<targetCount; ++i)
		{
			Move m = targets.get(i);
			m.enabled = isAttackFree(m.square);
		}
	}

	private void tryQueensideCastle()
	{
		int file = square.file;
		// For a King on file 5 with its Rook on file 1, files 4 and 3 must be unattacked and
		// empty, and file 2 must be empty. A King on file 3 needs files 2 and 4 clear, and one on
		// file 1 or 2 needs file 3 safe and clear and file 4 clear.
		if (file>3)
		{
			for (int i=file-1; i>=3; --i)
				if (!isFileSafe(i) || !isCastlePathOpen(i, queenRook))
					return;
			if (queenRook.square.file==1 && !isCastlePathOpen(2, queenRook))
				return;
		}
		else if (file==3)
		{
			if (!isCastlePathOpen(2, queenRook) || !isCastlePathOpen(4, queenRook))
				return;
		}
		else
			if (!isFileSafe(3) || !isCastlePathOpen(3, queenRook) || !isCastlePathOpen(4, queenRook))
				return;
		targets.get(1).setSquareEnabled(queensideKingSquare(), true);
	}

	private void tryKingsideCastle()
	{
		int file = square.file;
		// Every file past the King through file 7 must be unattacked and empty. A King already on
		// file 7 only needs the Rook's file 6 clear.
		if (file<7)
		{
			for (int i=file+1; i<=7; ++i)
				if (!isFileSafe(i) || !isCastlePathOpen(i, kingRook))
					return;
		}
		else
			if (!isCastlePathOpen(6, kingRook))
				return;
		targets.get(0).setSquareEnabled(kingsideKingSquare(), true);
	}

	Square queensideKingSquare()
	{
		// In Chess960 the stored target is the Rook's own square, yet moveTo still puts the King
		// on file 3.
		return Square.at(board.isChess960()? queenRook.square.file: 3, square.rank);
	}
	
	Square kingsideKingSquare()
	{
		return Square.at(board.isChess960()? kingRook.square.file: 7, square.rank);
	}

	private boolean isAttackFree(Square sq)
	{
		return board.attackCounts[white? 0: 1][sq.rank][sq.file]==0;
	}

	private boolean isFileSafe(int f)
	{
		return board.attackCounts[white? 0: 1][square.rank][f]==0;
	}

	private boolean isCastlePathOpen(int targetFile, Rook rook)
	{
		// the King's and the castling Rook's own squares count as open
		return board.board[square.rank][targetFile]==null || targetFile==square.file || targetFile==rook.square.file;
	}

	@Override
	protected String moveNotation(int mn)
	{
		if (mn<2)
			return mn==0? "oo": "ooo";
		else
			return super.moveNotation(mn);
	}

	@Override
	protected void moveTo(int mn)
	{
		// Any King move, castling or not, ends both castling rights.
		clearCastleRights();	
		
		if (mn<2)
		{
			BoardPiece[][] boardArray = board.board;
			Rook rook; int rookFile, kingFile;
			if (mn==0)
			{
				rook = kingRook;
				rookFile = 6;
				kingFile = 7; 
			}
			else
			{
				rook = queenRook;
				rookFile = 4;
				kingFile = 3;
			}
			int r = rook.square.rank;
			int f = rook.square.file;
			// Both origins are emptied before the pieces are placed, so a Chess960 King or Rook
			// whose target is one of those origins is not wiped afterwards. For example, a King
			// castling kingside from file 7 ends on file 7.
			boardArray[r][f] = null;
			boardArray[r][square.file] = null;
			boardArray[r][rookFile] = rook;
			boardArray[r][kingFile] = this;
			rook.square = Square.at(rookFile, r);
			square = Square.at(kingFile, r);
			recordMove(mn);
		}
		else
			super.moveTo(mn);
	}

	Square[] getCheckSquares()
	{
		return checkSquares;
	}

	@Override
	int findTarget(Move move)
	{
		int mn;
		// Only the castling slots set the board's move option here; other indices leave it
		// unchanged.
		switch (mn = super.findTarget(move))
		{
		case 0: board.moveOption = MoveOption.CASTLE_K;
				break;
		case 1: board.moveOption = MoveOption.CASTLE_Q;
				break;
		}
		return mn;
	}
}
