/*
 * Wraps System.currentTimeMillis, so it moves if the system clock is changed.
 */
package com.braravel.play;

/**
 * The wall clock that frame pacing waits on, in milliseconds.
 */
class Clock {

	static long now() {
		return System.currentTimeMillis();
	}
}
