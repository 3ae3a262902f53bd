/*
 * Central logging and error reporting. println does nothing unless logEnable is set; otherwise it
 * writes to the Android log at the level's priority and then forwards to the optional callback,
 * with i, w and e as shorthands. handleException logs the exception, prints its stack trace and,
 * when REPORT_ERROR is set, starts a thread that runs a ReportTask. init installs a CrashHandler
 * as the default uncaught-exception handler at most once. doReport posts the tag, a device
 * description and the message as a form. The class also keeps running H.264 encode-time
 * statistics.
 */
package com.braravel.comm;

import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class Tracert {
	
	public static final int LEVEL_INFO = 0;
	public static final int LEVEL_WARN = 1;
	public static final int LEVEL_ERROR = 2;
	public static boolean logEnable = true;
	public static boolean REPORT_ERROR = true;
	
	public static int lastH264EncdeDuration = 0 ;
	public static int meanH264EncodeDuration = 0 ;
	public static int allH264EncodeTime = 0;
	private static int allH264EncodeCount = 0;
	
	public static void reset() {
		lastH264EncdeDuration = 0 ;
		meanH264EncodeDuration = 0 ;
		allH264EncodeTime = 0 ;
		allH264EncodeCount = 0 ;		
	}
	
	public static void updateLastH264EncodeDuration(int duration) {
		lastH264EncdeDuration = duration;
		allH264EncodeCount++;
		allH264EncodeTime += duration;
		// Integer division truncates: durations of 10 and 15 give a total of 25, a count of 2 and
		// a mean of 12.
		meanH264EncodeDuration = allH264EncodeTime / allH264EncodeCount;
		
		Log.i ("X264 Encode" , String.format("current=%d ms,mean=%d ms, total=%d", 
				lastH264EncdeDuration, 
				meanH264EncodeDuration ,
				allH264EncodeTime
		)  );	
	}
	
	
	public static interface TracertCallback {
		public void println(int level, String tag, String msg);
	}
	
	private static TracertCallback _callback;
	public static void setCallback(TracertCallback callback){
		_callback = callback;
	}
	public static void i(String tag, String msg){
		println(LEVEL_INFO, tag, msg);
	}
	
	public static void e(String tag, String msg){
		println(LEVEL_ERROR, tag, msg);
	}
	
	public static void w(String tag, String msg){
		println(LEVEL_WARN, tag, msg);
	}
	
	
	public static void println(int level, String tag, String msg){
		if(!logEnable)
			return;
		// Any level other than warn or error is logged at info priority.
		switch(level){
		case LEVEL_ERROR:
			Log.e(tag, msg);
			break;
		case LEVEL_WARN:
			Log.w(tag, msg);
			break;
		default:
			Log.i(tag, msg);
			break;
		}
		// The callback sees only messages that passed the logEnable check, after the Android log
		// already has them.
		if(_callback != null){
			_callback.println(level, tag, msg);
		}
	}
	
	static void doReport(String tag, String msg){
		// The target can be overridden with the system property braravel.report.url; otherwise the
		// built-in default is used.
		String url = System.getProperty("braravel.report.url", "http://203.0.113.10:18090/LogService/report");
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost post = new HttpPost(url);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("tag", tag));
		
		StringBuilder builder = new StringBuilder();
		builder.append(String.format("model:%s\r\n",Build.MODEL));
		builder.append(String.format("sdk:%s\r\n",Build.VERSION.SDK));
		builder.append(String.format("release:%s\r\n",Build.VERSION.RELEASE));
		builder.append(String.format("model:%s\r\n",Build.MODEL));
		builder.append("msg:\r\n");
		builder.append(msg);
		params.add(new BasicNameValuePair("msg", builder.toString()));
		
		// Encoding, protocol and I/O failures are swallowed, so doReport never throws to its
		// caller. The request blocks the calling thread until execute returns.
		try {
			post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			httpClient.execute(post);
		} catch (UnsupportedEncodingException e) {
		} catch (ClientProtocolException e) {
		} catch (IOException e) {
		}
	}
	
	public static void reportError(String tag, Throwable e){
		// Each report runs on a new thread, so the caller does not block.
		new Thread(new ReportTask(e, tag)).start();
	}
	
	private static CrashHandler s_ReportExceptionHandler;
	/**
	 * The method is synchronized and checks for null, so concurrent or repeated calls, such as one
	 * from every RTMPPlayer constructor, install only one handler. Any exception while installing
	 * it is ignored.
	 */
	public synchronized static void init(){
		try
		{
			if(s_ReportExceptionHandler == null)
			{
				s_ReportExceptionHandler = new CrashHandler();
				Thread.setDefaultUncaughtExceptionHandler(s_ReportExceptionHandler);
			
			}
		}catch(Exception e){
			
		}
	}
	
	public static void handleException(String tag, Exception e){
		e(tag, e.getMessage());
		e.printStackTrace();
		if(REPORT_ERROR)
			reportError(tag, e);
		
	}

}
