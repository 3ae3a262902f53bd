package com.braravel.play;

/**
 * Runs the session on the play thread; startPlay has set playing before.
 */
class PlaybackTask implements Runnable
{
	final RTMPPlayer player;
	PlaybackTask(RTMPPlayer player){
		this.player = player;
	}
	
	@Override
	public void run() {
		player.runSafely();
	}

}
