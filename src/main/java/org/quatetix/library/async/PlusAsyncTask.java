package org.quatetix.library.async;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.ConcurrentLinkedQueue;

import com.norvania.tools.log.Log;
import com.norvania.tools.threadpool.ATaskRunnable;
import com.norvania.tools.threadpool.ITaskRunnable;
import com.norvania.tools.threadpool.IWaitingTaskListener;
import com.norvania.tools.threadpool.TaskThread;
import com.norvania.tools.threadpool.ThreadPoolManager;

public abstract class PlusAsyncTask implements IWaitingTaskListener {

	/**
	 * runnable published to the thread pool, forwards the thread callbacks to
	 * the outer task
	 */
	private class AsyncRunnable extends ATaskRunnable {

		private DelayRunnable mDelayRunnable;

		private boolean mIsRepeatTaskAllowed;

		private Object[] mParams;

		private Object mResult;

		private String mTaskId;
        private boolean mIsCallOnPostExecute = true;

        public boolean isCallOnPostExecute() {
            return mIsCallOnPostExecute;
        }

        public void setCallOnPostExecute(boolean mIsCallOnPostExecute) {
            this.mIsCallOnPostExecute = mIsCallOnPostExecute;
        }

		public Object getResult() {
			return mResult;
		}

		public String getTaskId() {
			return mTaskId;
		}

		public Object[] getParams() {
			return mParams;
		}

		@Override
		public Object onStart(Object... params) {
			return doInBackground(params);
		}

		@Override
		public void onPause(String taskId) {
			super.onPause(taskId);
			onAsyncTaskPause(taskId);
		}

		@Override
		public void onContinue(String taskId) {
			super.onContinue(taskId);
			onAsyncTaskContinue(taskId);
		}

		@Override
		public void onStop(String taskId) {
			super.onStop(taskId);
			onAsyncTaskInterrupt(taskId);
		}

		@Override
		public void onComplete(Object result, TaskThread taskThread) {
			// The result is stored before the message is sent, because handleMessage reads it back
			// on the handler thread through getResult().
			mResult = result;

			// The thread is removed from the running set before the waiting list is checked, so
			// the slot counts as free when checkWaitingTask republishes.
			synchronized (LOCK_RUNNING) {
				mTaskThreads.remove(taskThread);
			}

			final Message msg = mHandler.obtainMessage();
			msg.what = MSG_ON_POST_EXECUTE;
			msg.obj = this;
			msg.sendToTarget();

			// Called on the pool thread, not through the handler, so a waiting task can start
			// before onPostExecute for this task has run.
			checkWaitingTask(this);
		}

	}

	/**
	 * runnable posted to the handler, executes the task after a delay and
	 * repeats it the configured number of times
	 */
	private class DelayRunnable implements Runnable {

		private int mDelay;

		private boolean mIsCancel;

		private boolean mIsPause;

		private Object[] mParams;

		private int mRepeatCount;

		private int mRepeatTimes;

		private String mTaskId;

		/**
		 * Constructs new instance
		 * 
		 * @param params
		 */
		public DelayRunnable(Object... params) {
			mParams = params;
		}

		/**
		 * Constructs new instance
		 * 
		 * @param taskId
		 * @param params
		 */
		public DelayRunnable(String taskId, Object... params) {
			mTaskId = taskId;
			mParams = params;
		}

		/**
		 * Sets the mTaskId
		 * 
		 * @param taskId
		 *            Value to set mTaskId property
		 */
		public void setTaskId(String taskId) {
			mTaskId = taskId;
		}

		/**
		 * Sets the <code>mDelay</code>
		 * 
		 * @param delay
		 *            Value to set mDelay property
		 */
		public void setDelay(int delay) {
			mDelay = delay;
		}

		/**
		 * Sets the <code>mRepeatTimes</code>
		 * 
		 * @param repeatTimes
		 *            Value to set mRepeatTimes property
		 */
		public void setRepeatTimes(int repeatTimes) {
			mRepeatTimes = repeatTimes;
		}

		/**
		 * marks the runnable as cancelled and removes it from the posted-task-list
		 */
		public void cancel() {
			mIsCancel = true;
			removePostedTask(this);
		}

		@Override
		public void run() {
			// Each run publishes a new pool task with this runnable as callback, so completion
			// drives the next repetition.
			execute(mTaskId, this, mParams);
		}

		/**
		 * Called from the handler after onPostExecute. Each completion counts one run; with
		 * repeatTimes 3, runs 1 and 2 post again after mDelay and the third removes the runnable.
		 * With repeatTimes 0 (plain postExecute), the first completion removes it.
		 */
		public void onTaskCompleted() {
			// A paused or cancelled runnable is not rescheduled and stays listed; doContinue picks
			// up the schedule again by counting the pending completion.
			if (!mIsPause && !mIsCancel) {
				mRepeatCount++;
				if (mRepeatCount < mRepeatTimes) {
					mHandler.postDelayed(this, mDelay);
				} else {
					removePostedTask(this);
				}
			}
		}

		public void pause() {
			if (!mIsPause) {
				mIsPause = true;
			}
		}

		/**
		 * Resuming counts as a completion, so the next run is posted mDelay after resuming, even
		 * if the run in progress when the pause came has not finished yet.
		 */
		public void doContinue() {
			if (mIsPause) {
				mIsPause = false;
				onTaskCompleted();
			}
		}
	}

	private class InnerHandler extends Handler {

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.os.Handler#handleMessage(android.os.Message)
		 */
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == MSG_ON_PROGRESS_UPDATE) {
				onProgressUpdate((Object[]) msg.obj);
			} else if (msg.what == MSG_ON_POST_EXECUTE) {
				final AsyncRunnable asyncRunnable = (AsyncRunnable) msg.obj;
                // Cleared by cancelTask/cancelAllTask(boolean) to suppress the result callback;
                // the repeat bookkeeping below runs in either case.
                if(asyncRunnable.isCallOnPostExecute()){
                    onPostExecute(asyncRunnable.getResult(), asyncRunnable.getTaskId());
                }
				// Only tasks started from a DelayRunnable have one; direct execute calls end here.
				if (asyncRunnable.mDelayRunnable != null) {
					asyncRunnable.mDelayRunnable.onTaskCompleted();
				}
			}
		}
	}

	private final int MSG_ON_PROGRESS_UPDATE = 1;

	private final int MSG_ON_POST_EXECUTE = MSG_ON_PROGRESS_UPDATE + 1;

	private int mLimit;

	private Handler mHandler;

	private ConcurrentLinkedQueue<TaskThread> mTaskThreads;

	private LinkedList<AsyncRunnable> mWaitedTasks;

	private ConcurrentLinkedQueue<DelayRunnable> mPostedTasks;

	private String LOCK_WAITING = "", LOCK_POST = "", LOCK_RUNNING = "";

	private boolean mIsAutoStartWaitingTask = true;

	/**
	 * creates the task with a limit of concurrently running threads
	 * 
	 * @param limit
	 */
	public PlusAsyncTask(int limit) {
		super();
		mLimit = limit;

		// Lock names are built from the hash code so each instance gets its own lock string
		// instead of the shared literal ""; the locks guard the waiting, posted and running
		// collections.
		LOCK_WAITING = String.valueOf(hashCode()) + "WAITING";
		LOCK_POST = String.valueOf(hashCode()) + "_POST";
		LOCK_RUNNING = String.valueOf(hashCode()) + "_RUNNING";

		// Created without a Looper argument, so the handler binds to the constructing thread's
		// looper; the task must be constructed on a looper thread, usually the UI thread, for the
		// callbacks to land there.
		mHandler = new InnerHandler();
		mTaskThreads = new ConcurrentLinkedQueue<TaskThread>();
		mWaitedTasks = new LinkedList<AsyncRunnable>();
		mPostedTasks = new ConcurrentLinkedQueue<DelayRunnable>();
	}

	public PlusAsyncTask() {
		// No practical limit; only the shared pool decides whether a task waits.
		this(Integer.MAX_VALUE);
	}

	/**
	 * abstract method
	 * 
	 * @param params
	 * @return
	 */
	public abstract Object doInBackground(Object... params);

	/**
	 * called before a task is published
	 */
	public void onPreExecute() {

	}

	/**
	 * callback when the task is paused
	 * 
	 * @param taskId
	 */
	public void onAsyncTaskPause(String taskId) {

	}

	/**
	 * callback when the task is continued
	 * 
	 * @param taskId
	 */
	public void onAsyncTaskContinue(String taskId) {

	}

	/**
	 * callback when the task is interrupted
	 * 
	 * @param taskId
	 */
	public void onAsyncTaskInterrupt(String taskId) {

	}

	/**
	 * the publish task is switched to waiting queue
	 * 
	 * @param params
	 */
	public void onTaskWaiting(String taskId, Object... params) {

	}

	/**
	 * the waiting task is started
	 * 
	 * @param taskId
	 * @param params
	 */
	public void onWaitingTaskAutoStart(String taskId, Object... params) {

	}

	/**
	 * waiting task is set to not <code>mIsAutoStartWaitingTask</code> and now
	 * it has a free thread in the pool, so you can do something by those
	 * parameters you set to the start waiting task, you can built a node chain
	 * to manage multi-tasks
	 * 
	 * @param params
	 *            the parameter set to the start waiting task when set
	 *            AutoStart to false
	 */
	synchronized public void onHasFreeThread(Object... params) {

	}

	/**
	 * a callback to UI thread
	 * 
	 * @param params
	 */
	public void onProgressUpdate(Object... params) {

	}

	/**
	 * called through the handler when a task is completed
	 * 
	 * @param result
	 * @param taskid
	 */
	public void onPostExecute(Object result, String taskid) {

	}

	/**
	 * @param taskId
	 * @return true if the task is in the waiting queue
	 */
	public boolean isTaskWaiting(String taskId) {
		return hasWaitingTask(taskId);
	}

	@Override
	synchronized public void onWaitingTaskStartedByThreadPool(TaskThread thread) {
		mTaskThreads.add(thread);
	}

	/**
	 * set the limit of thread count in the thread-pool, if limit is lower than
	 * 1, the limit will not effect
	 * 
	 * @param limit
	 */
	synchronized public void setLimit(int limit) {
		// Values of zero or below are ignored and the previous limit stays.
		if (limit > 0) {
			mLimit = limit;
		}
	}

	/**
	 * @param isAutoStartWaitingTask
	 *            whether waiting tasks are started automatically
	 */
	public void setAutoStartWaitingTask(boolean isAutoStartWaitingTask) {
		mIsAutoStartWaitingTask = isAutoStartWaitingTask;
	}

	/**
	 * @param taskId
	 * @return true if the task is running, posted or waiting
	 */
	synchronized public boolean hasTask(String taskId) {
		return getTaskThreadById(taskId) != null
				|| ThreadPoolManager.getInstance().getWaitingTask(taskId) != null
				|| getPostedTask(taskId) != null || hasWaitingTask(taskId);
	}

	/**
	 * remove a task by taskid immediately
	 * 
	 * <pre>
	 * this method will remove the designed runnable from the posted and running queues.
	 * </pre>
	 * 
	 * @param taskId
	 * @return
	 */
	synchronized public boolean removeTaskImmediately(String taskId) {
		// Null or empty ids remove nothing and return false.
		return !TextUtils.isEmpty(taskId) ? removeTaskThead(taskId) : false;
	}

	/**
	 * set the task a tag which could be used to differentiate the task in the
	 * same node-chain
	 * 
	 * @param taskId
	 * @param tag
	 * @return true if task exist, otherwise false
	 */
	synchronized public boolean setTag(String taskId, Object tag) {
		final TaskThread taskThread = getTaskThreadById(taskId);
		if (taskThread != null) {
			taskThread.setTag(tag);
			return true;
		}
		return false;
	}

	/**
	 * get the tag of the task
	 * 
	 * @param taskId
	 * @return
	 */
	synchronized public Object getTag(String taskId) {
		final TaskThread taskThread = getTaskThreadById(taskId);
		return taskThread != null ? taskThread.getTag() : null;
	}

	/**
	 * @param taskId
	 * @return
	 */
	private boolean removeTaskThead(String taskId) {
		boolean isRemoved = false;
		// Only the first posted and the first running entry with a matching id are removed;
		// further duplicates remain.
		synchronized (mPostedTasks) {
			for (DelayRunnable p : mPostedTasks) {
				if (p.mTaskId != null && p.mTaskId.equals(taskId)) {
					// cancel() already drops the runnable from the posted list; removing it again
					// here has no effect.
					p.cancel();
					mPostedTasks.remove(p);
					isRemoved = true;
					break;
				}
			}
		}
		synchronized (mTaskThreads) {
			for (TaskThread t : mTaskThreads) {
				if (t.getTaskId() != null && t.getTaskId().equals(taskId)) {
					t.stopTask();
					mTaskThreads.remove(t);
					isRemoved = true;
					break;
				}
			}
		}
		return isRemoved;
	}

	/**
	 * return if the task exist in the waiting queue
	 * 
	 * @return
	 */
	public boolean hasWaitingTask(String taskId) {
		synchronized (LOCK_WAITING) {
			if (taskId != null) {
				for (AsyncRunnable runn : mWaitedTasks) {
					if (runn.getTaskId() != null
							&& runn.getTaskId().equals(taskId)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * @param taskId
	 * @param isRepeatable
	 * @param params
	 * @return
	 */
	public String executeById(String taskId, boolean isRepeatable,
			Object... params) {
		return executeById(taskId, isRepeatable, null, params);
	}

	/**
	 * execute a task with the given id, repeat task is allowed
	 * 
	 * @param taskId
	 * @param params
	 * @return
	 */
	public String execute(String taskId, Object... params) {
		return executeById(taskId, true, params);
	}

	/**
	 * execute a task without id and parameters
	 * 
	 * @return the generated key to control the designated task
	 */
	public String execute() {
		return executeById(null, true);
	}

	/**
	 * @param taskId
	 * @return
	 */
	private AsyncRunnable getWaitingTask(String taskId) {
		synchronized (LOCK_WAITING) {
			AsyncRunnable result = null;
			for (AsyncRunnable runn : mWaitedTasks) {
				// Entries with null ids would throw here; ids always come from executeById, which
				// fills in null ids, so entries are non-null.
				if (runn.mTaskId.equals(taskId)) {
					result = runn;
					break;
				}
			}
			return result;
		}
	}

	/**
	 * start a task which is in the waiting list, true will be returned, or the
	 * task does not exist in the list, false will be returned
	 * 
	 * @param taskId
	 * @return
	 */
	synchronized public boolean startWaitingTask(String taskId) {
		synchronized (LOCK_WAITING) {
			AsyncRunnable runn = getWaitingTask(taskId);
			if (runn != null) {
				mWaitedTasks.remove(runn);
				// Same restart rule as checkWaitingTask, but triggered by the caller, and it
				// ignores the auto-start flag.
				if (runn.mDelayRunnable == null) {
					executeById(runn.mTaskId, runn.mIsRepeatTaskAllowed,
							runn.mDelayRunnable, runn.mParams);
				} else {
					postExecute(runn.mDelayRunnable);
				}
				return true;
			}
			return false;
		}
	}

	/**
	 * add a delay task to the posted-task-list
	 * 
	 * @param run
	 */
	private void addPostedTask(DelayRunnable run) {
		synchronized (LOCK_POST) {
			mPostedTasks.add(run);
		}
	}

	/**
	 * remove the delay task from the posted-task-list
	 * 
	 * @param run
	 */
	private void removePostedTask(DelayRunnable run) {
		synchronized (LOCK_POST) {
			mHandler.removeCallbacks(run);
			mPostedTasks.remove(run);
		}
	}

	/**
	 * stop all post tasks in the queue
	 */
	private void stopAllPostedTasks() {
		synchronized (LOCK_POST) {
			for (DelayRunnable r : mPostedTasks) {
				r.cancel();
			}
		}
	}

	/**
	 * @param taskId
	 */
	private DelayRunnable getPostedTask(String taskId) {
		synchronized (LOCK_POST) {
			for (DelayRunnable d : mPostedTasks) {
				if (d.mTaskId != null && d.mTaskId.equals(taskId)) {
					return d;
				}
			}
			return null;
		}
	}

	/**
	 * pause all post tasks in the queue
	 */
	private void pauseAllPostedTask() {
		synchronized (LOCK_POST) {
			for (DelayRunnable r : mPostedTasks) {
				r.pause();
			}
		}
	}

	/**
	 * continue all post tasks in the queue
	 */
	private void continueAllPostedTask() {
		synchronized (LOCK_POST) {
			for (DelayRunnable r : mPostedTasks) {
				r.doContinue();
			}
		}
	}

	/**
	 * execute a delay task
	 * 
	 * @param cycle
	 *            the delay time to execute the task
	 */
	public void postDelayExecute(int cycle, String taskId, Object... params) {
		DelayRunnable run = new DelayRunnable(taskId, params);
		run.setDelay(cycle);
		// Runs once after the delay; repeatTimes stays 0, so the first completion removes it from
		// the posted list.
		mHandler.postDelayed(run, cycle);
		addPostedTask(run);
	}

	/**
	 * execute a delay task
	 * 
	 * @param cycle
	 *            the delay time to execute the task
	 */
	public void postDelayExecute(int cycle, Object... params) {
		postDelayExecute(cycle, null, params);
	}

	/**
	 * execute a delay task
	 * 
	 * @param cycle
	 *            the delay time to execute the task
	 */
	public void postDelayExecute(int cycle) {
		postDelayExecute(cycle, null, new Object[0]);
	}

	/**
	 * execute a repeat task
	 * 
	 * @see PlusAsyncTask#postExecute(int, int, Object...)
	 * @param cycle
	 *            the repeat execute times
	 * @param params
	 * @return the key to controll the designated task in the thread-pool
	 */
	public String postRepeatExecute(int cycle, String taskId, Object... params) {
		final DelayRunnable delay = new DelayRunnable(params);
		// Empty or null ids are replaced by the runnable's hash code, so the returned id can be
		// used to cancel or pause.
		taskId = TextUtils.isEmpty(taskId) ? String.valueOf(delay.hashCode())
				: taskId;
		delay.setTaskId(taskId);
		delay.setRepeatTimes(cycle);
		// Posted with no delay and mDelay left at 0, so the repetitions run back to back, each one
		// starting after the previous one completes.
		mHandler.postDelayed(delay, 0);
		addPostedTask(delay);
		return taskId;
	}

	/**
	 * execute a repeat task
	 * 
	 * @see PlusAsyncTask#postExecute(int, int, Object...)
	 * @param cycle
	 *            the repeat execute times
	 * @param params
	 * @return the key to controll the designated task in the thread-pool
	 */
	public String postRepeatExecute(int cycle, Object... params) {
		return postRepeatExecute(cycle, null, params);
	}

	/**
	 * execute a repeat task
	 * 
	 * @see PlusAsyncTask#postExecute(int, int, Object...)
	 * @param cycle
	 *            the repeat execute times
	 * @return the key to controll the designated task in the thread-pool
	 */
	public String postRepeatExecute(int cycle) {
		return postRepeatExecute(cycle, null, new Object[0]);
	}

	/**
	 * <code>postExecute(int delay, int time, Object...)</code> overload method
	 * 
	 * @param interval
	 * @param cycle
	 * @param taskId
	 * @param params
	 * @return
	 */
	public String postExecute(int interval, int cycle, String taskId,
			Object... params) {
		DelayRunnable delay = new DelayRunnable(params);
		taskId = TextUtils.isEmpty(taskId) ? String.valueOf(delay.hashCode())
				: taskId;
		delay.setTaskId(taskId);
		delay.setDelay(interval);
		delay.setRepeatTimes(cycle);
		// Listed before posting so hasTask and cancel can find the runnable as soon as it is
		// scheduled.
		addPostedTask(delay);
		return postExecute(delay);
	}

	/**
	 * @param interval
	 * @param cycle
	 * @param params
	 * @return
	 */
	public String postExecute(int interval, int cycle, Object... params) {
		return postExecute(interval, cycle, null, params);
	}

	/**
	 * execute a repeat task
	 * 
	 * @see PlusAsyncTask#postExecute(int, int, Object...)
	 * @param interval
	 *            the repeat time mills of executing the task
	 * @param cycle
	 *            the repeat times of executing the task
	 */
	public String postExecute(int interval, int cycle) {
		return postExecute(interval, cycle, null, new Object[0]);
	}

	/**
	 * <code>postExecute(String taskId, Object... params)</code> overload method
	 * 
	 * @param taskId
	 * @param params
	 * @return
	 */
	public String postExecute(String taskId, Object... params) {
		// Interval and cycle 0 give one run with no delay.
		return postExecute(0, 0, taskId, params);
	}

	/**
	 * <code>postExecute(String taskId, Object... params)</code> overload method
	 * without id and parameters
	 * 
	 * @return
	 */
	public String postExecute() {
		return postExecute(0, 0, null, new Object[0]);
	}

	/**
	 * a callback for updating UI
	 * 
	 * @param values
	 *            the parameters for updating
	 */
	final public void publishProgress(Object... values) {
		// Can be called from doInBackground on a pool thread; onProgressUpdate always runs on the
		// handler's thread.
		final Message msg = mHandler.obtainMessage();
		msg.what = MSG_ON_PROGRESS_UPDATE;
		msg.obj = values;
		msg.sendToTarget();
	}

	/**
	 * try to stop the tasks
	 * 
	 * @param taskIDs
	 *            a series of taskIds
	 */
	public void cancelTask(String... taskIDs) {
		synchronized (LOCK_RUNNING) {
			// Each id stops its running thread and its posted runnable; an id found in neither is
			// ignored. A waiting-list entry is not affected; cancelWaitingTask handles those.
			for (String taskId : taskIDs) {
				final TaskThread taskThread = getTaskThreadById(taskId);
				if (taskThread != null) {
					taskThread.stopTask();
				}
				final DelayRunnable delayRunnable = getPostedTask(taskId);
				if (delayRunnable != null) {
					delayRunnable.cancel();
				}
			}
		}
	}

	public void cancelAllTasks() {
		synchronized (LOCK_RUNNING) {
			for (TaskThread t : mTaskThreads) {
				t.stopTask();
			}
		}
		stopAllPostedTasks();
	}

    public void cancelAllTask(boolean isCallOnPostExecute) {
        synchronized (LOCK_RUNNING) {
            for (TaskThread t : mTaskThreads) {
                t.stopTask();
                final ITaskRunnable runn = t.getTaskRunnable();
                // The flag is set after stopTask, so a completion racing the stop may still
                // deliver onPostExecute.
                if(runn instanceof AsyncRunnable){
                    ((AsyncRunnable)runn).setCallOnPostExecute(isCallOnPostExecute);
                }
            }
        }
        stopAllPostedTasks();
    }

    /**
     * @param isCallOnPostExecute
     * @param taskid
     */
    public void cancelTask(boolean isCallOnPostExecute, String taskid) {
        synchronized (LOCK_RUNNING) {
            final TaskThread taskThread = getTaskThreadById(taskid);
            if (taskThread != null) {
                taskThread.stopTask();
                final ITaskRunnable runn = taskThread.getTaskRunnable();
                if(runn instanceof AsyncRunnable){
                    ((AsyncRunnable)runn).setCallOnPostExecute(isCallOnPostExecute);
                }
            }
        }
        final DelayRunnable delayRunnable = getPostedTask(taskid);
        if (delayRunnable != null) {
            delayRunnable.cancel();
        }
    }

	/**
	 * @param taskId
	 */
	public void cancelWaitingTask(String taskId) {
		synchronized (LOCK_WAITING) {
			// Breaking right after the remove avoids a ConcurrentModificationException from the
			// LinkedList iterator.
			for (AsyncRunnable runn : mWaitedTasks) {
				if (runn.mTaskId.equals(taskId)) {
					ThreadPoolManager.getInstance().cancelWaitingTask(
							runn.getTaskId());
					mWaitedTasks.remove(runn);
					break;
				}
			}
		}
	}

	/**
	 * cancel all tasks which are waiting
	 */
	public void cancelAllWaitingTask() {
		synchronized (LOCK_WAITING) {
			// The pool's waiting entry is cancelled for each id too, so none of them starts later.
			for (AsyncRunnable runn : mWaitedTasks) {
				ThreadPoolManager.getInstance().cancelWaitingTask(
						runn.getTaskId());
			}
			mWaitedTasks.clear();
		}
	}

	/**
	 * send pause signal to the designed threads and posted tasks
	 * 
	 * @param taskIDs
	 */
	public void pauseTask(String... taskIDs) {
		for (String taskId : taskIDs) {
			final TaskThread taskThread = getTaskThreadById(taskId);
			if (taskThread != null) {
				taskThread.pauseTask();
			}
			final DelayRunnable delayRunnable = getPostedTask(taskId);
			if (delayRunnable != null) {
				delayRunnable.pause();
			}
		}
	}

	/**
	 * @see PlusAsyncTask#pauseTask(String...)
	 */
	public void pauseAllTasks() {
		synchronized (LOCK_RUNNING) {
			for (TaskThread t : mTaskThreads) {
				t.pauseTask();
			}
		}
		pauseAllPostedTask();
	}

	/**
	 * continue the thread
	 * 
	 * @param taskIDs
	 */
	public void continueTask(String... taskIDs) {
		for (String taskId : taskIDs) {
			final TaskThread taskThread = getTaskThreadById(taskId);
			if (taskThread != null) {
				taskThread.continueTask();
			}
			final DelayRunnable delayRunnable = getPostedTask(taskId);
			// Only paused runnables resume, so a running schedule is not counted twice.
			if (delayRunnable != null && delayRunnable.mIsPause) {
				delayRunnable.doContinue();
			}
		}
	}

	/**
	 * @see PlusAsyncTask#continueTask(String...)
	 */
	public void continueAllTasks() {
		synchronized (LOCK_RUNNING) {
			for (TaskThread t : mTaskThreads) {
				t.continueTask();
			}
		}
		continueAllPostedTask();
	}

	/**
	 * @param callback
	 */
	private String execute(String taskId, DelayRunnable callback,
			Object... params) {
		return executeById(taskId, true, callback, params);
	}

	/**
	 * 
	 * @param delayRunnable
	 */
	synchronized private String executeById(String taskId,
			boolean isRepeatable, DelayRunnable delayRunnable, Object... params) {
		onPreExecute();
		final AsyncRunnable asyncRun = new AsyncRunnable();
		// Only null gets a generated id here; an empty string is used as given, unlike the post*
		// methods, which also replace empty ids.
		taskId = taskId == null ? String.valueOf(asyncRun.hashCode()) : taskId;
		asyncRun.mDelayRunnable = delayRunnable;
		asyncRun.mIsRepeatTaskAllowed = isRepeatable;
		asyncRun.mTaskId = taskId;
		asyncRun.mParams = params;
		try {
			// The limit counts only threads this instance tracks, not the pool as a whole, so
			// publishTask can still return null when the shared pool is full; that case is also
			// reported as waiting.
			if (mTaskThreads.size() < mLimit) {
				// A non-repeatable id is skipped silently if a thread or pool-waiting entry
				// already holds it; the id is still returned to the caller.
				if (!isRepeatable) {
					if (getTaskThreadById(taskId) == null
							&& ThreadPoolManager.getInstance().getWaitingTask(
									taskId) == null) {
						final TaskThread taskThread = ThreadPoolManager
								.getInstance().publishTask(taskId, asyncRun,
										this, params);
						if (taskThread != null) {
							taskThread.setTaskId(taskId);
							mTaskThreads.add(taskThread);
						} else {
							onTaskWaiting(taskId, params);
						}
					}
				} else {
					final TaskThread taskThread = ThreadPoolManager
							.getInstance().publishTask(taskId, asyncRun, this,
									params);
					if (taskThread != null) {
						taskThread.setTaskId(taskId);
						mTaskThreads.add(taskThread);
					} else {
						onTaskWaiting(taskId, params);
					}
				}
			} else {
				// Only queued for a later automatic start when auto-start is on; otherwise the
				// task is dropped here and the subclass learns of it only through onTaskWaiting.
				if (mIsAutoStartWaitingTask) {
					synchronized (LOCK_WAITING) {
						mWaitedTasks.add(asyncRun);
					}
				}
				onTaskWaiting(taskId, params);
			}
		} catch (Exception e) {
			Log.LOG_E(this, e);
		}
		return taskId;
	}

	/**
	 * @param taskid
	 * @return TaskThread
	 */
	private TaskThread getTaskThreadById(String taskid) {
		synchronized (mTaskThreads) {
			for (TaskThread t : mTaskThreads) {
				if (t.getTaskId() != null && t.getTaskId().equals(taskid)) {
					return t;
				}
			}
			return null;
		}
	}

	/**
	 * post the delay task to the handler with its delay
	 * 
	 * @see Handler#postDelayed(Runnable, long)
	 * @param delay
	 *            the delay task to post
	 * @return the id of the posted task
	 */
	private String postExecute(DelayRunnable delay) {
		mHandler.postDelayed(delay, delay.mDelay);
		return delay.mTaskId;
	}

	/**
	 * @param asyncRunnable
	 */
	synchronized private void checkWaitingTask(AsyncRunnable asyncRunnable) {
		// check the waiting task, every finished job will call this method,
		// check the waiting task is auto start or not
		synchronized (LOCK_WAITING) {
			// Runs on the pool thread that just finished, so the freed slot goes to the oldest
			// waiting task first (FIFO, remove(0)); with auto-start off nothing is taken from the
			// list.
			if (mWaitedTasks.size() > 0 && mIsAutoStartWaitingTask) {
				final AsyncRunnable runn = mWaitedTasks.remove(0);
				// A waiting task with no DelayRunnable is republished directly; one that belongs
				// to a delayed or repeating schedule is posted back to the handler with its own
				// delay, so its repeat count carries on.
				if (runn.mDelayRunnable == null) {
					executeById(runn.mTaskId, runn.mIsRepeatTaskAllowed,
							runn.mDelayRunnable, runn.mParams);
				} else {
					postExecute(runn.mDelayRunnable);
				}
				onWaitingTaskAutoStart(runn.mTaskId, runn.mParams);
			}
			// With auto-start off the subclass decides what to run next; it gets the params of the
			// task that just completed.
			if (!mIsAutoStartWaitingTask) {
				onHasFreeThread(asyncRunnable.getParams());
			}
		}
	}
}
