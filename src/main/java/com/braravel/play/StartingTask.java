package com.braravel.play;

/**
 * Posted before the play thread starts, so it comes before onConnecting. Without a listener, the
 * screen flag is not set either.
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
