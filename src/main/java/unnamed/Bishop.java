package unnamed;

/**
 * Board piece that slides along the directions -4, -3, 3 and 4,
 * recording attacked squares, pins and checks on its way.
 */
class Bishop extends BoardPiece {
	/** Direction the moves are limited to, 9 when not limited. */
	private int pinDirection;

	Bishop(ChessBoard board, int rank, int file, boolean white) {
		super(board, rank, file, white);
		super.setType(!this.white ? 1 : 0);
		super.updateValue();
		initMoveSlots();
	}

	@Override
	protected void clearPinAndCheck() {
		// Resets to unrestricted; markPinOrCheck may narrow it again during the same pass.
		pinDirection = 9;
	}

	@Override
	protected void markPinOrCheck(int direction) {
		this.pinDirection = direction;
	}

	@Override
	protected void collectDefences() {
		// Slots from initMoveSlots are reused. Only the first targetCount entries are valid, and
		// later ones are stale.
		targetCount = 0;
		int[] directions = new int[] {-4, -3, 3, 4};
		BoardPiece lastOpponent = this;
		for (int direction : directions) {
			BoardPiece piece;
			Square square = this.square;
			boolean kingEnPrise = false;
			boolean foundOpponent = false;
			while ((square = offsetSquare(direction, square)) != null) {
				piece = board.board[square.rank][square.file];
				if (isOpponent(piece)) {
					if (kingEnPrise) {
						board.countAttack(square, white);
						break;
					}
					// A king behind exactly one opponent piece pins that piece to this direction.
					if (piece instanceof King) {
						if (foundOpponent) {
							lastOpponent.markPinOrCheck(direction);
							break;
						}
						((King) piece).attacker = this;
						piece.markPinOrCheck(direction);
						board.countAttack(square, white);
						// After the king, squares keep being counted as attacked but are not added
						// as moves.
						kingEnPrise = true;
					} else {
						if (foundOpponent) {
							break;
						}
						foundOpponent = true;
						board.countAttack(square, white);
						lastOpponent = piece;
					}
				} else {
					// Own piece: it is counted as defended unless an opponent stands between, and
					// it never becomes a move.
					if (!isOpponentOrEmpty(piece)) {
						if (foundOpponent) {
							break;
						}
						board.countAttack(square, white);
						break;
					}
					if (kingEnPrise) {
						board.countAttack(square, white);
						continue;
					}
					// Empty squares behind an opponent are neither counted nor recorded.
					if (foundOpponent) {
						continue;
					}
					board.countAttack(square, white);
				}
				if (targetCount < targets.size()) {
					DirectedMove target = (DirectedMove) targets.get(targetCount++);
					target.setMove(square, direction);
					continue;
				}
				targets.add(new DirectedMove(square, direction));
				targetCount++;
			}
		}
	}

	private void initMoveSlots() {
		for (int i = 0; i < targets.capacity(); i++) {
			targets.add(i, new DirectedMove());
		}
	}

	@Override
	protected void collectMoves() {
		for (int i = 0; i < targetCount; i++) {
			DirectedMove target = (DirectedMove) targets.get(i);
			// A filter of 3 allows directions 3 and -3; 9 allows all four directions.
			target.enabled = (pinDirection == 9
					|| target.direction == pinDirection || target.direction == -pinDirection)
					&& canReach(target.square);
		}
	}
}
