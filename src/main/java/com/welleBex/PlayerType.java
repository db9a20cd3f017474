package com.welleBex;

/**
 * How the player is asked to play; only streaming is used.
 */
public enum PlayerType {
	STREAM
}
