/*
 * Base class for worker threads that render queued media packets. start creates a new PacketQueue
 * sized from the player's bufferTime and then starts the worker. doWork resets the timing
 * counters, then runs onStart, renderLoop and onStop, which subclasses supply, and reports any
 * failure. The play thread fills the queue through feed, and handleFrame records interval and
 * render-time statistics around renderFrame. isRunning also requires the player to be playing, so
 * clearing playing ends the loops that check it.
 */
package com.braravel.play;

import com.braravel.comm.FlvFile;
import com.braravel.comm.Tag;
import com.braravel.comm.Tracert;
import com.braravel.comm.WorkerThread;
import com.braravel.stream.MediaPacket;
import com.braravel.stream.PacketQueue;

public class RendererBase extends WorkerThread {

	protected String tag;
	protected PacketQueue packetQueue ;
	RTMPPlayer player;

	public RendererBase(RTMPPlayer player) {
		this.player = player;
		this.tag = this.getClass().getSimpleName();
	}
	
	
	public int bufferScale = 50;

	public FlvFile streamInfo;

	public long frameCount = 0;
	public long totalInterval = 0;
	public long averageInterval = 0;
	public long lastInterval = 0;
	public long firstTimestamp = 0;
	public long lastPacketTime = 0;
	public long previousTimestamp = 0;
	public long lastTimestamp = 0;
	public long renderStartTime = 0 ;
	public long renderEndTime = 0 ;
	public long renderDuration = 0 ;
	
	
	@Override
	public void start(){
		if(packetQueue!=null){
			packetQueue = null;
		}
		
		// The seconds step uses integer division: a bufferTime of 2000 gives 2 * 50 * 2 = 200, and
		// so does 2500.
		int capacity = (int) ( (player.bufferTime / 1000) * bufferScale * 2.0f);
		packetQueue = new PacketQueue(capacity,1024);
		packetQueue.blocking = false;
		
		super.start();
	}
	
	@Override
	public void stop(){
		try {
			super.stop();
			if(packetQueue!=null){
				packetQueue.clear();
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}	
		
	}	

	
	@Override
	protected void doWork() {
		try {
			frameCount = 0;
			totalInterval = 0;
			lastInterval = 0;
			averageInterval = 0;
			lastTimestamp = 0;
			firstTimestamp = 0;
			previousTimestamp = 0;
			renderStartTime=0;
			renderEndTime=0;
			renderDuration = 0;
			onStart();
			try{
			renderLoop();
			}finally{
				onStop();
			}
		} catch (Exception error) {
			// Failures from onStart, renderLoop or onStop are reported through handleException and
			// logged, and then the worker returns.
			Tracert.handleException("render error", error);
			Tracert.i("render", error.getMessage());
			
		}

	}

	protected void handleFrame( MediaPacket packet) {

		frameCount++;

		{
			// An interval needs a previous frame. Example: timestamps 0, 40 and 100 give intervals
			// of 40 and 60, so the average is 50 after the third frame.
			if (frameCount > 1) {
				lastInterval = packet.timestamp
						- previousTimestamp;
				totalInterval += lastInterval;
				averageInterval = totalInterval / (frameCount - 1);
			}
			lastPacketTime = packet.timestamp;
			
		}

		renderStartTime = PlayStats.now();
		this.renderFrame(packet);
		  previousTimestamp = packet.timestamp;
		
		  renderEndTime = PlayStats.now();
		  renderDuration = renderEndTime - renderStartTime;
		
		lastTimestamp = packet.timestamp;
		
	}

	protected void renderLoop() throws InterruptedException {

	}

	protected void renderFrame(MediaPacket packet) {

	}

	protected void onStart() {
	}

	protected void onStop() {
	}

	@Override
	public boolean isRunning() {
		return super.isRunning() && player.isPlaying();
	}

	/**
	 * start must have run first, because that is where packetQueue is created.
	 */
	public void feed(FlvFile file,Tag tag) {

		packetQueue.enqueue(tag);
	}
	
	protected void sleepUntil(long duration) throws InterruptedException{
		
		// A non-positive duration returns at once, and one under 10 is a single sleep. Longer
		// waits poll in 5 ms steps, so a stop ends the wait within about one step.
		if (duration <= 0){
			return ;
		}
		
		if( duration < 10){
			Thread.sleep(duration);
			return ;
		}
		
		final int sleepDelta = 5;
		long start = PlayStats.now();
		
		while ( isRunning() && PlayStats.now() - start < duration ) {
			Thread.sleep(sleepDelta);
		}
		
		Tracert.i(tag, String.format("start play time: %d, start buffer time: %d, buffer time use %d", 
				player.stats.playStartTime, 
				start ,
				PlayStats.now() - start
				));
	}

}
