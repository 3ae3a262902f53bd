/*
 * Posted at the start of each session, before any connection attempt; it calls the listener's
 * onConnecting when a listener is set.
 */
package com.braravel.play;

class ConnectingTask extends PlayerEvent {

	final RTMPPlayer player;

	ConnectingTask(RTMPPlayer player) {
		super(player);
		this.player = player;
	}

	@Override
	public void dispatch() {
		if (player.listener == null)
			return;
		player.listener.onConnecting();
	}
}
