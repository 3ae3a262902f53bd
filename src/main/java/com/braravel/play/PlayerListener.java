/*
 * Callbacks tracing a play session from starting through connecting and playing to stopped, plus
 * errors and video parameters.
 */
package com.braravel.play;

import com.braravel.comm.VideoParam;

/**
 * Player events, called on the thread that constructed the player.
 */
public interface PlayerListener {

	void onStarting();

	void onConnecting();

	void onConnected();

	void onPlaying();

	void onStopped();

	void onError(Exception error);

	void onVideoStart(VideoParam param);
}
