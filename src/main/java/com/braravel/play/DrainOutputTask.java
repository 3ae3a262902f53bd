/*
 * Adapts VideoRenderer.drainOutput to a Runnable, so the loop occupies whichever thread runs it.
 */
package com.braravel.play;

/**
 * Runs the video renderer's output loop on its own thread.
 */
class DrainOutputTask implements Runnable {

	final VideoRenderer renderer;

	DrainOutputTask(VideoRenderer renderer) {
		this.renderer = renderer;
	}

	@Override
	public void run() {
		renderer.drainOutput();
	}
}
