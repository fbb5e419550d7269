package com.pelvodor.atha;

/**
 * How the audio screens play their tracks.
 */
public enum PlayerType {
	STREAM
}
