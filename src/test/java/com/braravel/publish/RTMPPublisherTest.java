/*
 * Publishes a synthetic camera and microphone feed from RTMPPublisher to a test RTMP server and
 * checks both the listener events and the FLV file the server records. setUp starts Host and
 * builds a publisher with fixed video and audio parameters, and events collects the listener
 * callbacks by name. publish() feeds the camera on its own thread, starts publishing, runs the
 * test's steps once "connected" has been awaited, stops, and then parses the recording into a list
 * of Tag objects. Each test asserts on event order, stream metadata, timestamps or the camera
 * shadows.
 */
package com.braravel.publish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.view.SurfaceView;

import com.braravel.RTMPClient;
import com.braravel.TestServer;
import com.braravel.comm.AacHeaderUtils;
import com.braravel.comm.ScriptTag;
import com.braravel.comm.Tag;
import com.braravel.comm.VideoTag;
import com.braravel.stream.StreamInput;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RTMPPublisherTest {

	RTMPPublisher publisher;
	Host.Events events = new Host.Events("publisher");

	@Before
	public void setUp() throws Exception {
		Host.start();
		publisher = new RTMPPublisher(RuntimeEnvironment.getApplication());
		publisher.setListener(events);
		publisher.setVideoParam(240, 320, 15, 300);
		publisher.setAudioParam(44100, 1);
	}

	@Test
	public void publishesCameraAndMicrophone() throws Exception {
		String name = "publish" + System.nanoTime();
		ScriptTag metaData = new ScriptTag();
		List<Tag> tags = publish(name, () -> {
			readMetaData(TestServer.URL + name, metaData);
			Host.idle(4000, null, null);
		});

		assertTrue(events.names.containsAll(List.of("publishStarted", "connected", "publishStopped")));
		// The stream must end with streamEnded as the very last event, after the publish events
		// checked above.
		assertEquals("streamEnded", events.names.get(events.names.size() - 1));
		// nginx-rtmp records no metadata: a viewer of the live stream reads it
		HashMap<String, Object> meta = metaData.getProperties();
		assertEquals(240.0, meta.get("width"));
		assertEquals(320.0, meta.get("height"));
		assertEquals(15.0, meta.get("framerate"));
		assertEquals(44100.0, meta.get("audiosamplerate"));
		assertEquals(1.0, meta.get("audiochannels"));

		// timestamps rise within each stream (video is stamped at capture, audio after encoding)
		int headers = 0, keyFrames = 0, interFrames = 0, audio = 0, last = 0;
		// Indexed by FLV tag type (8 audio, 9 video, 18 script), so it needs 19 slots for index 18
		// to fit.
		int[] lastOfType = new int[19];
		for (Tag tag : tags) {
			assertTrue(tag.timestamp >= lastOfType[tag.tagType]);
			lastOfType[tag.tagType] = tag.timestamp;
			last = Math.max(last, tag.timestamp);
			if (tag instanceof VideoTag) {
				VideoTag video = (VideoTag) tag;
				// An AVC packet type of 0 is the sequence header. Its first SPS NAL unit must have
				// type 7, the low five bits of its first byte.
				if (video.avcPacketType == 0) {
					headers++;
					assertEquals(7, video.avcConfig.spsEntries[0].data[0] & 0x1f);
				} else if (video.isKeyFrame())
					keyFrames++;
				else
					interFrames++;
			} else if (tag instanceof AacHeaderUtils && ((AacHeaderUtils) tag).soundFormat == 2)
				audio++;
		}
		// Exactly one sequence header is expected. With about 4 s idled after connecting, the
		// latest timestamp must pass 3000 ms.
		assertEquals(1, headers);
		assertTrue(keyFrames >= 1 && interFrames > 10 && audio > 50);
		assertTrue(last > 3000);
	}

	@Test
	public void controlsCameraAndMicrophone() throws Exception {
		SurfaceView view = new SurfaceView(RuntimeEnvironment.getApplication());
		publisher.startPreview(view);
		Camera camera = publisher.cameraCapture.camera;
		assertTrue(shadowOf(camera).isPreviewing());
		assertEquals(view.getHolder(), shadowOf(camera).getPreviewDisplay());
		publisher.stopPreview();
		assertFalse(shadowOf(camera).isPreviewing());

		publisher.startPreview(view);
		publisher.switchCamera();
		// Switching releases the old camera and opens id 1, which keeps previewing because a
		// preview was running.
		assertEquals(1, publisher.cameraCapture.cameraId);
		assertTrue(shadowOf(camera).isReleased());
		assertTrue(shadowOf(publisher.cameraCapture.camera).isPreviewing());
		publisher.setCamera(true);
		assertEquals(0, publisher.cameraCapture.cameraId);
		// The shadow has to list "torch" as supported before setFlashlightOn can be seen to set
		// it.
		shadowOf(publisher.cameraCapture.camera.getParameters()).setSupportedFlashModes("off", "torch");
		publisher.setFlashlightOn(true);
		assertEquals("torch", publisher.cameraCapture.camera.getParameters().getFlashMode());

		// Timeline: 2 s with the mic off, then 2 s with the mic on and the camera off, then 2 s
		// with both on. So audio starts after about 2 s and video has one gap of about 2 s.
		publisher.setMicEnable(false);
		List<Tag> tags = publish("control" + System.nanoTime(), () -> {
			Host.idle(2000, null, null);
			publisher.setMicEnable(true);
			publisher.setCameraEnable(false);
			assertFalse(publisher.cameraCapture.isStreaming());
			Host.idle(2000, null, null);
			publisher.setCameraEnable(true);
			Host.idle(2000, null, null);
		});
		// video throughout but for the middle 2 s; audio only from the middle on
		int firstAudio = -1, videoGap = 0, previousVideo = 0;
		for (Tag tag : tags) {
			if (tag instanceof AacHeaderUtils && firstAudio < 0)
				firstAudio = tag.timestamp;
			if (tag instanceof VideoTag && ((VideoTag) tag).avcPacketType == 1) {
				// previousVideo starts at 0, so a late first frame also counts as a gap. Only
				// packet type 1 frames are measured, which leaves out the sequence header.
				videoGap = Math.max(videoGap, tag.timestamp - previousVideo);
				previousVideo = tag.timestamp;
			}
		}
		assertTrue("audio from " + firstAudio, firstAudio > 1500);
		assertTrue("video gap " + videoGap, videoGap > 1500 && videoGap < 3000);
		assertTrue(previousVideo > 5000);

		Camera last = publisher.cameraCapture.camera;
		publisher.release();
		assertTrue(shadowOf(last).isReleased());
		assertNotEquals(android.media.AudioRecord.RECORDSTATE_RECORDING, publisher.audioCapture.audioRecord.getRecordingState());
	}

	@Test
	public void reportsAnErrorWhenNoServerListens() throws Exception {
		// Port 1 on loopback is expected to have no listener, so the connection fails.
		publisher.startPublish("rtmp://127.0.0.1:1/live/none");
		Host.idle(30000, events, "streamEnded");
		assertEquals(List.of("error", "publishStopped", "streamEnded"), events.names.subList(events.names.size() - 3, events.names.size()));
		publisher.stopPublish();
	}

	/** Plays the stream as a viewer and parses its first tag, the metadata. */
	static void readMetaData(String url, ScriptTag meta) throws Exception {
		RTMPClient viewer = new RTMPClient();
		try {
			viewer.prepare();
			viewer.setupURL(url);
			viewer.setLinkFlag(2);
			viewer.connect();
			viewer.connectStream();
			StreamInput input = new StreamInput(viewer);
			// Skips the 9-byte FLV header and the 4-byte first previous-tag size. The next byte
			// must be 18, a script data tag.
			input.read(new byte[13], 0, 13);
			assertEquals(18, input.readByte());
			meta.dataSize = input.readInt24();
			// Skips the 4 timestamp bytes and the 3 stream-id bytes that follow the 24-bit size.
			input.read(new byte[7], 0, 7);
			meta.allocate(meta.dataSize);
			input.read(meta.bytes(), meta.offset(), meta.dataSize);
			meta.parse();
		} finally {
			viewer.release();
		}
	}

	interface Steps {
		void run() throws Exception;
	}

	/** Publishes while the steps run, then reads back what the server recorded. */
	List<Tag> publish(String name, Steps steps) throws Exception {
		Thread feeder = Host.feedCamera(publisher);
		try {
			publisher.startPublish(TestServer.URL + name);
			assertTrue(publisher.isStarting());
			Host.idle(10000, events, "connected");
			steps.run();
			publisher.stopPublish();
			assertFalse(publisher.isStarting());
			Host.idle(5000, events, "streamEnded");
		} finally {
			feeder.interrupt();
		}
		Thread.sleep(500);
		ByteBuffer flv = ByteBuffer.wrap(Files.readAllBytes(new File(TestServer.recordDir(), name + ".flv").toPath()));
		List<Tag> tags = new ArrayList<>();
		// Skips the FLV header and first previous-tag size. Each pass needs at least the 11-byte
		// tag header plus the 4-byte trailing size, and the update getInt() skips that trailing
		// size.
		for (flv.position(13); flv.remaining() >= 15; flv.getInt()) {
			byte type = flv.get();
			Tag tag = type == 8 ? new AacHeaderUtils() : type == 9 ? new VideoTag() : new ScriptTag();
			tag.tagType = type;
			// Reads a 24-bit big-endian size. The mask drops the sign extension of the short.
			// Bytes 00 01 2C give 0x100 | 0x2C = 300.
			tag.dataSize = flv.getShort() << 8 & 0xffff00 | flv.get() & 0xff;
			int time = flv.getInt();
			// FLV stores 24 timestamp bits followed by an extension byte holding the top 8 bits.
			// Bytes 00 0B B8 01 give 0x000BB8 | 0x01000000 = 16780216.
			tag.timestamp = time >>> 8 | time << 24;
			// Skips the 3-byte stream id before the tag body.
			flv.position(flv.position() + 3);
			tag.allocate(tag.dataSize);
			flv.get(tag.bytes(), tag.offset(), tag.dataSize);
			tag.parse();
			tags.add(tag);
		}
		return tags;
	}
}
