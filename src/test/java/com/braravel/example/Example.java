/*
 * Runs the library end to end as an app would. A publisher sends video with parameters 240, 320,
 * 15 and 300, and 44.1 kHz mono audio, to the local server while Host feeds it camera frames. A
 * player then plays the same URL for eight seconds before both stop. Between steps Host.idle runs
 * the main looper so listener events are delivered, waiting for a named event or for the full
 * time.
 */
package com.braravel.example;

import android.content.Context;
import android.view.SurfaceView;

import com.braravel.play.RTMPPlayer;
import com.braravel.publish.Host;
import com.braravel.publish.RTMPPublisher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The library as an app uses it: publishes the camera and microphone to the local server while a
 * player plays the stream back, then stops both. Robolectric stands in for the device; Host does
 * the host's part (server, camera frames, a tone, a decoder). Run it with the README's command.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

	static final String URL = "rtmp://127.0.0.1/live/example";

	@Test
	public void run() throws Exception {
		// error reports go to the log-service stand-in on this machine, never to the maker's
		System.setProperty("braravel.report.url", "http://127.0.0.1:18090/LogService/report");
		Host.start();
		Context context = RuntimeEnvironment.getApplication();
		Host.Events publisherEvents = new Host.Events("publisher");
		Host.Events playerEvents = new Host.Events("player");

		RTMPPublisher publisher = new RTMPPublisher(context);
		publisher.setVideoParam(240, 320, 15, 300);
		publisher.setAudioParam(44100, 1);
		publisher.setListener(publisherEvents);
		publisher.startPreview(new SurfaceView(context));
		// The feeder starts before startPublish and skips ticks while no camera is open.
		Thread camera = Host.feedCamera(publisher);
		publisher.startPublish(URL);
		// Playing starts only once the publisher reports connected, or after 10 s without it.
		Host.idle(10000, publisherEvents, "connected");

		RTMPPlayer player = new RTMPPlayer(context);
		player.setSurface(new SurfaceView(context).getHolder());
		player.setListener(playerEvents);
		player.startPlay(URL);
		Host.idle(8000, null, null);

		// The player stops first, then the publisher. After the camera thread is interrupted, the
		// publisher's streamEnded and the player's stopped are awaited before release.
		player.stopPlay();
		publisher.stopPublish();
		camera.interrupt();
		Host.idle(5000, publisherEvents, "streamEnded");
		Host.idle(2000, playerEvents, "stopped");
		publisher.release();

		// videoSize stays null if onVideoStart never fired, so this line throws when no video
		// reached the player.
		System.out.println("video size: " + playerEvents.videoSize.width + "x" + playerEvents.videoSize.height);
		System.out.println("video frames decoded: " + Host.decoderInput.size());
	}
}
