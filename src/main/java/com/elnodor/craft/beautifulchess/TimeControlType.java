package com.elnodor.craft.beautifulchess;

/**
 * Enum for types of time control
 *
 */
enum TimeControlType {
	/**
	 * Listed from no clock limit down to the fastest control.
	 */
	UNLIMITED, STANDARD, RAPID, BLITZ, BULLET
}
