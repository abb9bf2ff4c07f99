package com.norvania.tools.threadpool;

import com.norvania.tools.log.Log;

/**
 * The thread that runs one task of the {@link ThreadPoolManager}. Its name is the task id.
 */
public class TaskThread extends Thread {

	private final ThreadPoolManager mPool;

	private final ITaskRunnable mTaskRunnable;

	private final IWaitingTaskListener mListener;

	private final Object[] mParams;

	private Object mTag;

	TaskThread(ThreadPoolManager pool, String taskId, ITaskRunnable runnable, IWaitingTaskListener listener,
			Object[] params) {
		// The name is the task id; String.valueOf turns a null id into "null".
		super(String.valueOf(taskId));
		mPool = pool;
		mTaskRunnable = runnable;
		mListener = listener;
		mParams = params;
	}

	@Override
	public void run() {
		if (mListener != null) {
			// The publisher adds this thread to its own running set while it holds its lock:
			// wait for that, so the thread is not completed before it is known.
			synchronized (mListener) {
			}
		}
		Object result = null;
		try {
			// Any Throwable is only logged, so onComplete and the pool still run.
			result = mTaskRunnable.onStart(mParams);
		} catch (Throwable e) {
			Log.LOG_E(this, e);
		} finally {
			try {
				// result is null when onStart threw.
				mTaskRunnable.onComplete(result, this);
			} finally {
				// The inner finally frees the pool slot even if onComplete throws; otherwise no
				// waiting task would ever start.
				mPool.onTaskThreadEnd(this);
			}
		}
	}

	public String getTaskId() {
		// setTaskId changes the name that getWaitingTask and cancelWaitingTask match.
		return getName();
	}

	public void setTaskId(String taskId) {
		setName(taskId);
	}

	IWaitingTaskListener getWaitingTaskListener() {
		return mListener;
	}

	public Object getTag() {
		return mTag;
	}

	public void setTag(Object tag) {
		mTag = tag;
	}

	public ITaskRunnable getTaskRunnable() {
		return mTaskRunnable;
	}

	public void stopTask() {
		// Interruption is only a signal; onStart must check it to stop.
		interrupt();
		mTaskRunnable.onStop(getName());
	}

	public void pauseTask() {
		mTaskRunnable.onPause(getName());
	}

	public void continueTask() {
		mTaskRunnable.onContinue(getName());
	}
}
