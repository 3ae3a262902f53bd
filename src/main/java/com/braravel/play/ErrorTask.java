/*
 * Carries an exception from the play thread to the player's handler, where the listener's onError
 * receives it if a listener is set.
 */
package com.braravel.play;

class ErrorTask extends PlayerEvent {

	final RTMPPlayer player;

	final Exception error;

	ErrorTask(RTMPPlayer player, Exception error) {
		super(player);
		this.player = player;
		this.error = error;
	}

	@Override
	public void dispatch() {
		if (player.listener == null)
			return;
		player.listener.onError(error);
	}
}
