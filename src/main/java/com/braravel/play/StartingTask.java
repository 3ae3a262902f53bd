package com.braravel.play;

/**
 * Runs on the player's handler after the play thread starts. Without a listener, the screen flag
 * is not set either.
 */
class StartingTask extends PlayerEvent {

	final RTMPPlayer player;

	StartingTask(RTMPPlayer player) {
		super(player);
		this.player = player;
	}

	@Override
	public void dispatch() {
		if (player.listener == null)
			return;
		player.listener.onStarting();
		player.setKeepScreenOn(true);
	}
}
