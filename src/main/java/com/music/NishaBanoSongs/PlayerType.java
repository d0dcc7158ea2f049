package com.music.NishaBanoSongs;

/**
 * How the audio is played. Every track is played as a stream by AudioService.
 */
public enum PlayerType {
	STREAM
}
