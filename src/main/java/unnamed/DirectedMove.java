package unnamed;

/**
 * Extended form of the Move representation to include 
 * the direction of the move.
 */

public class DirectedMove extends Move
{
	/**
	 * Signed direction code, compared against a pin direction and its negation.
	 */
	int direction;
	
	DirectedMove()
	{
		super();
	}
	
	DirectedMove(Square square, int direction)
	{
		super(square);
		this.direction = direction;
	}

	/**
	 * Leaves the enabled flag unchanged.
	 */
	protected void setMove(Square square, int direction)
	{
		super.setSquare(square);
		this.direction = direction;
	}
	
	/**
	 * Sets Square target, direction and enabled fields of the move.
	 * 
	 * @param square
	 * @param enabled
	 * @param direction
	 */
	
	protected void setEnabledMove(Square square, boolean enabled, int direction)
	{
		super.setSquareEnabled(square, enabled);
		this.direction = direction;
	}
}
