/*
 * Lists game states, each pairing a result code (0, 1, 2, or -1 when none is given) with a
 * move-required flag; getResult chooses between that code and its opponent mirror.
 */
package com.elnodor.craft.beautifulchess.ChessLogic;

/**
 * Define constructors for common result types
 */
public enum GameOutcome {
    CHECKMATE(0, true), FLAGGED(1), PLAY(true), STALEMATE(2, true), FIFTY_MOVE(2, true), INSUFFICIENT_MATERIAL(2, true), REPETITION(2), OFFERED_DRAW(true), AGREED_DRAW(
            2), RESIGN(1), ADJUCATE_WIN(0), ADJUCATE_DRAW(2), ADJUCATE_LOSS(1);

    private final int mParticipantResult;
    private final boolean mIsMoveRequired;

    GameOutcome(int participantResult) {
        mParticipantResult = participantResult;
        mIsMoveRequired = false;
    }

    GameOutcome(boolean moveRequired) {
        // Constants given only a flag, such as PLAY and OFFERED_DRAW, get -1, which
        // getOpponentResult maps to 2.
        mParticipantResult = -1;
        mIsMoveRequired = moveRequired;
    }

    GameOutcome(int result, boolean moveRequired) {
        mParticipantResult = result;
        mIsMoveRequired = moveRequired;
    }

    public int getParticipantResult() {
        return mParticipantResult;
    }

    public int getOpponentResult() {
        // Swaps 0 and 1, and turns any other code, including -1, into 2; for example, CHECKMATE
        // gives 1 and STALEMATE gives 2.
        switch (mParticipantResult) {
            case 0:
                return 1;
            case 1:
                return 0;
            default:
                return 2;
        }
    }

    public int getResult(boolean isFirstPlay) {

        // Returns the participant result when isFirstPlay differs from isMoveRequired, and the
        // opponent result when they match.
        return (!(isFirstPlay == mIsMoveRequired)) ? getParticipantResult() : getOpponentResult();
    }

    public boolean isMoveRequired() {
        return mIsMoveRequired;
    }
}
