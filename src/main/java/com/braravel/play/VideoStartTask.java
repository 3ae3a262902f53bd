/*
 * Delivers video parameters to the listener's onVideoStart on the player's handler thread.
 * RTMPPlayer.postVideoStart creates it, and nothing happens when no listener is set.
 */
package com.braravel.play;

import com.braravel.comm.VideoParam;

class VideoStartTask extends PlayerEvent {

	final RTMPPlayer player;
	final VideoParam params ;
	VideoStartTask(RTMPPlayer player, VideoParam params) {
		super(player);
		this.player = player;
		this.params = params;
	}

	@Override
	public void dispatch() {
		if(player.listener!=null)
			player.listener.onVideoStart(params);
	}
}
