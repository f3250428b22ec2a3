package com.obmelor.swing;

/**
 * Runs construct() on a thread of its own.
 */
public abstract class SwingWorker {

	/**
	 * The work to do on the worker thread.
	 * @return the result of the work
	 */
	public abstract Object construct();

	/**
	 * Starts the worker thread.
	 */
	public void start() {
		new Thread( new Runnable() {
			public void run() {
				construct();
			}
		}, "SwingWorker" ).start();
	}
}
