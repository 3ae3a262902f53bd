/*
 * Supplies under Robolectric what a device would, for the tests and the example. start makes sure
 * the RTMP server runs, gives each AudioRecord its own paced 440 Hz tone through
 * ShadowAudioRecord, and registers a video/avc decoder. That decoder copies every input unit
 * unchanged to its output and records it in decoderInput. feedCamera pushes moving NV21 gradients
 * into the publisher's camera preview callback, idle pumps the main looper so listener callbacks
 * are delivered, and Events records those callbacks by name for assertions.
 */
package com.braravel.publish;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.media.AudioRecord;
import android.os.Looper;

import com.braravel.TestServer;
import com.braravel.comm.VideoParam;
import com.braravel.play.PlayerListener;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaCodec;

/**
 * The host's part, shared by the tests and the example: the RTMP server, frames for the opened
 * camera, a paced 440 Hz tone for the microphone, an H.264 decoder with buffers big enough for a
 * key frame, and the main looper that delivers listener events.
 */
public class Host {

	/** Every NAL unit queued into a decoder, in order. */
	public static final List<byte[]> decoderInput = new CopyOnWriteArrayList<>();

	public static void start() throws Exception {
		TestServer.ensureRunning();
		// the provider is asked at every read: one tone per record
		Map<AudioRecord, Tone> tones = new ConcurrentHashMap<>();
		// computeIfAbsent keeps one Tone per record, so the tone's phase and pacing carry over
		// from read to read.
		ShadowAudioRecord.setSourceProvider(record -> tones.computeIfAbsent(record, r -> new Tone(r.getSampleRate())));
		// Input and output buffers are 512 KiB each. The lambda copies the whole input into a new
		// array, records it and writes it unchanged to the output.
		ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(512 * 1024, 512 * 1024,
				(in, out) -> {
					byte[] unit = new byte[in.remaining()];
					in.get(unit);
					decoderInput.add(unit);
					out.put(unit);
				}));
	}

	/** Runs the main looper for ms milliseconds of real time, or until the events hold name. */
	public static void idle(long ms, Events events, String name) throws InterruptedException {
		// Uses real time, not the looper's clock: each pass idles the looper and sleeps 10 ms. The
		// idle after the loop delivers anything posted during the last pass.
		long end = System.currentTimeMillis() + ms;
		// With events null the loop ends only by time, and name is ignored.
		while (System.currentTimeMillis() < end && (events == null || !events.names.contains(name))) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Hands the publisher's open camera a preview frame at its frame rate until interrupted. */
	public static Thread feedCamera(RTMPPublisher publisher) {
		Thread feeder = new Thread(() -> {
			try {
				for (int n = 0; ; n++) {
					// The camera is read on every tick, so frames pause while it is closed and
					// resume once it is reopened.
					Camera camera = publisher.cameraCapture.camera;
					if (camera != null) {
						Camera.Size size = camera.getParameters().getPreviewSize();
						shadowOf(camera).invokePreviewCallback(frame(size.width, size.height, n));
					}
					// Integer division: a framerate of 15 gives a 66 ms sleep, about 15.2 frames a
					// second. A framerate above 1000 gives no sleep, and 0 throws
					// ArithmeticException, which ends the thread.
					Thread.sleep(1000 / publisher.cameraCapture.videoParam.framerate);
				}
			} catch (InterruptedException e) {
				// stopped
			}
		});
		feeder.start();
		return feeder;
	}

	/** An NV21 frame: a gradient that moves n pixels, grey chroma. */
	static byte[] frame(int width, int height, int n) {
		// NV21 holds width*height luma bytes followed by half as many interleaved chroma bytes:
		// 240x320 gives 76800 + 38400 = 115200 bytes.
		byte[] frame = new byte[width * height * 3 / 2];
		for (int y = 0; y < height; y++)
			for (int x = 0; x < width; x++)
				frame[y * width + x] = (byte) (x + y + n * 4);
		java.util.Arrays.fill(frame, width * height, frame.length, (byte) 128);
		return frame;
	}

	/** A 440 Hz tone, read no faster than real time. */
	static class Tone implements ShadowAudioRecord.AudioRecordSource {
		final int rate;
		final long start = System.currentTimeMillis();
		long samples = 0;

		Tone(int rate) {
			this.rate = rate;
		}

		@Override
		public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
			// due is when the next sample falls in real time: with rate 44100 and 44100 samples
			// produced, it is start + 1000 ms. Sleeping until then keeps the output from ever
			// running more than one read ahead of real time.
			long due = start + samples * 1000 / rate;
			try {
				Thread.sleep(Math.max(0, due - System.currentTimeMillis()));
			} catch (InterruptedException e) {
				// An interrupt yields no samples, and catching it leaves the thread's interrupt
				// flag cleared.
				return 0;
			}
			for (int i = 0; i < size; i++, samples++)
				data[offset + i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * samples / rate));
			return size;
		}
	}

	/** Records the events of a publisher and a player by name, and prints them. */
	public static class Events implements PublisherListener, PlayerListener {
		/**
		 * CopyOnWriteArrayList lets the test thread read and check names while callbacks append to
		 * it.
		 */
		public final List<String> names = new CopyOnWriteArrayList<>();
		/**
		 * volatile, so a value set by the callback is seen by the thread that reads it afterwards.
		 */
		public volatile VideoParam videoSize;
		final String who;

		public Events(String who) {
			this.who = who;
		}

		void add(String name) {
			names.add(name);
			System.out.println(who + ": " + name);
		}

		public void onPublishStarted() { add("publishStarted"); }
		public void onPublishStopped() { add("publishStopped"); }
		public void onConnected() { add("connected"); }
		public void onStreamEnded() { add("streamEnded"); }
		public void onReconnecting() { add("reconnecting"); }
		public void onError(Exception error) { add("error"); }
		public void onStarting() { add("starting"); }
		public void onConnecting() { add("connecting"); }
		public void onPlaying() { add("playing"); }
		public void onStopped() { add("stopped"); }

		public void onVideoStart(VideoParam param) {
			videoSize = param;
			add("videoStart " + param.width + "x" + param.height);
		}
	}
}
