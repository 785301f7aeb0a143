/*
 * Lists each colored piece kind plus NONE, with every white kind before every black one.
 */
package com.elnodor.craft.beautifulchess.ChessLogic;

public enum Piece {

   NONE, W_PAWN, W_KNIGHT, W_BISHOP, W_ROOK, W_QUEEN, W_KING, B_PAWN, B_KNIGHT, B_BISHOP, B_ROOK, B_QUEEN, B_KING

}
