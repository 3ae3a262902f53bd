/*
 * Posted once the stream reader exists, before the FLV signature is found; it calls the listener's
 * onPlaying when a listener is set.
 */
package com.braravel.play;

class PlayingTask extends PlayerEvent {

	final RTMPPlayer player;

	PlayingTask(RTMPPlayer player) {
		super(player);
		this.player = player;
	}

	@Override
	public void dispatch() {
		if (player.listener == null)
			return;
		player.listener.onPlaying();
	}
}
