package unnamed;

/**
 * Reference allowing the providing object to interact with a selected board piece.
 */

public class PieceHandle
{
	/** The piece which is represented by this handle. */
	
	private BoardPiece piece;
	
	/**
	 * Sets which {@link BoardPiece} this handle is to interact with.
	 * 
	 * @param piece
	 */
	
	void setPiece(BoardPiece piece)
	{
		this.piece = piece;
	}
	
	/**
	 * Gets the first target square of the piece represented by this handle.
	 * 
	 * @return	The first target square of the represented piece. 
	 */

	public Square getFirstTarget()
	{
		return piece.firstTargetSquare();
	}

	/**
	 * Gets the next target square of the piece represented by this handle. 
	 * 
	 * @return	The next target square of the represented piece. 
	 */

	public Square getNextTarget()
	{
		return piece.nextTargetSquare();
	}
}
