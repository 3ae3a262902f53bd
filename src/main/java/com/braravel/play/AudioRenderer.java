/*
 * Plays audio packets taken from the renderer's packet queue. onStart allocates PCM buffers and a
 * decoder handle. renderLoop waits for the first packet and buffers for bufferTime, then polls
 * packets, trimming a long backlog and slowing down when the queue runs short. handleFrame passes
 * each packet to renderFrame, which decodes sound formats 2 and 14. The first decoded frame builds
 * the AudioTrack from its header. onStop releases the decoder and the track.
 */
package com.braravel.play;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;

import com.braravel.codecs.AudioCodec;
import com.braravel.comm.AacHeaderUtils;
import com.braravel.comm.Tracert;
import com.braravel.stream.MediaPacket;

public class AudioRenderer extends RendererBase{

	public AudioRenderer(RTMPPlayer player) {
		super(player);
		// RendererBase.start uses this for queue capacity: with a bufferTime of 2000, the queue
		// holds 2 * 50 * 2 = 200 packets.
		bufferScale = 50;
	}

	static final String TAG = AudioRenderer.class.getSimpleName();

	AudioTrack audioTrack;
	Handler handler = new Handler();
	boolean firstFrame = true;
	int sampleRate;
	int channels;
	int bitDepth;
	int decoderHandle;
	int bufferSize;
	short[] pcmLeft;
	short[] pcmRight;
	/**
	 * -1 means no volume has been set yet, so applyVolume leaves the track at its default until
	 * setVolume supplies a value in [0, 1].
	 */
	float volume = -1;
	
	/**
	 * Builds the track from the stream header after stopping and releasing any previous track. The
	 * buffer is twice the minimum for 16-bit mono. On failure, the error is printed and audioTrack
	 * keeps its current value.
	 */
	public void setupAudioTrack(AacHeaderUtils audioHeader){
		try {
			if (audioTrack != null) {
				audioTrack.stop();
				audioTrack.release();
			}

			// audio parameters of the stream
			sampleRate = audioHeader.getSampleRate();
			channels = audioHeader.getChannels();
			bitDepth = audioHeader.getBitDepth();

			int config = AudioFormat.CHANNEL_OUT_MONO;
			bufferSize = 2 * AudioTrack.getMinBufferSize(sampleRate, config,
					AudioFormat.ENCODING_PCM_16BIT);
			audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate,
					AudioFormat.CHANNEL_OUT_DEFAULT,
					AudioFormat.ENCODING_PCM_16BIT, bufferSize,
					AudioTrack.MODE_STREAM);

			if (volume >= 0) {
				applyVolume();
			}
			audioTrack.play();

		} catch (Exception error) {
			error.printStackTrace();
		}
	}

	/**
	 * The value is clamped to [0, 1] and applied only when it changes. If no track exists yet,
	 * setupAudioTrack applies it when the track is built.
	 */
	public void setVolume(float volume) {
		if (volume < 0) {
			volume = 0;
		}
		if (volume > 1) {
			volume = 1;
		}
		if (this.volume != volume) {
			this.volume = volume < 0 ? 0 : volume;
			if (audioTrack != null) {
				applyVolume();
			}
		}
	}

	private void applyVolume() {
		if (volume < 0)
			return;
		// This maps [0, 1] linearly onto the platform range: with a minimum of 0.0 and a maximum
		// of 1.0, a volume of 0.5 gives 0.5.
		float v = (AudioTrack.getMaxVolume() - AudioTrack.getMinVolume())
				* volume + AudioTrack.getMinVolume();
		audioTrack.setStereoVolume(v, v);
	}

	private void decodeFrame(AacHeaderUtils packet) {
		try {
			// the first frame configures the audio track
			if (firstFrame) {
				setupAudioTrack(packet);
				firstFrame = false;
			}

			byte[] data = packet.buffer().array();
			int offset = packet.offset();
			int length = packet.dataLength;
			// The check is written as offset > data.length - length so that it cannot overflow the
			// way offset + length could.
			if (offset < 0 || length < 0 || offset > data.length - length) {
				Tracert.w(TAG, "audio packet out of range: offset=" + offset
						+ ", length=" + length + ", buffer=" + data.length);
				return;
			}
			// The decoder writes samples into pcmLeft and pcmRight, which onStart sized, and
			// returns the sample count.
			int len = AudioCodec.decode(decoderHandle, 
					data, offset,
					length, pcmLeft, pcmRight );
			
			// Samples land in pcmLeft. A zero or negative count plays nothing.
			if ( len > 0){
				writePcm(pcmLeft, 0, len);
			}			

		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	final int FLAG_OFF = 0;
	final int FLAG_ON = 1;

	@Override
	protected void onStart() {
		// The PCM arrays are sized from the minimum buffer for 44100 Hz stereo 16-bit, counted in
		// shorts, and are allocated before any packet arrives.
		bufferSize = AudioTrack.getMinBufferSize(44100,
				AudioFormat.CHANNEL_OUT_STEREO,
				AudioFormat.ENCODING_PCM_16BIT);

		pcmLeft = new short[bufferSize];
		pcmRight = new short[bufferSize];
		firstFrame = true;
		// onStop releases this handle, so every run of doWork pairs one decodeInit with one
		// decodeExit.
		decoderHandle = AudioCodec.decodeInit();
		
	}

	@Override
	protected void onStop() {
		AudioCodec.decodeExit(decoderHandle);
		if (audioTrack != null) {
			audioTrack.stop();
			audioTrack.release();
			audioTrack = null;
		}
	}

	@Override
	protected void renderFrame(MediaPacket packet) {
		AacHeaderUtils p = (AacHeaderUtils) packet;
		// Packets in other sound formats are silently skipped, but handleFrame has already counted
		// them and updated the timestamps.
		switch ( p.soundFormat ) {
		case 2 : case 14:
			decodeFrame( p);
			break;
		}		
	}
	
	private void writePcm(short[] buffer, int offset, int length) {
		if (audioTrack != null) {
			try {
				audioTrack.write(buffer, 0, length);
			} catch (Exception e) {
				e.printStackTrace();
				Tracert.e(TAG, "PLAY ERROR:" + e.getMessage());
			}
		}
	}

	
	@Override
	protected void renderLoop() throws InterruptedException{
		player.stats.firstTimestamp = 0L;
		
		boolean needBuffering = false;
		
		// The loop peeks rather than polls, so the first packet stays queued and only supplies
		// firstTimestamp. It checks every 5 ms.
		while( isRunning()){
			MediaPacket packet = packetQueue.peek();
			if (packet != null) {
				firstTimestamp = packet.timestamp;

				break;
			}else{
				Thread.sleep(5);
			}
		}

		player.stats.firstTimestamp = firstTimestamp;
		player.stats.bufferTime = player.bufferTime;
		// This pre-buffers for the whole bufferTime before the first packet is played.
		sleepUntil( player.bufferTime  );

		while (isRunning()) {
		
			int queueSize = packetQueue.size();

			// An empty queue triggers a full bufferTime of rebuffering on the next pass.
			if (queueSize == 0) {
				needBuffering = true;
			}
			
			if (needBuffering){
				// buffering packets
				sleepUntil(player.bufferTime);
				needBuffering = false;
				continue;
			}
			
			// Trimming starts only after a frame has been rendered (lastTimestamp > 0). Example:
			// with a bufferTime of 2000, a newest timestamp of 20000 and a last timestamp of
			// 12000, the span of 8000 exceeds 7000, so packets older than 17900 are recycled.
			if (queueSize > 0 && lastTimestamp > 0) {
				long newestTimestamp = packetQueue.peekLast().timestamp;
				long bufferTime = newestTimestamp - lastTimestamp;
				// buffered span too long: drop the oldest packets
				if (bufferTime > player.bufferTime + 5000) {
					while (isRunning()){
						long staleTime = newestTimestamp - packetQueue.peek().timestamp;
						if (staleTime > player.bufferTime + 100 ){
						MediaPacket staled = packetQueue.poll();
						packetQueue.recycle(staled);
						}else
							break;
					}
				// buffered data is very small
				} else if (bufferTime < 1000) {
					needBuffering = false;
					sleepUntil(player.bufferTime - bufferTime);
					continue;
				}
			}
			
		
			MediaPacket packet = packetQueue.poll();
			if (packet != null) {
				// slow down while the buffer is running low
				if (frameCount > 1 && lastTimestamp > 0) 
				{
					// Example: with a bufferTime of 2000, a span of 600 or less sleeps 15 ms and a
					// span up to 1200 sleeps 10 ms before rendering.
					long bufferTime = packetQueue.peekLast().timestamp - lastTimestamp;
					if ( bufferTime <= player.bufferTime * 0.3 )
						Thread.sleep(15);
					else if( bufferTime <= player.bufferTime * 0.6 )
						Thread.sleep(10);						
				}

				handleFrame( packet );
				// The packet goes back to the queue's pool once it has been rendered.
				packetQueue.recycle(packet);
			} else {
				Thread.sleep(5);
			}

		}
	}
}
