package unnamed;

/** 
 * Fixed position on a chess board.
 * 
 * */

public class Square
{
	final int rank, file;
	
	Square()
	{
		// The default instance uses rank and file 8.
		rank = file = 8;
	}
	
	/**
	 * Gives access to valid, immutable Square instances.
	 * 
	 * @param file Board file the logical entity represents.
	 * @param rank Board rank the logical entity represents.
	 * @return Instance with given rank and file if in valid range; null otherwise.
	 */
	
	public static Square at(int file, int rank)
	{
		// Files and ranks range from 1 to 8. Out-of-range values give null, which the move
		// generators use as the board edge.
		if (rank<1 || rank>8 || file<1 || file>8)
			return null;
		else
			return new Square(file, rank);
	}
	
	private Square(int file, int rank)
	{
		this.rank = rank;
		this.file = file;
	}
	
	protected Square(String coordinates)
	{
		rank = rankOf(coordinates);
		file = fileOf(coordinates);
	}

	/**
	 * Reads the chess position string argument and returns its rank coordinate
	 * according to standard convention.
	 * 
	 * @param coordinates Chess position string in standard representation, i.e. for the
	 * beginning WHITE-player square form <b>a1</b>.
	 * @return Number i, from band [1, 8], for the rank of the square.
	 */

	public static int rankOf(String coordinates)
	{
		// The low four bits of a digit character give its value, so '1' gives 1.
		return coordinates.charAt(1) & 0xf;
	}

	/**
	 * Reads the chess position string argument and returns its file coordinate
	 * according to standard convention.
	 * 
	 * @param coordinates Chess position string in standard representation, i.e. for the
	 * beginning WHITE-player square form <b>a1</b>.
	 * @return Number i, from band [1, 8], for the file of the square.
	 */

	public static int fileOf(String coordinates)
	{
		// The low four bits of a lower-case letter give its position, so 'a' gives 1 and 'h' gives
		// 8.
		return coordinates.charAt(0) & 0xf;
	}
	
	/**
	 * Returns this model's rank-file coordinates in standard chess position
	 * form.
	 * 
	 * @return Square position string form, i.e. for the beginning WHITE-player square a1.
	 */

	String toName()
	{
		// File 1 maps to 'a', as 97 is the code of 'a'.
		return Character.toString((char) (file+97-1)) + rank;
	}

	/**
	 * Returns whether the argument <i>sq</i> is equal to this square.
	 * 
	 * @param sq Square to compare with.
	 * @return <i>true</i> if this square has the same rank and file as <i>sq</i>,
	 * <i>false</i> otherwise.
	 */

	boolean isSame(Square sq)
	{
		return rank == sq.rank && file == sq.file;
	}
	
	// index values starting "0"
	
	/**
	 * Gets unambiguous value for the rank of the model instance.
	 * 
	 * @return Number i from band [0, 7] representing for the model's rank value i+1
	 */
	
	public int rankIndex()
	{
		return rank-1;
	}
	
	/**
	 * Gets unambiguous value for the file of the model instance.
	 * 
	 * @return Number i from band [0, 7] representing for the model's file value i+1
	 */
	
	public int fileIndex()
	{
		return file-1;
	}

	/**
	 * Gets value indicating whether this square is considered <i>dark</i>.
	 * 
	 * @return <i>true</i> if rank and file of this square share their parity, <i>false</i> otherwise.
	 */
	
	public boolean isDark()
	{
		// For example a1 (1,1) is dark and b1 (file 2, rank 1) is light.
		return (rank & 1) == (file & 1);
	}
}
