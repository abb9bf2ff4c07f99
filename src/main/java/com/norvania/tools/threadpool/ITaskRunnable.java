package com.norvania.tools.threadpool;

/**
 * The interfaced listener used to notify the operator while the task which delivered to thread pool had finished.
 */
public interface ITaskRunnable { 
	public Object onStart(Object... datas);
	/**
	 * Receives the value returned by onStart together with the thread that ran it.
	 */
	public void onComplete(Object data, TaskThread taskThread); 
	public void onPause(final String message);
	public void onStop(final String message);
	public void onContinue(final String message);
}
