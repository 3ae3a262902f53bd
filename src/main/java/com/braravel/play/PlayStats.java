/*
 * Session timing: onSessionStart zeroes the start time and first timestamp, and onStreamStart
 * stamps the start time with now().
 */
package com.braravel.play;

/**
 * Timing of one play session, in wall-clock milliseconds.
 */
public class PlayStats {

	public long firstTimestamp = 0;
	public long bufferTime = 0;
	public long playStartTime = 0;

	public void onSessionStart() {
		playStartTime = 0;
		firstTimestamp = 0;
	}

	public void onStreamStart() {
		playStartTime = now();
	}

	public static long now() {
		return System.currentTimeMillis();
	}
}
