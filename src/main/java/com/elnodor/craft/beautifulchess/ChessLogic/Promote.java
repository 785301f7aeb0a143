/*
 * Lists the piece kinds a promotion can choose, plus NONE.
 */
package com.elnodor.craft.beautifulchess.ChessLogic;

public enum Promote {
   QUEEN, BISHOP, KNIGHT, ROOK, NONE
}
