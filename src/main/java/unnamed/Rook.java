/*
 * Generates Rook moves along four straight rays and links a Rook to its King for castling.
 * collectDefences walks each ray, counting attacks, storing targets and reporting a check to the
 * enemy King or a pin to the single enemy piece in front of it. collectMoves then limits a pinned
 * Rook to its pin axis.
 */
package unnamed;

/**
 * Virtual piece representing a Rook piece in game play.
 */

public class Rook extends BoardPiece
{
	/**
	 * Set through setCastleInfo; it stays null for a Rook without castling rights, which makes
	 * revokeCastling do nothing.
	 */
	King king;
	
	private int pinDirection;	// 9 if not pinned
	private boolean kingside;
	
	Rook(ChessBoard board, int rank, int file, boolean white)
	{
		super(board, rank, file, white);

		super.setType(white? RW: RB);
		super.updateValue();

		initMoveSlots();
		clearKing();
	}

	private void clearKing()
	{
		king = null;
	}

	@Override
	protected void clearPinAndCheck()
	{
		pinDirection = 9;	// optimistic scenario
	}

	@Override
	protected void markPinOrCheck(int direction)	// pieces reporting when hit
	{
		pinDirection = direction;
	}

	@Override
	protected void collectDefences()
	{
		targetCount = 0;
		
		BoardPiece lastFoe=this;

		boolean kingEnPrise;
		
		int foeCount;
		
		int[] directions = {-2, -1, 1, 2};
		for (int moveDirection: directions)
		{
			kingEnPrise = false;
			foeCount = 0;
			
			Square sqnew = square;
			while ((sqnew = this.offsetSquare(moveDirection, sqnew)) != null)
			{
				BoardPiece piece = board.board[sqnew.rank][sqnew.file];

				// After the first enemy piece, foeCount 1 stops attack counting and target
				// storing; the walk goes on only to see whether the enemy King stands behind that
				// piece, which pins it.
				if (isOpponent(piece))
				{
					if (kingEnPrise)
					{
						board.countAttack(sqnew, white);
						break;
					}
					else if (piece instanceof King)
					{
						if (foeCount>0)		// the foe in between is pinned
						{
							lastFoe.markPinOrCheck(moveDirection);
							break;
						}
						else
						{
							((King)piece).attacker = this;
							// The King's square is then stored as a target as well, and the walk
							// continues past it.
							piece.markPinOrCheck(moveDirection);
							board.countAttack(sqnew, white);
							kingEnPrise = true;
						}
					}
					else
						// piece is != King
						if (foeCount==0)
						{
							board.countAttack(sqnew, white);
							lastFoe = piece;
							foeCount = 1;
						}
						else
							break;
				}
				else
				{
					if (!isOpponentOrEmpty(piece))	// own piece
					{
						// An own piece counts as defended only when no enemy piece stands before
						// it.
						if (foeCount>0)
							break;
						else
							board.countAttack(sqnew, white);
						break;
					}
					
					// Counting past the King keeps it from stepping back along the checking line.
					if (kingEnPrise)
					{
						board.countAttack(sqnew, white);	// squares behind the King stay attacked
						continue;
					}
					else if (foeCount>0)
						continue;
					else
						board.countAttack(sqnew, white);
					
				}
				
				if (targetCount<targets.size())
					((DirectedMove)targets.get(targetCount++)).setMove(sqnew, moveDirection);
				else
				{
					targets.add(new DirectedMove(sqnew, moveDirection));
					++targetCount;
				}
			}
		}
	}	

	@Override
	protected void moveTo(int mn)
	{
		super.moveTo(mn);
		// Any move by this Rook ends castling on its side.
		revokeCastling();
	}	

	@Override
	protected void collectMoves()
	{
		Move m;
		for (int i=0; i<targetCount; ++i)
		{
			m = targets.get(i);
			// A Rook pinned in direction 1 may still move in direction 1 or -1; a pinDirection of
			// 9 means no pin.
			m.enabled = (pinDirection==9 || ((DirectedMove)m).direction==pinDirection ||
					((DirectedMove)m).direction==-pinDirection) && canReach(m.square);
		}
	}

	private void initMoveSlots()
	{
		for (int i=0; i<targets.capacity(); ++i)	// populate move list
			targets.add(i, new DirectedMove());
	}
	
	void setCastleInfo(King king, boolean kingside)
	{
		this.king = king;
		this.kingside = kingside;
	}
	
	void revokeCastling()
	{
		if (king == null) return;	// Rook is not associated with "castling" referrer
		if (kingside)
			king.canCastleKing = false;
		else
			king.canCastleQueen = false;	// queen-side castling
	}
}
