package com.braravel.comm;

import static org.junit.Assert.*;

import android.os.Build;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TracertTest {
	
	private static final StringBuffer s_Output = new StringBuffer();
	private static Process s_Service;
	
	/** Starts stubs/LogService.java on 127.0.0.1:18090 and points Tracert at it. */
	@BeforeClass
	public static void startService() throws Exception {
		if(System.getProperty("braravel.report.url") == null)
			System.setProperty("braravel.report.url", "http://127.0.0.1:18090/LogService/report");
		// Stops the tests if a property set from outside would send reports anywhere but this
		// machine.
		assertTrue(System.getProperty("braravel.report.url").startsWith("http://127.0.0.1:"));
		// The java launcher runs the .java file directly as a single-file source program, with
		// 18090 as its argument and basedir as its working directory.
		s_Service = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/LogService.java", "18090")
				.directory(new File(System.getProperty("basedir", "."))).redirectErrorStream(true).start();
		// Reading the output continuously also keeps the child process from stalling on a full
		// pipe.
		Thread reader = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(s_Service.getInputStream(), "UTF-8"))) {
				for(String line; (line = in.readLine()) != null; )
					s_Output.append(line).append('\n');
			} catch (Exception e) {
			}
		});
		// A daemon thread never keeps the JVM alive after the tests end.
		reader.setDaemon(true);
		reader.start();
		long deadline = System.currentTimeMillis() + 30000;
		// Waits up to 30 s for the service's ready line. If the process exits first, the test
		// fails at once and shows its output.
		while(!s_Output.toString().contains("LogService listening")){
			if(!s_Service.isAlive() || System.currentTimeMillis() > deadline)
				fail("LogService did not start:\n" + s_Output);
			Thread.sleep(50);
		}
	}
	
	@AfterClass
	public static void stopService() {
		if(s_Service != null)
			s_Service.destroy();
	}
	
	/** Waits a few seconds for the stand-in to print a report with this tag holding text; returns the report. */
	private static String awaitReport(String tag, String text) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 10000;
		while(System.currentTimeMillis() < deadline){
			String out = s_Output.toString();
			// A report runs from its "report tag=TAG" line to the next "report tag=" or to the end
			// of the output. Only the first report with this tag is examined, on every pass.
			int at = out.indexOf("report tag=" + tag + "\n");
			// at + 1 skips the header just found. When at is -1 this searches from 0, but report
			// is then empty anyway.
			int end = out.indexOf("report tag=", at + 1);
			String report = at < 0 ? "" : out.substring(at, end < 0 ? out.length() : end);
			if(report.contains(text))
				return report;
			Thread.sleep(50);
		}
		fail("no report tag=" + tag + " holding " + text + " in:\n" + s_Output);
		// This line is unreachable because fail throws; it is there only so the method compiles.
		return null;
	}
	
	@Test
	public void handleExceptionReportsDeviceAndStackTrace() throws Exception {
		Tracert.handleException("tag", new Exception("boom"));
		String report = awaitReport("tag", "java.lang.Exception: boom");
		assertTrue(report, report.contains("model:" + Build.MODEL));
		assertTrue(report, report.contains("sdk:" + Build.VERSION.SDK_INT));
		assertTrue(report, report.contains("release:" + Build.VERSION.RELEASE));
		assertTrue(report, report.contains("at com.braravel.comm.TracertTest.handleExceptionReportsDeviceAndStackTrace"));
	}
	
	@Test
	public void uncaughtExceptionIsReportedAndHandedOn() throws Exception {
		// The field and the current default handler are saved first and restored in finally, so
		// nothing this test installs outlasts it.
		Field field = Tracert.class.getDeclaredField("s_ReportExceptionHandler");
		field.setAccessible(true);
		Object savedField = field.get(null);
		Thread.UncaughtExceptionHandler savedHandler = Thread.getDefaultUncaughtExceptionHandler();
		AtomicReference<Throwable> handedOn = new AtomicReference<Throwable>();
		try {
			field.set(null, null);
			// CrashHandler must pass the crash on to this handler, the one in place before init;
			// assertSame checks that it did.
			Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn.set(e));
			Tracert.init();
			assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);
			RuntimeException crash = new IllegalStateException("uncaught-boom");
			// Throwing from a new thread leaves the exception uncaught, so it goes to the default
			// handler.
			Thread thread = new Thread(() -> { throw crash; });
			thread.start();
			thread.join(10000);
			assertSame(crash, handedOn.get());
			awaitReport("crash", "java.lang.IllegalStateException: uncaught-boom");
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(savedHandler);
			field.set(null, savedField);
		}
	}
	
	@Test
	public void noReportWhenReportErrorIsOff() throws Exception {
		try {
			Tracert.REPORT_ERROR = false;
			Tracert.handleException("quiet", new Exception("hush"));
			Tracert.REPORT_ERROR = true;
			Tracert.handleException("loud", new Exception("shout"));
			awaitReport("loud", "shout");
			// The quiet report would have been sent before the loud one, so waiting another 500 ms
			// after loud arrives leaves it time to show up.
			Thread.sleep(500);
			assertFalse(s_Output.toString(), s_Output.toString().contains("report tag=quiet"));
		} finally {
			Tracert.REPORT_ERROR = true;
		}
	}
	
	@Test
	public void callbackFollowsLogEnable() {
		StringBuffer got = new StringBuffer();
		Tracert.setCallback((level, tag, msg) -> got.append(level + " " + tag + " " + msg + ";"));
		try {
			Tracert.logEnable = false;
			Tracert.e("T", "hidden");
			Tracert.logEnable = true;
			Tracert.w("T", "shown");
			Tracert.println(99, "T", "odd level");
			// Only the warn call and the raw level 99 reach the callback; println passes the
			// unknown level through unchanged. The error logged while logEnable was false is
			// absent.
			assertEquals(Tracert.LEVEL_WARN + " T shown;99 T odd level;", got.toString());
		} finally {
			Tracert.logEnable = true;
			Tracert.setCallback(null);
		}
	}
	
	@Test
	public void meanEncodeDurationIsIntegerMean() {
		// Calling reset before and after keeps totals from other calls out of these sums.
		Tracert.reset();
		Tracert.updateLastH264EncodeDuration(10);
		Tracert.updateLastH264EncodeDuration(20);
		Tracert.updateLastH264EncodeDuration(33);
		// 10 + 20 + 33 = 63, and integer division 63 / 3 gives 21.
		assertEquals(63, Tracert.allH264EncodeTime);
		assertEquals(21, Tracert.meanH264EncodeDuration);
		Tracert.reset();
	}

}
