package com.norvania.tools.threadpool;

/**
 * Told when the thread pool starts a task that had waited for a free thread.
 */
public interface IWaitingTaskListener {
	/**
	 * Called with the task's thread just before the pool starts it.
	 */
	public void onWaitingTaskStartedByThreadPool(TaskThread thread);
}
