/*
 * Uncaught-exception handler that sends a crash report through ReportTask and then defers to the
 * handler that was the default when it was constructed.
 */
package com.braravel.comm;

/**
 * Reports an uncaught exception, then hands it on to the default handler it replaced. The report is
 * sent on the crashing thread, before handing on, since the process may die afterwards.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
	
	private final Thread.UncaughtExceptionHandler mDefaultHandler;
	
	public CrashHandler(){
		mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
	}
	
	@Override
	public void uncaughtException(Thread thread, Throwable e){
		try {
			new ReportTask(e, "crash").run();
		} catch (Throwable t) {
			// a failed report must never hide the crash
		}
		// Without a previous default handler, the trace still reaches standard error.
		if(mDefaultHandler != null)
			mDefaultHandler.uncaughtException(thread, e);
		else
			e.printStackTrace();
	}

}
