/*
 * Formats a throwable's stack trace and passes it, with a tag, to Tracert.doReport.
 */
package com.braravel.comm;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Sends one report of a throwable, with its full stack trace, on whatever thread runs it.
 */
public class ReportTask implements Runnable {
	
	private final Throwable mError;
	private final String mTag;
	
	public ReportTask(Throwable e, String tag){
		mError = e;
		mTag = tag;
	}
	
	@Override
	public void run(){
		StringWriter writer = new StringWriter();
		// A null throwable still sends a report, with empty text.
		if(mError != null)
			mError.printStackTrace(new PrintWriter(writer, true));
		Tracert.doReport(mTag, writer.toString());
	}

}
