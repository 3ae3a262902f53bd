/*
 * Tests RTMPPlayer under Robolectric against the local server, with Host supplying the camera
 * frames, the microphone tone and the H.264 decoder. The CountingCodec shadow counts MediaCodec
 * releases, and KeepScreenOnHolder records setKeepScreenOn calls on the player's surface. One test
 * publishes a stream and checks the events, the audio gain, the decoded audio and the NAL units
 * given to the decoder. The others check that stopping right after a start ends the play thread,
 * that setBufferTime(1000) leaves bufferTime at 2000, and that the screen is kept on only when
 * asked.
 */
package com.braravel.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaCodec;
import android.view.SurfaceView;

import com.braravel.TestServer;
import com.braravel.publish.Host;
import com.braravel.publish.RTMPPublisher;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RTMPPlayerTest.CountingCodec.class)
public class RTMPPlayerTest {

	Host.Events events = new Host.Events("player");
	/**
	 * JUnit builds a new instance for each test, so every test gets its own player, events and
	 * holder.
	 */
	RTMPPlayer player = new RTMPPlayer(RuntimeEnvironment.getApplication());
	KeepScreenOnHolder holder = new KeepScreenOnHolder();

	@Before
	public void setUp() throws Exception {
		Host.start();
		player.setListener(events);
		player.setSurface(holder);
	}

	@Test
	public void playsWhatIsPublished() throws Exception {
		// nanoTime makes the stream name unique to this run, so no stream left over from an
		// earlier publisher is played.
		String url = TestServer.URL + "play" + System.nanoTime();
		RTMPPublisher publisher = new RTMPPublisher(RuntimeEnvironment.getApplication());
		publisher.setVideoParam(240, 320, 15, 300);
		publisher.startPreview(new SurfaceView(RuntimeEnvironment.getApplication()));
		Thread feeder = Host.feedCamera(publisher);
		try {
			publisher.startPublish(url);
			Host.idle(2000, null, null);
			// Drops units queued before playing starts, so index 0 is the player's first decoder
			// input.
			Host.decoderInput.clear();
			player.startPlay(url);
			Host.idle(15000, events, "videoStart 240x320");
			// audio buffers bufferTime (2 s) before it plays, video waits for audio
			Host.idle(4000, null, null);
			player.setVolume(0.5f);
			// the track's gain, as AudioTrack keeps it
			assertEquals(0.5f, (float) ReflectionHelpers.getField(player.audioRenderer.audioTrack, "mLeftVolume"), 0);
			assertTrue(player.isPlaying());

			assertEquals(List.of("starting", "connecting", "connected", "playing", "videoStart 240x320"), events.names);
			assertTrue(player.audioRenderer.frameCount > 10);
			assertTrue(nonZero(player.audioRenderer.pcmLeft));
			// SPS and PPS in one unit, then start-code prefixed NAL units, a key frame among them
			byte[] first = Host.decoderInput.get(0);
			// first[4] & 0x1f is the NAL type after a 4-byte start code, and 7 is SPS.
			assertEquals(7, first[4] & 0x1f);
			boolean keyFrame = false;
			for (byte[] unit : Host.decoderInput.subList(1, Host.decoderInput.size())) {
				// unit[3] == 1 checks for the 4-byte start code 00 00 00 01; type 5 marks an IDR
				// key frame.
				assertEquals(1, unit[3]);
				keyFrame |= (unit[4] & 0x1f) == 5;
			}
			assertTrue(keyFrame && Host.decoderInput.size() > 10);
		} finally {
			player.stopPlay();
			publisher.stopPublish();
			feeder.interrupt();
		}
		Host.idle(5000, events, "stopped");
		assertFalse(player.isPlaying());
		assertTrue(events.names.contains("stopped"));
		assertEquals(1, CountingCodec.released.get());
	}

	@Test
	public void stopsRightAfterStart() throws Exception {
		player.startPlay(TestServer.URL + "nothing");
		player.stopPlay();
		Host.idle(5000, events, "stopped");
		// playThread must actually have ended, not just reported stopped.
		assertFalse(player.playThread.isAlive());
	}

	@Test
	public void keepsTheScreenOnWhilePlayingWhenAsked() throws Exception {
		player.setBufferTime(1000);
		// Asking for 1000 ms still leaves bufferTime at 2000.
		assertEquals(2000, player.bufferTime);

		player.setScreenOnWhilePlaying(false);
		// With the option off, setKeepScreenOn(true) must never be called during play.
		playNothing();
		assertFalse(holder.everOn);

		player.setScreenOnWhilePlaying(true);
		playNothing();
		assertTrue(holder.everOn);
		// everOn shows the screen was held on during play, and on being false shows it was
		// released again at stop.
		assertFalse(holder.on);
	}

	/** Plays a stream that nobody publishes, until connected, then stops. */
	void playNothing() throws Exception {
		// events keeps collecting across calls, so it is cleared to make the sublist check start
		// at this play.
		events.names.clear();
		player.startPlay(TestServer.URL + "nothing");
		Host.idle(5000, events, "connected");
		player.stopPlay();
		Host.idle(5000, events, "stopped");
		// a stop ends the read: playLoop reports that as an error too
		assertEquals(List.of("starting", "connecting", "connected", "playing", "stopped"), events.names.subList(0, 5));
	}

	static boolean nonZero(short[] samples) {
		for (short sample : samples)
			if (sample != 0)
				return true;
		return false;
	}

	/** Counts the codecs released. */
	@Implements(MediaCodec.class)
	public static class CountingCodec extends ShadowMediaCodec {
		/**
		 * The counter is static, so it counts native_release calls on every MediaCodec since the
		 * class was loaded.
		 */
		static final AtomicInteger released = new AtomicInteger();

		@Implementation
		protected void native_release() {
			released.incrementAndGet();
		}
	}

	static class KeepScreenOnHolder extends ShadowSurfaceView.FakeSurfaceHolder {
		boolean on, everOn;

		@Override
		public void setKeepScreenOn(boolean on) {
			this.on = on;
			// everOn stays true once any call has passed true, even after a later false.
			everOn |= on;
		}
	}
}
