/*
 * Posted after the connection and stream setup succeed; it calls the listener's onConnected when a
 * listener is set.
 */
package com.braravel.play;

class ConnectedTask extends PlayerEvent {

	final RTMPPlayer player;

	ConnectedTask(RTMPPlayer player) {
		super(player);
		this.player = player;
	}

	@Override
	public void dispatch() {
		if (player.listener == null)
			return;
		player.listener.onConnected();
	}
}
