package com.braravel;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.TimeUnit;

/**
 * The local RTMP server (nginx + nginx-rtmp, stubs/nginx.conf) for tests and the example. It is
 * started once and left running; a later run finds it listening on 127.0.0.1:1935.
 */
public class TestServer {

	public static final String URL = "rtmp://127.0.0.1/live/";

	private static final File ROOT = new File(System.getProperty("basedir", System.getProperty("user.dir")))
			.getAbsoluteFile();
	private static final File PREFIX = new File(ROOT, "target/nginx");

	/** Starts nginx unless something listens on 127.0.0.1:1935; waits up to 10 s for the port. */
	public static synchronized void ensureRunning() throws IOException, InterruptedException {
		if (listening())
			return;
		new File(PREFIX, "logs").mkdirs();
		recordDir().mkdirs();
		// Uses the fixed system path when that file exists, otherwise leaves the lookup of nginx
		// to the PATH.
		String nginx = new File("/usr/sbin/nginx").exists() ? "/usr/sbin/nginx" : "nginx";
		Process p = new ProcessBuilder(nginx, "-c", new File(ROOT, "stubs/nginx.conf").getPath(),
				"-p", PREFIX.getPath() + "/", "-e", "logs/error.log")
				.directory(PREFIX).redirectErrorStream(true)
				.redirectOutput(new File(PREFIX, "logs/start.log")).start();
		// The result of waitFor is ignored; whether the start succeeded is decided only by the
		// port poll below.
		p.waitFor(10, TimeUnit.SECONDS);
		long end = System.currentTimeMillis() + 10000;
		while (!listening()) {
			if (System.currentTimeMillis() > end)
				throw new IOException("nginx did not start, see " + PREFIX + "/logs");
			Thread.sleep(100);
		}
	}

	/** Where nginx records a published stream NAME as NAME.flv. */
	public static File recordDir() {
		return new File("/tmp/braravel-rtmp");
	}

	private static boolean listening() {
		try (Socket s = new Socket()) {
			// A TCP connect that succeeds within 500 ms counts as listening, whatever process
			// holds the port.
			s.connect(new InetSocketAddress("127.0.0.1", 1935), 500);
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
