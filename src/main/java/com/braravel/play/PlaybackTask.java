package com.braravel.play;

/**
 * Runs on the play thread and sets playing first, so isPlaying() holds throughout the session.
 */
class PlaybackTask implements Runnable
{
	final RTMPPlayer player;
	PlaybackTask(RTMPPlayer player){
		this.player = player;
	}
	
	@Override
	public void run() {
		player.playing = true;
		player.runSafely();
	}

}
