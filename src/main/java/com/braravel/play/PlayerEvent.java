/*
 * Base for player events: subclasses implement dispatch(), and run() only calls it, so the
 * handling happens when the event is run.
 */
package com.braravel.play;

/**
 * An event that the player posts to its handler; run() dispatches it on the handler's thread.
 */
abstract class PlayerEvent implements Runnable {

	final RTMPPlayer player;

	PlayerEvent(RTMPPlayer player) {
		this.player = player;
	}

	public abstract void dispatch();

	@Override
	public void run() {
		dispatch();
	}
}
