package com.norvania.tools.threadpool;

/**
 * Base of the runnables that are published to the {@link ThreadPoolManager}: pausing, stopping
 * and continuing need no work of their own, so subclasses only override what they use.
 */
public abstract class ATaskRunnable implements ITaskRunnable {

	@Override
	public void onPause(String message) {
	}

	/**
	 * stopTask interrupts the thread before this runs; override it to stop work that does not
	 * check for interruption.
	 */
	@Override
	public void onStop(String message) {
	}

	@Override
	public void onContinue(String message) {
	}
}
