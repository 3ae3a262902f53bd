/*
 * Posted when a session ends. It clears the screen-on flag even without a listener, then calls
 * onStopped if a listener is set.
 */
package com.braravel.play;

class StoppedTask extends PlayerEvent {

	final RTMPPlayer player;

	StoppedTask(RTMPPlayer player) {
		super(player);
		this.player = player;
	}

	@Override
	public void dispatch() {
		player.setKeepScreenOn(false);
		if (player.listener == null)
			return;
		player.listener.onStopped();
	}
}
