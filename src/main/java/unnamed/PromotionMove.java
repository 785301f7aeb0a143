package unnamed;

/**
 * Extends DirectedMove with the piece type of a pawn promotion. 
 */

class PromotionMove extends DirectedMove
{
	int pieceType;
	
	PromotionMove()
	{
		
	}
	
	PromotionMove(int pieceType)
	{
		this.pieceType = pieceType;
	}

	@Override
	boolean sameAs(Move other)
	{
		// Requires the same promotion type as well as the same square and enabled state.
		return other instanceof PromotionMove && pieceType==((PromotionMove)other).pieceType && super.sameAs(other);
	}
	
	@Override
	protected void setMove(Square square, int pieceType)
	{
		super.setSquare(square);
		this.pieceType=pieceType;
	}
}
