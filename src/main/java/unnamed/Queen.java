package unnamed;

/**
 * Virtual piece representing a Queen piece in game play.
 */

public class Queen extends BoardPiece
{
	private int pinDirection;	// 9 if not pinned
	
	/**
	 * Constructs an instance for the chess piece with a given starting square 
	 * and white side. The representation holds all settings for possible movement paths.
	 * 
	 * @param board the board object with which to relate
	 * @param rank the board rank on which the custodial Queen starts
	 * @param file the board file on which the custodial Queen starts
	 * @param white the side of the custodial Queen
	 */

	protected Queen(ChessBoard board, int rank, int file, boolean white)
	{
		super(board, rank, file, white);

		super.setType(white? QW: QB);
		super.updateValue();

		initMoveSlots();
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
		
		// Remembers the single enemy piece seen on the ray, which is reported as pinned if the
		// King lies behind it.
		BoardPiece lastFoe=this;

		boolean kingEnPrise;
		
		int foeCount;
		
		int[] directions = {-4, -3, -2, -1, 1, 2, 3, 4};
		for (int moveDirection: directions)
		{
			kingEnPrise = false;
			foeCount = 0;
			
			Square sqnew = square;
			while ((sqnew = this.offsetSquare(moveDirection, sqnew)) != null)
			{
				BoardPiece piece = board.board[sqnew.rank][sqnew.file];

				if (isOpponent(piece))
				{
					// Beyond a checked King, the next enemy piece is still counted as attacked,
					// since the King cannot escape there by capturing away from the line.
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
							piece.markPinOrCheck(moveDirection);
							board.countAttack(sqnew, white);
							kingEnPrise = true;
						}
					}
					else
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
						// A friendly piece is defended and counted only when no enemy piece stands
						// in between.
						if (foeCount>0)
							break;
						else
							board.countAttack(sqnew, white);
						break;
					}
					
					// Squares behind the checked King stay attacked, so it cannot retreat along
					// the ray, but they are not move targets.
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
	private void initMoveSlots()
	{
		for (int i=0; i<targets.capacity(); ++i)
			targets.add(i, new DirectedMove());
		
	}

	@Override
	protected void collectMoves()
	{
		Move m;
		for (int i=0; i<targetCount; ++i)
		{
			m = targets.get(i);
			// Moves stay legal only along the pin line, and canReach further limits them.
			m.enabled = (pinDirection==9 || ((DirectedMove)m).direction==pinDirection ||
					((DirectedMove)m).direction==-pinDirection) && canReach(m.square);
		}
	}
}
