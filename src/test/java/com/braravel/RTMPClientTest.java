package com.braravel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.braravel.comm.RtmpException;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** RTMPClient against the local nginx-rtmp server (TestServer). */
@RunWith(RobolectricTestRunner.class)
public class RTMPClientTest {

	@BeforeClass
	public static void server() throws Exception {
		TestServer.ensureRunning();
	}

	@Test
	public void publishedMessagesArePlayedAsFlvTags() throws Exception {
		String name = "client" + System.nanoTime();
		RTMPClient player = player(name);
		RTMPClient publisher = new RTMPClient();
		ByteArrayOutputStream got = new ByteArrayOutputStream();
		Thread reader = new Thread(() -> {
			byte[] buf = new byte[4096];
			int n;
			while ((n = player.read(buf, 0, buf.length)) > 0) {
				synchronized (got) {
					got.write(buf, 0, n);
				}
			}
		});
		List<Integer> audioSizes = new ArrayList<>();
		byte[] meta = amf("@setDataFrame", "onMetaData");
		try {
			reader.start();
			publisher.prepare();
			publisher.setupURL(TestServer.URL + name);
			publisher.enableWrite();
			publisher.connect();
			publisher.connectStream();
			assertTrue(publisher.connected());
			publisher.sendPacket(18, meta, 0, meta.length, 0);
			long end = System.currentTimeMillis() + 10000;
			for (int i = 1; audioTags(got).size() < 5 && System.currentTimeMillis() < end; i++) {
				byte[] audio = new byte[3 + 10 + i % 7];
				audio[3] = 0x2E;
				publisher.sendPacket(8, audio, 3, audio.length - 3, 20 * i);
				audioSizes.add(audio.length - 3);
				Thread.sleep(20);
			}
		} finally {
			publisher.release();
			player.close();
			reader.join(5000);
			player.release();
		}
		byte[] flv = got.toByteArray();
		List<int[]> tags = tags(flv);
		assertEquals(18, tags.get(0)[0]);
		// nginx passes onMetaData on without the leading "@setDataFrame" string (3 + 13 bytes)
		int[] data = tags.get(0);
		assertArrayEquals(Arrays.copyOfRange(meta, 16, meta.length),
				Arrays.copyOfRange(flv, data[3], data[3] + data[1]));
		List<int[]> audio = audioTags(got);
		assertTrue("audio tags: " + audio.size(), audio.size() >= 5);
		for (int i = 0; i < audio.size(); i++) {
			assertEquals((int) audioSizes.get(i), audio.get(i)[1]);
			assertEquals(0x2E, flv[audio.get(i)[3]]);
			assertTrue(i == 0 || audio.get(i)[2] > audio.get(i - 1)[2]);
		}
		File recorded = new File(TestServer.recordDir(), name + ".flv");
		for (int i = 0; i < 50 && recorded.length() == 0; i++)
			Thread.sleep(100);
		assertTrue(recorded + " recorded", recorded.length() > 13);
	}

	@Test(expected = RtmpException.class)
	public void connectWithoutServerThrows() {
		RTMPClient client = new RTMPClient();
		try {
			client.prepare();
			client.setupURL("rtmp://127.0.0.1:1/live/x");
			client.connect();
		} finally {
			client.release();
			client.release();
		}
	}

	@Test
	public void closeEndsBlockedRead() throws Exception {
		RTMPClient player = player("idle" + System.nanoTime());
		AtomicInteger result = new AtomicInteger(1);
		Thread reader = new Thread(() -> result.set(player.read(new byte[4096], 0, 4096)));
		try {
			reader.start();
			reader.join(500);
			assertTrue("read blocks while nothing is published", reader.isAlive());
			player.close();
			reader.join(5000);
			assertFalse(reader.isAlive());
			assertTrue(result.get() <= 0);
		} finally {
			player.release();
		}
	}

	private static RTMPClient player(String name) {
		RTMPClient client = new RTMPClient();
		client.prepare();
		client.setupURL(TestServer.URL + name);
		client.setLinkFlag(2);
		client.setLinkTimeoutS(30);
		client.SetBufferMS(1000);
		client.connect();
		client.connectStream();
		return client;
	}

	/** AMF0: the strings, then an ECMA array { width: 320 }. */
	private static byte[] amf(String... strings) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		for (String s : strings) {
			out.writeByte(2);
			out.writeUTF(s);
		}
		out.writeByte(8);
		out.writeInt(1);
		out.writeUTF("width");
		out.writeByte(0);
		out.writeDouble(320);
		out.writeShort(0);
		out.writeByte(9);
		return bytes.toByteArray();
	}

	private static List<int[]> audioTags(ByteArrayOutputStream got) {
		byte[] flv;
		synchronized (got) {
			flv = got.toByteArray();
		}
		List<int[]> audio = new ArrayList<>();
		for (int[] tag : tags(flv))
			if (tag[0] == 8)
				audio.add(tag);
		return audio;
	}

	/** The complete tags of an FLV stream as {type, data size, timestamp, data offset}. */
	private static List<int[]> tags(byte[] flv) {
		List<int[]> tags = new ArrayList<>();
		if (flv.length < 13)
			return tags;
		assertEquals("FLV", new String(flv, 0, 3));
		int p = (int) be(flv, 5, 4) + 4;
		while (p + 11 <= flv.length) {
			int size = (int) be(flv, p + 1, 3);
			if (p + 11 + size + 4 > flv.length)
				break;
			int timestamp = (int) (be(flv, p + 4, 3) | (flv[p + 7] & 0xff) << 24);
			tags.add(new int[] { flv[p] & 0xff, size, timestamp, p + 11 });
			assertEquals(11 + size, be(flv, p + 11 + size, 4));
			p += 11 + size + 4;
		}
		return tags;
	}

	private static long be(byte[] b, int offset, int n) {
		long v = 0;
		for (int i = 0; i < n; i++)
			v = v << 8 | (b[offset + i] & 0xff);
		return v;
	}
}
