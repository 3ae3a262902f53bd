/*
 * Exercises RTMPClient against the local server, which TestServer starts once for the class. One
 * test expects connect to an unused port to throw RtmpException and calls release twice, so a
 * second release must not throw. The other starts a reader that blocks on a stream nobody
 * publishes, and checks that close from another thread ends the read with a result of zero or
 * less.
 */
package com.braravel;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.braravel.comm.RtmpException;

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
		// result starts at 1, so a read that never returns leaves it positive and the last
		// assertion fails.
		Thread reader = new Thread(() -> result.set(player.read(new byte[4096], 0, 4096)));
		try {
			reader.start();
			// A reader still alive after half a second is taken as blocked inside read.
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
}
