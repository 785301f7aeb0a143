package unnamed;

import com.elnodor.craft.beautifulchess.MoveOption;

/**
 * Virtual piece representing a Pawn piece in game play.
 */

public class Pawn extends BoardPiece
{
	/**
	 * Slots 0 to 11 hold promotions (4 piece types × 3 moves), slot 12 holds en passant, slot 13
	 * holds the double step, and regular moves start at 14. NULL_DIRECTION 9 is outside the
	 * direction codes −4 to 4.
	 */
	private final static int REG_TARGETS_OFFSET = 12, NULL_DIRECTION=9;
	/**
	 * Even and odd promotion piece types belong to white and black.
	 */
	private static final int[] whitePromotionTypes = {0,2,4,6}, blackPromotionTypes = {1,3,5,7};

	protected boolean promoting;
	private int pinDirection;	// NULL_DIRECTION if not pinned
	private int[] promotionTypes;	// promotion piece types of this side
	/**
	 * Rank and direction settings are mirrored between sides; the capture and side-step codes are
	 * direction codes for offsetSquare.
	 */
	private final int startRank, promotionRank, enPassantRank, captureRank, forward, captureLeft, captureRight, sideStep;
	
	/**
	 * Constructs an instance for the chess piece with a given starting square 
	 * and white side. The representation holds all settings for possible movement paths.
	 * 
	 * @param board the board object with which to relate
	 * @param rank the board rank on which the custodial Pawn starts
	 * @param file the board file on which the custodial Pawn starts
	 * @param white the side of the custodial Pawn
	 */

	protected Pawn(ChessBoard board, int rank, int file, boolean white)
	{
		super(board, rank, file, white);
		super.setType(white? PW: PB);
		super.updateValue();
		if (white)
		{
			promotionTypes = whitePromotionTypes;
			startRank=2;
			promotionRank=7;
			enPassantRank=3;
			captureRank=5;
			forward=1;
			captureLeft=-4;
			captureRight=3;
			sideStep=-2;
		}
		else
		{
			promotionTypes = blackPromotionTypes;
			startRank=7;
			promotionRank=2;
			enPassantRank=6;
			captureRank=4;
			forward=-1;
			captureLeft=4;
			captureRight=-3;
			sideStep=2;
		}
		initMoveSlots();
	}

	private void initMoveSlots()	// REG_TARGETS_OFFSET+2
	{
		for (int pieceType: promotionTypes)			// 12 slots
			for (int i=0; i<3; ++i)
				targets.add(new PromotionMove(pieceType));

		
		targets.add(new DirectedMove());		// capturing en passant
		targets.add(new DirectedMove());		// double-step start
		
		// regular capturing and forward moves
		for(int i=REG_TARGETS_OFFSET+2; i<targets.capacity(); ++i)
			targets.add(new DirectedMove());
	}


	@Override
	protected void clearPinAndCheck()
	{
		pinDirection = NULL_DIRECTION;	// guaranteed not conflicting with actual directions code
	}

	@Override
	protected void collectDefences()
	{
		addCaptureMoves();
		addForwardMoves();
	}

	@Override
	protected void markPinOrCheck(int direction)	// pieces reporting when hit
	{
		pinDirection = direction;
	}

	private void addCaptureMoves()
	{
		reservePromotionSlots();
		promoting = false;
		
		// Promotion and special slots are disabled on each pass; otherwise stale moves would stay
		// enabled.
		clearReservedSlotFlags();
		
		int[] captureDirs = {captureLeft, captureRight};
		int[] sideDirs = {sideStep, -sideStep};
				
		for (int i=0; i<2; ++i)
		{
			int capDir = captureDirs[i];
			Square capSquare = offsetSquare(capDir, this.square);
			if (capSquare != null)
			{
				BoardPiece piece = board.board[capSquare.rank][capSquare.file];

				// Stays true only for the en passant branch, which is the only one that falls
				// through without an opponent on the capture square.
				boolean enPassant = true;
				if (isOpponent(piece))
				{
					board.countAttack(capSquare, white);
					if (piece instanceof King)
					{
						((King)piece).attacker = this;
						piece.markPinOrCheck(capDir);
					}
					enPassant = false;
				}
				else if (board.enPassantSquare!=null && capSquare.isSame(board.enPassantSquare))
				{
					board.countAttack(capSquare, white);
					Square epSquare = Square.at(board.enPassantSquare.file, square.rank);
					if (epSquare==null)
						throw new RuntimeException("faulty logic: en passant");
					// The capture removes both pawns from the rank. When the two scans multiply to
					// −1, an enemy slider and the own King face each other across that gap.
					if (scanRay(sideDirs[i], epSquare) * scanRay(-sideDirs[i], square) == -1)	// capture would expose the own King along the rank
						continue;
				}
				else	
				{
					// An empty diagonal square is still attacked by the pawn but cannot be a move
					// target.
					board.countAttack(capSquare, white);	// only reporting attacks, not adding a move target
					continue;
				}
			
				if (square.rank==promotionRank)
				{
					promoting = true;
					// Captures use slots j*3+0 and j*3+1 for left and right, so both captures and
					// the push coexist for each piece type.
					for (int j=0; j<promotionTypes.length; ++j)
						((PromotionMove)targets.get(j*3+i)).setEnabledMove(capSquare, true, capDir);
				}
				else
				{
					if (enPassant)
					{
						((DirectedMove)targets.get(REG_TARGETS_OFFSET)).setEnabledMove(capSquare, true, capDir);
					}
					else if (targetCount<targets.size())
					{
						((DirectedMove)targets.get(targetCount++)).setMove(capSquare, capDir);
					}
					else
					{
						targets.add(new DirectedMove(capSquare, capDir));
						++targetCount;
					}
				}
			}
		}
	}
	
	private void addForwardMoves()
	{
		boolean doubleStep = square.rank == startRank;
		
		Square sqnew = square;
		// The second step is only tried from the start rank, and the loop stops as soon as a
		// square is occupied.
		for (int i=0; i < (doubleStep? 2: 1); ++i)
		{
			if ((sqnew = this.offsetSquare(forward, sqnew)) != null)
				if (board.board[sqnew.rank][sqnew.file] == null)
				{
					if (i==0)
					{
						if (square.rank==promotionRank)
						{
							promoting = true;
							for (int j=0; j<promotionTypes.length; ++j)
								((PromotionMove)targets.get(j*3+2)).setEnabledMove(sqnew, true, forward);
						}
						else
						{
							if (targetCount<targets.size())
								((DirectedMove)targets.get(targetCount++)).setMove(sqnew, forward);
							else
							{
								targets.add(new DirectedMove(sqnew, forward));
								++targetCount;
							}
						}
					}
					else
					{
						if (square.rank==startRank)
						{
							((DirectedMove)targets.get(REG_TARGETS_OFFSET+1)).setEnabledMove(sqnew, true, forward);
						}
					}
				}
				else
					return;
		}
	}

	/**
	 * Scans the path from <i>square</i> in direction <i>moveDirection</i>
	 * to determine which piece, if any, is encountered first.
	 * 
	 * <p>The purpose is to detect whether capturing en passant 
	 * would expose the own King along the rank.  
	 * 
	 * @param moveDirection
	 * @param square
	 * @return value form: <p> 
	 * <i>0</i>: no matching piece encountered, or matching piece of the same side encountered<p>
	 * <i>1</i>: opposite side Rook or Queen encountered<p>
	 * <i>-1</i>: own King encountered
	 */

	private int scanRay(int moveDirection, Square square)
	{
		Square sqnew=offsetSquare(moveDirection, square);
		BoardPiece p;

		while (sqnew != null)
			if ((p=board.board[sqnew.rank][sqnew.file]) != null)
				switch (p.getType())
				{
				// The cases are type codes for sliders (pairs by side). Rooks and queens can pin
				// along a rank, while knights, pawns and others fall to default.
				case RW: case RB: case QW: case QB:	// rooks, queens
					return (white==p.white)? 0: 1;
				case KW: case KB:	// kings
					return (white==p.white)? -1: 0;
				default:
					return 0;
				}
			else
				sqnew=offsetSquare(moveDirection, sqnew);
		
		return 0;
	}
	
	private void reservePromotionSlots()
	{
		targetCount = REG_TARGETS_OFFSET+2;
	}

	private void clearReservedSlotFlags()
	{
		for (int i=0; i<REG_TARGETS_OFFSET+2; ++i)
			targets.get(i).setEnabled(false);
	}

	/**
	 * Enables those of the collected moves that are allowed for this pawn.
	 * 
	 */

	@Override
	public void collectMoves()
	{
		Move m;
		// promoting is cleared and set again only if some promotion slot survives the pin and
		// reach filter, which findTarget relies on.
		if (promoting)
		{
			promoting = false;
			for (int i=0; i<REG_TARGETS_OFFSET; ++i)
			{
				m = targets.get(i);
				if (m.enabled)
					if ((pinDirection==NULL_DIRECTION ||
							((DirectedMove)m).direction==pinDirection || ((DirectedMove)m).direction==-pinDirection)
							&& canReach(m.square))
					{
						promoting = true;
					}
					else
					{
						m.enabled = false;
					}
			}
		}
		for (int i=REG_TARGETS_OFFSET; i<REG_TARGETS_OFFSET + 2; ++i)
		{
			m = targets.get(i);
			if (m.enabled)
				m.enabled = (pinDirection==NULL_DIRECTION ||
					((DirectedMove)m).direction==pinDirection || ((DirectedMove)m).direction==-pinDirection)
					&& (canReach(m.square)	// en passant may also take the checking pawn
						|| i==REG_TARGETS_OFFSET && canReach(Square.at(m.square.file, captureRank)));
		}
		for (int i=REG_TARGETS_OFFSET + 2; i<targetCount; ++i)
		{
			m = targets.get(i);
			m.enabled = (pinDirection==NULL_DIRECTION ||
					((DirectedMove)m).direction==pinDirection || ((DirectedMove)m).direction==-pinDirection)
					&& canReach(m.square);
		}
	}

	@Override
	protected String moveNotation(int mn)
	{
		if (mn<REG_TARGETS_OFFSET)
		{
			String pre = super.moveNotation(mn);
			// The letter string is indexed by piece type and upper-cased, so both sides map to the
			// same promotion letter.
			return pre + Character.toString(board.pieceSymbols.charAt(((PromotionMove)targets.get(mn)).pieceType)).toUpperCase();
		}
		else
			return super.moveNotation(mn);
	}
	
	@Override 
	protected void moveTo(int mn)
	{
		super.moveTo(mn);
		// Every pawn move resets the halfmove clock.
		board.halfmoveClock = 0;
		BoardPiece[][] boardArray = board.board;
		
		if (mn<REG_TARGETS_OFFSET)
		{
			// The pawn leaves play and is replaced on its destination square by a newly created
			// piece of the promotion type.
			onBoard = false;
			boardArray[square.rank][square.file] = board.createPiece(((PromotionMove)targets.get(mn)).pieceType, square.rank, square.file);
		}
		else
			switch (mn)
			{
			case REG_TARGETS_OFFSET:
				// The captured pawn sits on captureRank in the destination file, not on the
				// destination square itself.
				BoardPiece bp = boardArray[captureRank][square.file];
				bp.onBoard = false;
				board.capturedPiece = board.pieceType(bp);
				boardArray[captureRank][square.file] = null;
				break;
			case REG_TARGETS_OFFSET+1:
				// After a double step, the board's en passant square is set to the square this
				// pawn skipped.
				board.enPassantSquare = Square.at(square.file, enPassantRank);
				break;
			}
	}

	/**
	 * Checks whether the given move is equal to any of the stored moves for this pawn.
	 * 
	 * @param move
	 */
	
	@Override
	int findTarget(Move move)
	{
		int mn=-1;
		// While promotions are available, only PromotionMove requests can match, and vice versa.
		if ((move instanceof PromotionMove) == promoting)
		{
			int from, to;
			if (promoting)
			{
				from=0;
				to=REG_TARGETS_OFFSET;
			}
			else
			{
				from=REG_TARGETS_OFFSET;
				to=targetCount;
			}
			int i;
			for (i=from; i<to; ++i)
				if (move.sameAs(targets.get(i)))
				{
					mn=i;
					break;
				}
		}
		board.moveOption = mn==-1? MoveOption.NOT_A_MOVE: moveOption(mn);
		return mn;
	}

	private MoveOption moveOption(int mn)
	{
		if (mn<REG_TARGETS_OFFSET)
			switch (((PromotionMove)targets.get(mn)).pieceType)
			{
			case 0: case 1:
					return MoveOption.PROMOTE_B;
			case NW: case NB:
					return MoveOption.PROMOTE_N;
			case RW: case RB:
					return MoveOption.PROMOTE_R;
			case QW: case QB:
					return MoveOption.PROMOTE_Q;
			}
		else
			if (mn==REG_TARGETS_OFFSET)
				return MoveOption.EP;
			else 
				return MoveOption.REGULAR_MOVE;
		return MoveOption.NOT_A_MOVE;
	}

	@Override
	void advanceTarget()
	{
		// advanceTarget skips from slot 2 to the en passant slot at 12.
		if (moveIndex==2)
			moveIndex=REG_TARGETS_OFFSET;
		else
			++moveIndex;
	}
}
