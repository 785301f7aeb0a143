package unnamed;

/**
 * Representation of a single extended move, that is, a move that may be present as a "target" 
 * of a Piece if its movement rules were not blocked by a Check situation.
 * 
 */

public class Move
{
	/** Whether the move is <i>enabled</i>. */
	
	protected boolean enabled;
	
	/** Target of the move. */
	
	protected Square square;
	
	/**
	 * Score (weight) representing value of a move.
	 */
	
	double score;
	
	/**
	 * Unused slot: the square stays null until it is set.
	 */
	Move()
	{
		enabled = false;
	}
	
	Move(Square square)
	{
		this.square = square;
		enabled = false;
		score = 0;
	}
	
	Move(Square square, boolean enabled)
	{
		this.square = square;
		this.enabled = enabled;
		score = 0;
	}
	
	/**
	 * Finds whether the target of the <i>this</i> move is same as that of <i>other</i> move 
	 * and the enabled state of the two instances are identical.
	 * 
	 * @param other
	 * @return	<i>true</i> when both instances have same square target and enabled state.
	 */
	
	boolean sameAs(Move other)
	{
		// Requires both squares to be non-null.
		return enabled==other.enabled && square.isSame(other.square);
	}
	
	/**
	 * Leaves the enabled flag unchanged, so callers clear or set enabled separately.
	 */
	protected void setSquare(Square square)
	{
		this.square = square;
	}

	protected void setSquareEnabled(Square square, boolean enabled)
	{
		this.square = square;
		this.enabled = enabled;
	}
	
	protected void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}
}
