/*
 * Base for background loops: subclasses override doWork and can poll isRunning, while stop clears
 * the flag and then waits for the thread to end.
 */
package com.braravel.comm;

/**
 * Runs doWork() on a new thread per start(). A stopped worker can start again.
 */
public class WorkerThread {

	private volatile boolean running = false;
	private Thread thread;

	public void start() {
		// Set before the thread starts so doWork sees true from its first check.
		running = true;
		thread = new Thread(new Runnable() {
			@Override
			public void run() {
				doWork();
			}
		});
		thread.start();
	}

	/**
	 * Waits up to 2 s for the thread to end, unless called from that thread.
	 */
	public void stop() {
		running = false;
		Thread t = thread;
		// Joining its own thread would never return, so stop called from inside doWork only clears
		// the flag.
		if (t != null && t != Thread.currentThread()) {
			try {
				t.join(2000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	public boolean isRunning() {
		return running;
	}

	protected void doWork() {
	}

	protected void onError(Exception e) {
		Tracert.e(getClass().getSimpleName(), e.toString());
		e.printStackTrace();
	}

}
