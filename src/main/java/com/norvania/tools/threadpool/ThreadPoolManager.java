package com.norvania.tools.threadpool;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;

/**
 * The one thread pool that every PlusAsyncTask shares. It runs at most {@link #CAPACITY} tasks
 * at once; the others wait, first in first out, and start as running tasks end.
 */
public class ThreadPoolManager {

	public static final int CAPACITY = 16;

	private static ThreadPoolManager sInstance;

	/**
	 * Both collections are guarded by this.
	 */
	private final Set<TaskThread> mRunning = new HashSet<TaskThread>();

	private final LinkedList<TaskThread> mWaiting = new LinkedList<TaskThread>();

	private ThreadPoolManager() {
	}

	public static synchronized ThreadPoolManager getInstance() {
		if (sInstance == null) {
			sInstance = new ThreadPoolManager();
		}
		return sInstance;
	}

	/**
	 * Starts the task on a thread of its own, or queues it when the pool is full.
	 * 
	 * @return the started thread, or null when the task waits
	 */
	public TaskThread publishTask(String id, ITaskRunnable runnable, IWaitingTaskListener listener,
			Object... params) {
		TaskThread thread = new TaskThread(this, id, runnable, listener, params);
		synchronized (this) {
			// Example: with 16 running, the 17th is queued and null is returned.
			if (mRunning.size() >= CAPACITY) {
				mWaiting.add(thread);
				return null;
			}
			mRunning.add(thread);
		}
		// Started outside the lock, because a short task's onTaskThreadEnd needs the same lock.
		thread.start();
		return thread;
	}

	public synchronized TaskThread getWaitingTask(String id) {
		for (TaskThread thread : mWaiting) {
			// With duplicate ids, the earliest waiting task matches.
			if (thread.getName().equals(id)) {
				return thread;
			}
		}
		return null;
	}

	public synchronized void cancelWaitingTask(String id) {
		for (Iterator<TaskThread> iterator = mWaiting.iterator(); iterator.hasNext();) {
			if (iterator.next().getName().equals(id)) {
				// Removes only the first match; running threads are not touched.
				iterator.remove();
				return;
			}
		}
	}

	/**
	 * Called on the ending thread itself, from TaskThread.run.
	 */
	void onTaskThreadEnd(TaskThread thread) {
		TaskThread next;
		synchronized (this) {
			mRunning.remove(thread);
			next = mWaiting.poll();
			if (next == null) {
				return;
			}
			// The freed slot passes straight to the next task, so the running count never exceeds
			// CAPACITY.
			mRunning.add(next);
		}
		IWaitingTaskListener listener = next.getWaitingTaskListener();
		if (listener != null) {
			// Called outside the pool lock and before start; TaskThread.run waits on this
			// listener's lock, so the listener can record the thread before it runs.
			listener.onWaitingTaskStartedByThreadPool(next);
		}
		next.start();
	}
}
