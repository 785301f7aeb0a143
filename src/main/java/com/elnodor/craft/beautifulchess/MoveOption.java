package com.elnodor.craft.beautifulchess;

/**
 * Types of a move: regular move, promotion, castling, or other special move.
 */
public enum MoveOption {

    /**
     * Not a move.
     */
    NOT_A_MOVE,

    /**
     * Promotion whose piece has not been chosen yet.
     */
    REQUEST_PROMOTE,

    /**
     * Not castle, ep or promotion move.
     */
    REGULAR_MOVE,

    /**
     * En passant capture.
     */
    EP,

    /**
     * Queen side castle.
     */
    CASTLE_Q,

    /**
     * King side castle.
     */
    CASTLE_K,

    /**
     * Promote pawn to queen.
     */
    PROMOTE_Q,

    /**
     * Promote pawn to rook.
     */
    PROMOTE_R,

    /**
     * Promote pawn to bishop.
     */
    PROMOTE_B,

    /**
     * Promote pawn to knight.
     */
    PROMOTE_N;
}
