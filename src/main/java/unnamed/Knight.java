/*
 * Generates Knight moves. collectDefences tries the eight jumps of offsetSquare, counts each
 * on-board square as attacked, reports a check to an enemy King and stores the targets, and
 * collectMoves enables them afterwards.
 */
package unnamed;

/**
 * Class representing Knight pieces in game play. 
 */

public class Knight extends BoardPiece
{
	/**
	 * Any pin report sets this flag whatever its direction, because no Knight jump stays on a pin
	 * line, so collectMoves then disables every move.
	 */
	private boolean pinned;

	Knight(ChessBoard board, int rank, int file, boolean white)
	{
		super(board, rank, file, white);

		super.setType(white? NW: NB);
		super.updateValue();

		initMoveSlots();
	}

	@Override
	protected void collectDefences()
	{
		targetCount = 0;
		for (int direction =1; direction<9; ++direction)
		{
			Square capSquare = offsetSquare(direction, this.square);
			if (capSquare != null)
			{
				// Squares holding own pieces are counted too, as defended squares, before the
				// occupancy test.
				board.countAttack(capSquare, white);
				BoardPiece piece = board.board[capSquare.rank][capSquare.file];
				if (isOpponentOrEmpty(piece))
				{
					if (piece instanceof King)
					{
						((King)piece).attacker = this;
						piece.markPinOrCheck(direction);
					}
					if (targetCount<targets.size())
						targets.get(targetCount++).setSquare(capSquare);
					else
					{
						targets.add(new Move(capSquare));
						++targetCount;
					}
				}
			}
		}
	}

	@Override
	Square offsetSquare(int moveDirection, Square square)
	{
		int r=square.rank;
		int f=square.file;
		switch (moveDirection)
		{
		case 1: f++;r+=2; break;
		case 2: f+=2;r++; break;
		case 3: f+=2;r--; break;
		case 4: f++;r-=2; break;
		case 5: f--;r+=2; break;
		case 6: f-=2;r++; break;
		case 7: f--;r-=2; break;
		case 8: f-=2;r--; break;
		}
		// Off-board results come back null; a Knight on b1 with direction 8 reaches file 0 and
		// yields null.
		return Square.at(f, r);
	}

	@Override
	protected void clearPinAndCheck()
	{
		pinned = false;		// optimistic scenario
	}

	@Override
	protected void markPinOrCheck(int direction)	// pieces reporting when hit
	{
		pinned = true;
	}

	private void initMoveSlots()
	{
		for (int i=0; i<targets.capacity(); ++i)
			targets.add(i, new Move());
		
	}

	@Override
	protected void collectMoves()
	{
		for (int i=0; i<targetCount; ++i)
		{
			Move m = targets.get(i);
			m.enabled = !pinned && canReach(m.square);
		}
	}
}
