/*
 * Runs subclass work from doInBackground on threads obtained from the ThreadPoolManager singleton,
 * keyed by string task ids, and reports progress and results back through a Handler. executeById
 * is the one entry point that builds an AsyncRunnable. It publishes the runnable while the count
 * of tracked TaskThreads is below mLimit, and otherwise parks it in mWaitedTasks. When a run
 * finishes, onComplete untracks its thread, posts the result message and starts the oldest parked
 * task. Delayed and repeated work goes through DelayRunnable, which the Handler fires into
 * executeById and which reschedules itself only after the previous result has been delivered.
 * Pause, continue and cancel calls reach both the running threads and the posted runnables.
 */
package com.norvania.tools.async;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.norvania.tools.log.Log;
import com.norvania.tools.threadpool.ATaskRunnable;
import com.norvania.tools.threadpool.ITaskRunnable;
import com.norvania.tools.threadpool.IWaitingTaskListener;
import com.norvania.tools.threadpool.TaskThread;
import com.norvania.tools.threadpool.ThreadPoolManager;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.ConcurrentLinkedQueue;

public abstract class PlusAsyncTask implements IWaitingTaskListener
{
    
    /**
     * 更新进度
     */
    private final int MSG_ON_PROGRESS_UPDATE = 1;
    
    /**
     * 完成时更新UI
     */
    private final int MSG_ON_POST_EXECUTE = 2;
    
    /**
     * When false, executeById drops over-limit tasks instead of queueing them, though
     * onTaskWaiting still fires, and checkWaitingTask calls onHasFreeThread instead of starting a
     * queued task.
     */
    private boolean mIsAutoStartWaitingTask;
    
    /**
     * Number of tracked TaskThreads at which executeById stops publishing; the no-argument
     * constructor sets Integer.MAX_VALUE, which in practice never queues.
     */
    private int mLimit;
    
    /**
     * The no-argument Handler constructor binds to the Looper of the constructing thread, so this
     * object must be built on a thread with a Looper, and onProgressUpdate and onPostExecute run
     * there.
     */
    private Handler mHandler;
    
    /**
     * Threads published by this instance or reported started by the pool; executeById names each
     * thread it publishes after its task id, and getTaskThreadById looks threads up by that name.
     */
    private ConcurrentLinkedQueue<TaskThread> mTaskThreads;
    
    /**
     * FIFO of tasks refused because of mLimit; a LinkedList is not thread-safe, so every access
     * holds LOCK_WAITING.
     */
    private LinkedList<AsyncRunnable> mWaitedTasks;
    
    /**
     * DelayRunnables posted to mHandler or waiting to repeat; entries leave through cancel,
     * removeTaskThead, or after the final repeat.
     */
    private ConcurrentLinkedQueue<DelayRunnable> mPostedTasks;
    
    /**
     * The constructor replaces these lock strings with values built from hashCode at run time,
     * which are new, non-interned objects, so each instance locks on its own monitors.
     */
    private String LOCK_WAITING = "";
    
    private String LOCK_POST = "";
    
    private String LOCK_RUNNING = "";
    
    /**
     * Unlike setLimit, a zero or negative limit is accepted here. That makes every executeById
     * call take the waiting path, because size 0 < 0 is false.
     */
    public PlusAsyncTask(int limit)
    {
        mIsAutoStartWaitingTask = true;
        
        mLimit = limit;
        
        LOCK_WAITING = hashCode() + "WAITING";
        
        LOCK_POST = hashCode() + "_POST";
        
        LOCK_RUNNING = hashCode() + "_RUNNING";
        
        mHandler = new InnerHandler();
        
        mTaskThreads = new ConcurrentLinkedQueue<TaskThread>();
        
        mWaitedTasks = new LinkedList<AsyncRunnable>();
        
        mPostedTasks = new ConcurrentLinkedQueue<PlusAsyncTask.DelayRunnable>();
    }
    
    public PlusAsyncTask()
    {
        this(Integer.MAX_VALUE);
    }
    
    /**
     * 设置线程池执行任务的限制
     * 
     * @param limit
     */
    public synchronized void setLimit(int limit)
    {
        // Values of zero or below are ignored and the previous limit stays. A new limit affects
        // only later executeById calls and does not stop threads already running.
        if (limit > 0)
        {
            mLimit = limit;
        }
    }
    
    /**
     * 设置是否自动运行等待线程
     * 当该方法设置为false时，在延迟执行{@link executeById(String taskid, boolean isRepeatable,
     * DelayRunnable delayRunnable, Object...params)}
     * 的时候，超过线程池任务执行限制之后
     * 不会把当前任务加入到等待中
     * 
     * @param isAutoStartWaitingTask
     */
    public void setAutoStartWaitingTask(boolean isAutoStartWaitingTask)
    {
        mIsAutoStartWaitingTask = isAutoStartWaitingTask;
    }
    
    /**
     * 判断有没有任务
     * 
     * @param taskid
     * @return
     */
    public synchronized boolean hasTask(String taskid)
    {
        // True if the id is found in any of four places: a tracked thread, the pool's own waiting
        // queue, a posted DelayRunnable, or mWaitedTasks.
        return getTaskThreadById(taskid) != null || ThreadPoolManager.getInstance().getWaitingTask(taskid) != null
                || getPostedTask(taskid) != null || hasWaitingTask(taskid);
    }
    
    /**
     * 中断当前任务，并立即移除。
     * 
     * @param taskid
     * @return
     */
    public synchronized boolean removeTaskImmediately(String taskid)
    {
        boolean result = false;
        // Null or empty ids return false without touching anything.
        if (!TextUtils.isEmpty(taskid))
        {
            result = removeTaskThead(taskid);
        }
        return result;
    }
    
    public synchronized boolean setTag(String taskid, Object tag)
    {
        boolean result = false;
        TaskThread taskThread = getTaskThreadById(taskid);
        if (taskThread != null)
        {
            taskThread.setTag(tag);
            result = true;
        }
        return result;
    }
    
    public synchronized Object getTag(String taskid)
    {
        Object result = null;
        TaskThread taskThread = getTaskThreadById(taskid);
        if (taskThread != null)
        {
            result = taskThread.getTag();
        }
        return result;
    }
    
    /**
     * 移除指定ID的任务实例。
     * 
     * @param taskid
     * @return
     */
    private boolean removeTaskThead(String taskid)
    {
        // Cancels at most one posted runnable and stops at most one tracked thread with this id,
        // and either match makes the result true. Unlike cancelTask, the stopped thread is also
        // removed from mTaskThreads here.
        boolean result = false;
        synchronized (mPostedTasks)
        {
            DelayRunnable runnable;
            for (Iterator<DelayRunnable> iterator = mPostedTasks.iterator(); iterator.hasNext();)
            {
                runnable = iterator.next();
                if (runnable.mTaskId != null && runnable.mTaskId.equals(taskid))
                {
                    runnable.cancel();
                    mPostedTasks.remove(runnable);
                    result = true;
                    break;
                }
            }
        }
        synchronized (mTaskThreads)
        {
            TaskThread taskThread;
            for (Iterator<TaskThread> iterator = mTaskThreads.iterator(); iterator.hasNext();)
            {
                taskThread = iterator.next();
                if (taskThread.getName().equals(taskid))
                {
                    taskThread.stopTask();
                    mTaskThreads.remove(taskThread);
                    result = true;
                    break;
                }
            }
        }
        return result;
    }
    
    /**
     * 判断当前任务是否在等待队列中
     * 
     * @param taskId
     * @return
     */
    public boolean hasWaitingTask(String taskId)
    {
        
        boolean result = false;
        
        // A null id returns false. Only mWaitedTasks is searched, not the pool's own queue.
        synchronized (LOCK_WAITING)
        {
            if (null != taskId)
            {
                for (AsyncRunnable runn : mWaitedTasks)
                {
                    if (runn.getTaskId() != null && runn.getTaskId().equals(taskId))
                    {
                        result = true;
                        break;
                    }
                }
            }
        }
        return result;
    }
    
    /**
     * 在线程池中执行当前的任务
     * 
     * @param taskid
     * @param isRepeatable 是否可以重复执行
     * @param params
     * @return
     */
    public String executeById(String taskid, boolean isRepeatable, Object... params)
    {
        // A null DelayRunnable makes this a one-shot run with no rescheduling.
        return executeById(taskid, isRepeatable, null, params);
    }
    
    public String execute(String taskId, Object... params)
    {
        // Always repeatable, so a new run is published even if a thread with this id is already
        // tracked.
        return executeById(taskId, true, params);
    }
    
    /**
     * 在线程池中执行当前的任务
     * 
     * @return
     */
    public String execute()
    {
        // executeById replaces the null id with the new AsyncRunnable's hashCode in decimal and
        // returns it.
        return executeById(null, true);
    }
    
    /**
     * 根据当前任务ID获取等待任务
     * 
     * @param taskid
     * @return
     */
    private AsyncRunnable getWaitingTask(String taskid)
    {
        AsyncRunnable result = null;
        synchronized (LOCK_WAITING)
        {
            AsyncRunnable runn;
            for (Iterator<AsyncRunnable> iteratot = mWaitedTasks.iterator(); iteratot.hasNext();)
            {
                runn = iteratot.next();
                // mTaskId is never null here because executeById replaces a null id before
                // queueing, so a null taskid simply matches nothing.
                if (runn.mTaskId.equals(taskid))
                {
                    result = runn;
                    break;
                }
            }
        }
        return result;
    }
    
    /**
     * 手动启动等待任务
     * 
     * @param taskid
     * @return
     */
    public synchronized boolean startWaitingTask(String taskid)
    {
        boolean result = false;
        synchronized (LOCK_WAITING)
        {
            AsyncRunnable runn = getWaitingTask(taskid);
            if (runn != null)
            {
                mWaitedTasks.remove(runn);
                result = true;
                // The task goes back through executeById, so the limit is checked again, and a
                // still-full pool queues it afresh. Tasks that came from a DelayRunnable are
                // reposted instead and start after that runnable's delay. Re-entering LOCK_WAITING
                // inside executeById is allowed because Java monitors are reentrant.
                if (runn.mDelayRunnable == null)
                {
                    executeById(runn.mTaskId, runn.mIsRepeatTaskAllowed, runn.mDelayRunnable, runn.mParams);
                }
                else
                {
                    postExecute(runn.mDelayRunnable);
                }
            }
        }
        return result;
    }
    
    private void addPostedTask(DelayRunnable run)
    {
        synchronized (LOCK_POST)
        {
            mPostedTasks.add(run);
        }
    }
    
    private void removePostedTask(DelayRunnable run)
    {
        synchronized (LOCK_POST)
        {
            // Removing the pending callback as well keeps an already posted run from firing after
            // the runnable leaves the queue.
            mHandler.removeCallbacks(run);
            mPostedTasks.remove(run);
        }
    }
    
    /**
     * 停止当前的全部任务
     */
    private void stopAllPostedTasks()
    {
        synchronized (LOCK_POST)
        {
            // cancel() removes each entry from mPostedTasks during this loop. The queue's weakly
            // consistent iterator tolerates that, and removePostedTask re-enters LOCK_POST.
            for (DelayRunnable run : mPostedTasks)
            {
                run.cancel();
            }
        }
    }
    
    private DelayRunnable getPostedTask(String taskid)
    {
        synchronized (LOCK_POST)
        {
            for (Iterator<DelayRunnable> iterator = mPostedTasks.iterator(); iterator.hasNext();)
            {
                DelayRunnable run = iterator.next();
                if (run.mTaskId != null && run.mTaskId.equals(taskid))
                {
                    return run;
                }
            }
        }
        return null;
    }
    
    private void pauseAllPostedTask()
    {
        synchronized (LOCK_POST)
        {
            // pause only sets a flag: a run already posted still fires, but no further repeat is
            // scheduled until doContinue.
            for (DelayRunnable run : mPostedTasks)
            {
                run.pause();
            }
        }
    }
    
    private void continueAllPostedTask()
    {
        synchronized (LOCK_POST)
        {
            // doContinue acts only on paused runnables, then counts a completion and schedules the
            // next repeat if one remains.
            for (DelayRunnable run : mPostedTasks)
            {
                run.doContinue();
            }
        }
    }
    
    /**
     * 延迟执行当前的任务
     * 
     * @param delayTime 延迟执行的时间
     * @param taskid
     * @param params
     */
    public void postDelayExecute(int delayTime, String taskid, Object... params)
    {
        // mRepeatTimes stays 0, so this runs once: after completion mRepeatCount becomes 1, 1 < 0
        // is false, and the entry is removed. A null taskid stays null on the runnable, so each
        // run gets a fresh hashCode id and getPostedTask cannot find it by id.
        DelayRunnable runnable = new DelayRunnable(taskid, params);
        runnable.setDelay(delayTime);
        mHandler.postDelayed(runnable, delayTime);
        addPostedTask(runnable);
    }
    
    /**
     * 延迟执行当前的任务
     * 
     * @param delayTime 延迟执行的时间
     * @param params
     */
    public void postDelayExecute(int delayTime, Object... params)
    {
        postDelayExecute(delayTime, null, params);
    }
    
    /**
     * 延迟执行当前的任务
     * 
     * @param delayTime 延迟执行的时间
     */
    public void postDelayExecute(int delayTime)
    {
        postDelayExecute(delayTime, null, new Object[0]);
    }
    
    /**
     * 重复执行当前的任务
     * 
     * @param repeatTimes 重复执行次数
     * @param taskid
     * @param params
     * @return
     */
    public String postRepeatExecute(int repeatTimes, String taskid, Object... params)
    {
        DelayRunnable runnable = new DelayRunnable(params);
        // Null or empty ids become this runnable's hashCode in decimal, which is returned for
        // later cancel, pause or continue calls.
        if (TextUtils.isEmpty(taskid))
        {
            taskid = String.valueOf(runnable.hashCode());
        }
        runnable.setTaskId(taskid);
        runnable.setRepeatTimes(repeatTimes);
        // Starts with delay 0, and since mDelay stays 0, each repeat is posted right after the
        // previous result is delivered. With repeatTimes 3, counts 1 and 2 repost and count 3 ends
        // it, giving three runs; 0 or 1 gives a single run.
        mHandler.postDelayed(runnable, 0);
        addPostedTask(runnable);
        return taskid;
    }
    
    /**
     * 重复执行当前的任务
     * 
     * @param repeatTimes 重复执行次数
     * @param params
     * @return
     */
    public String postRepeatExecute(int repeatTimes, Object... params)
    {
        return postRepeatExecute(repeatTimes, null, params);
    }
    
    /**
     * 重复执行当前的任务
     * 
     * @param repeatTimes 重复执行次数
     * @return
     */
    public String postRepeatExecute(int repeatTimes)
    {
        return postRepeatExecute(repeatTimes, null, new Object[0]);
    }
    
    /**
     * 延迟执行当前的任务
     * 
     * @param delayTime 延迟执行的时间
     * @param repeatCount 重复执行次数
     * @param taskid
     * @param params
     * @return 当前任务的ID
     */
    public String postExecute(int delayTime, int repeatCount, String taskid, Object... params)
    {
        DelayRunnable runnable = new DelayRunnable(params);
        runnable.setTaskId(TextUtils.isEmpty(taskid) ? String.valueOf(runnable.hashCode()) : taskid);
        // The delay applies before the first run and between repeats, each gap counted from the
        // delivery of the previous result. For example, postExecute(1000, 2) runs after 1000 ms,
        // then again 1000 ms after the first result.
        runnable.setDelay(delayTime);
        runnable.setRepeatTimes(repeatCount);
        addPostedTask(runnable);
        return postExecute(runnable);
    }
    
    /**
     * 延迟执行当前的任务
     * 
     * @param delayTime 延迟执行的时间
     * @param repeatCount 重复执行次数
     * @param params
     * @return 当前任务的ID
     */
    public String postExecute(int delayTime, int repeatCount, Object... params)
    {
        return postExecute(delayTime, repeatCount, null, params);
    }
    
    /**
     * 延迟执行当前的任务
     * 
     * @param delayTime 延迟执行的时间
     * @param repeatCount 重复执行次数
     * @return 当前任务的ID
     */
    public String postExecute(int delayTime, int repeatCount)
    {
        return postExecute(delayTime, repeatCount, null, new Object[0]);
    }
    
    /**
     * 延迟执行当前的任务
     * 
     * @param taskid
     * @param params
     * @return 当前任务的ID
     */
    public String postExecute(String taskid, Object... params)
    {
        // Zero delay and zero repeats give one run, queued on the handler rather than executed in
        // place.
        return postExecute(0, 0, taskid, params);
    }
    
    /**
     * 延迟执行当前的任务
     * 
     * @return 当前任务的ID
     */
    public String postExecute()
    {
        return postExecute(0, 0, null, new Object[0]);
    }
    
    /**
     * 从工作线程内调用该方法来更新任务进度
     * 
     * @param params 想要返回给主线程的参数
     */
    public final void publishProgress(Object... params)
    {
        Message message = mHandler.obtainMessage();
        message.what = MSG_ON_PROGRESS_UPDATE;
        // The params array itself travels as message.obj and InnerHandler casts it back, so
        // onProgressUpdate runs on the handler's Looper thread, not the caller's.
        message.obj = params;
        message.sendToTarget();
    }
    
    /**
     * 取消指定的任务。
     * 会立即停止任务的执行，而不是在当前方法结束时
     * 
     * @param taskIDs
     */
    public void cancelTask(String... taskIDs)
    {
        // 立即取消指定的任务实例
        synchronized (LOCK_RUNNING)
        {
            // Stopped threads are left in mTaskThreads by this method. Ids held only in
            // mWaitedTasks are untouched; cancelWaitingTask handles those.
            for (String taskid : taskIDs)
            {
                TaskThread taskThread = getTaskThreadById(taskid);
                if (taskThread != null)
                {
                    taskThread.stopTask();
                }
                DelayRunnable run = getPostedTask(taskid);
                if (run != null)
                {
                    run.cancel();
                }
            }
        }
    }
    
    /**
     * 取消全部任务，并且延迟执行的队列也会清空。
     */
    public void cancelAllTasks()
    {
        synchronized (LOCK_RUNNING)
        {
            // mWaitedTasks is not cleared here; cancelAllWaitingTask does that.
            for (TaskThread thread : mTaskThreads)
            {
                thread.stopTask();
            }
        }
        stopAllPostedTasks();
    }
    
    /**
     * 取消全部任务，并设定是否需要运行OnPostExecute方法
     * 
     * @param isCallOnPostExecute
     */
    public void cancelAllTask(boolean isCallOnPostExecute)
    {
        synchronized (LOCK_RUNNING)
        {
            for (TaskThread thread : mTaskThreads)
            {
                thread.stopTask();
                ITaskRunnable runnable = thread.getTaskRunnable();
                if (runnable instanceof AsyncRunnable)
                {
                    AsyncRunnable runn = (AsyncRunnable)runnable;
                    // InnerHandler reads the flag later, when the completion message arrives;
                    // false suppresses onPostExecute for that run.
                    runn.setCallOnPostExecute(isCallOnPostExecute);
                }
            }
        }
        stopAllPostedTasks();
    }
    
    /**
     * 取消指定的任务。
     * 会立即停止任务的执行，需要在doInBackGround的每一次循环中加入判断方法
     * 是否需要执行{@link onPostExecute(Object result, String taskid)}回调
     * 
     * @param isCallOnPostExecute
     * @param taskID
     */
    public void cancelTask(boolean isCallOnPostExecute, String taskID)
    {
        synchronized (LOCK_RUNNING)
        {
            TaskThread taskThread = getTaskThreadById(taskID);
            if (taskThread != null)
            {
                taskThread.stopTask();
                ITaskRunnable runnable = taskThread.getTaskRunnable();
                if (runnable instanceof AsyncRunnable)
                {
                    AsyncRunnable runn = (AsyncRunnable)runnable;
                    runn.setCallOnPostExecute(isCallOnPostExecute);
                }
            }
        }
        DelayRunnable run = getPostedTask(taskID);
        if (run != null)
        {
            run.cancel();
        }
    }
    
    /**
     * 取消在工作在等待队列中延迟执行当前的任务
     * 
     * @param taskID
     */
    public void cancelWaitingTask(String taskID)
    {
        synchronized (LOCK_WAITING)
        {
            AsyncRunnable runn;
            // Breaking right after removing through the list, not the iterator, keeps the
            // LinkedList iterator from throwing ConcurrentModificationException. The pool is also
            // told to drop its own waiting entry for the id.
            for (Iterator<AsyncRunnable> iterator = mWaitedTasks.iterator(); iterator.hasNext();)
            {
                runn = iterator.next();
                if (runn.mTaskId.equals(taskID))
                {
                    ThreadPoolManager.getInstance().cancelWaitingTask(runn.getTaskId());
                    mWaitedTasks.remove(runn);
                    break;
                }
            }
        }
    }
    
    /**
     * 取消全部在等待队列中延迟执行的任务
     */
    public void cancelAllWaitingTask()
    {
        synchronized (LOCK_WAITING)
        {
            AsyncRunnable runn;
            for (Iterator<AsyncRunnable> iterator = mWaitedTasks.iterator(); iterator.hasNext();)
            {
                runn = iterator.next();
                // Each id is cancelled in the pool first, then the list is emptied in one step.
                ThreadPoolManager.getInstance().cancelWaitingTask(runn.getTaskId());
            }
            mWaitedTasks.clear();
        }
    }
    
    /**
     * 暂停任务
     * 
     * @param taskIDs
     */
    public void pauseTask(String... taskIDs)
    {
        // Each id pauses its tracked thread and its posted runnable, whichever exist; unknown ids
        // are skipped.
        for (String taskid : taskIDs)
        {
            TaskThread taskThread = getTaskThreadById(taskid);
            if (taskThread != null)
            {
                taskThread.pauseTask();
            }
            DelayRunnable run = getPostedTask(taskid);
            if (run != null)
            {
                run.pause();
            }
        }
    }
    
    /**
     * 暂停全部任务
     */
    public void pauseAllTasks()
    {
        synchronized (LOCK_RUNNING)
        {
            for (TaskThread thread : mTaskThreads)
            {
                thread.pauseTask();
            }
        }
        pauseAllPostedTask();
    }
    
    /**
     * 继续任务
     * 
     * @param taskIDs
     */
    public void continueTask(String... taskIDs)
    {
        for (String taskid : taskIDs)
        {
            TaskThread taskThread = getTaskThreadById(taskid);
            if (taskThread != null)
            {
                taskThread.continueTask();
            }
            DelayRunnable run = getPostedTask(taskid);
            if (run != null)
            {
                // doContinue calls onTaskCompleted, which counts one completion and posts the next
                // repeat if one remains.
                if (run.mIsPause)
                {
                    run.doContinue();
                }
            }
        }
    }
    
    /**
     * 继续全部任务
     */
    public void continueAllTasks()
    {
        synchronized (LOCK_RUNNING)
        {
            for (TaskThread thread : mTaskThreads)
            {
                thread.continueTask();
            }
        }
        continueAllPostedTask();
    }
    
    /**
     * Called at the start of every executeById call on the calling thread, before the limit check.
     * It therefore also fires for tasks that end up waiting, and for non-repeatable tasks that are
     * skipped.
     */
    public void onPreExecute()
    {
        
    }
    
    /**
     * 暂停回调
     * 
     * @param taskId
     */
    public void onAsyncTaskPause(String taskId)
    {
    }
    
    /**
     * 继续执行回调
     * 
     * @param taskId
     */
    public void onAsyncTaskContinue(String taskId)
    {
    }
    
    /**
     * 取消任务回调
     * 
     * @param taskId
     */
    public void onAsyncTaskInterrupt(String taskId)
    {
    }
    
    /**
     * 任务运行回调
     * 
     * @param params
     */
    public abstract Object doInBackground(Object... params);
    
    /**
     * 由于超过线程运行上线，当前任务点进入等待队列的回调
     * 
     * @param taskId
     * @param params
     */
    public void onTaskWaiting(String taskId, Object... params)
    {
    }
    
    /**
     * 当某一个任务离开队列，并自动开始执行时的回调
     * 
     * @param taskId
     * @param params
     */
    public void onWaitingTaskAutoStart(String taskId, Object... params)
    {
    }
    
    /**
     * 由于用户设置不是自动启动排队任务，当线程池中有空余线程的时候进行回调
     */
    public synchronized void onHasFreeThread(Object... params)
    {
    }
    
    /**
     * 任务进度更新回调，在主线程中运行
     * 
     * 
     * @param values {@link publishProgress(Object...)}这个方法里传过来的参数
     */
    public void onProgressUpdate(Object... values)
    {
    }
    
    /**
     * 任务执行结束，UI更新回调
     * 
     * @param result {@link doInBackground(Object...)}这个方法的返回值
     * @param taskid 这一个任务ID
     */
    public void onPostExecute(Object result, String taskid)
    {
    }
    
    /**
     * 检查该任务是否在正在队列中
     * 
     * @return
     */
    public boolean isTaskWaiting(String taskId)
    {
        return hasWaitingTask(taskId);
    }
    
    @Override
    public synchronized void onWaitingTaskStartedByThreadPool(TaskThread thread)
    {
        // Reached through IWaitingTaskListener, the role this object takes in every publishTask
        // call. The thread is added without renaming and counts toward mLimit from then on.
        mTaskThreads.add(thread);
    }
    
    public String getTaskId()
    {
        // executeById names each published TaskThread after its task id, so when that thread is
        // the caller this yields the id.
        return Thread.currentThread().getName();
    }
    
    private String execute(String taskId, DelayRunnable delayRunnable, Object... params)
    {
        // Used by DelayRunnable.run. It is always repeatable, so a repeat starts even while an
        // earlier run with the same id is still tracked.
        return executeById(taskId, true, delayRunnable, params);
    }
    
    /**
     * 在线程池中执行当前的任务
     * 
     * @param taskid
     * @param isRepeatable
     * @param delayRunnable
     * @param params
     */
    private synchronized String executeById(String taskid, boolean isRepeatable, DelayRunnable delayRunnable,
            Object... params)
    {
        onPreExecute();
        AsyncRunnable asyncRun = new AsyncRunnable();
        // Only null is replaced, with the AsyncRunnable's hashCode in decimal, so every
        // AsyncRunnable carries a non-null mTaskId.
        if (taskid == null)
        {
            taskid = String.valueOf(asyncRun.hashCode());
        }
        asyncRun.mDelayRunnable = delayRunnable;
        asyncRun.mIsRepeatTaskAllowed = isRepeatable;
        asyncRun.mTaskId = taskid;
        asyncRun.mParams = params;
        try
        {
            
            // Only tracked threads are counted, not tasks held in the pool's queue. For example,
            // with limit 2 and two tracked threads, a third call goes to the else branch.
            if (mTaskThreads.size() < mLimit)
            {
                if (!isRepeatable)
                {
                    // A non-repeatable id already tracked or waiting in the pool is skipped
                    // silently, with no thread and no callback, yet the id is still returned. Ids
                    // held only in mWaitedTasks are not checked.
                    if (getTaskThreadById(taskid) == null
                            && ThreadPoolManager.getInstance().getWaitingTask(taskid) == null)
                    {
                        TaskThread taskThread = ThreadPoolManager.getInstance().publishTask(taskid, asyncRun, this,
                                params);
                        // A null thread means the pool queued the task itself; naming the thread
                        // after the id is what getTaskThreadById relies on.
                        if (taskThread != null)
                        {
                            taskThread.setName(taskid);
                            mTaskThreads.add(taskThread);
                        }
                        else
                        {
                            onTaskWaiting(taskid, params);
                        }
                    }
                }
                else
                {
                    TaskThread taskThread = ThreadPoolManager.getInstance().publishTask(taskid, asyncRun, this, params);
                    if (taskThread != null)
                    {
                        taskThread.setName(taskid);
                        mTaskThreads.add(taskThread);
                    }
                    else
                    {
                        onTaskWaiting(taskid, params);
                    }
                }
            }
            else
            {
                // With auto-start off, the task is stored nowhere but onTaskWaiting is still
                // called, so startWaitingTask cannot find it later.
                if (mIsAutoStartWaitingTask)
                {
                    synchronized (LOCK_WAITING)
                    {
                        mWaitedTasks.add(asyncRun);
                    }
                }
                onTaskWaiting(taskid, params);
            }
        }
        catch (Exception e)
        {
            // Any exception is logged and swallowed, and the id is still returned.
            Log.LOG_E(PlusAsyncTask.this, e);
        }
        return taskid;
    }
    
    private TaskThread getTaskThreadById(String taskid)
    {
        TaskThread result = null;
        // Locks mTaskThreads itself and returns the first thread whose name equals the id; unnamed
        // threads never match.
        synchronized (mTaskThreads)
        {
            for (Iterator<TaskThread> iterator = mTaskThreads.iterator(); iterator.hasNext();)
            {
                TaskThread thread = iterator.next();
                if (thread.getName() != null && thread.getName().equals(taskid))
                {
                    result = thread;
                    break;
                }
            }
        }
        return result;
    }
    
    private String postExecute(DelayRunnable runnable)
    {
        // mDelay is 0 unless set, so this queues the runnable on the handler without waiting.
        mHandler.postDelayed(runnable, runnable.mDelay);
        return runnable.mTaskId;
    }
    
    private synchronized void checkWaitingTask(AsyncRunnable asyncRunnable)
    {
        synchronized (LOCK_WAITING)
        {
            // Takes the oldest waiting task at index 0. Its executeById call sees the freed slot
            // because onComplete untracked the finished thread first. onWaitingTaskAutoStart fires
            // right after, even if executeById had to queue the task again.
            if (mWaitedTasks.size() > 0 && mIsAutoStartWaitingTask)
            {
                AsyncRunnable runn = mWaitedTasks.remove(0);
                if (runn.mDelayRunnable == null)
                {
                    executeById(runn.mTaskId, runn.mIsRepeatTaskAllowed, runn.mDelayRunnable, runn.mParams);
                }
                else
                {
                    postExecute(runn.mDelayRunnable);
                }
                onWaitingTaskAutoStart(runn.mTaskId, runn.mParams);
            }
            // With auto-start off, every completion reports the finished task's params to
            // onHasFreeThread instead.
            if (!mIsAutoStartWaitingTask)
            {
                onHasFreeThread(asyncRunnable.getParams());
            }
        }
    }
    
    /**
     * Per-call carrier between executeById and the pool. It holds the id, params, repeat flag and
     * any originating DelayRunnable, forwards lifecycle hooks to the outer callbacks, and is
     * itself the payload of the completion message.
     */
    private class AsyncRunnable extends ATaskRunnable
    {
        
        private DelayRunnable mDelayRunnable;
        
        private boolean mIsRepeatTaskAllowed;
        
        private String mTaskId;
        
        private Object[] mParams;
        
        private Object mResult;
        
        /**
         * Defaults to true. The cancel overloads that take a boolean set it, and InnerHandler
         * reads it.
         */
        private boolean mIsCallOnPostExecute;
        
        public AsyncRunnable()
        {
            mIsCallOnPostExecute = true;
        }
        
        public boolean isCallOnPostExecute()
        {
            return mIsCallOnPostExecute;
        }
        
        public void setCallOnPostExecute(boolean isCallOnPostExecute)
        {
            mIsCallOnPostExecute = isCallOnPostExecute;
        }
        
        public Object getResult()
        {
            return mResult;
        }
        
        public String getTaskId()
        {
            return mTaskId;
        }
        
        public Object[] getParams()
        {
            return mParams;
        }
        
        @Override
        public Object onStart(Object... params)
        {
            return doInBackground(params);
        }
        
        /**
         * Each lifecycle hook runs the base behaviour first, then the matching outer callback with
         * the task id.
         */
        @Override
        public void onPause(String taskid)
        {
            super.onPause(taskid);
            onAsyncTaskPause(taskid);
        }
        
        @Override
        public void onContinue(String taskid)
        {
            super.onContinue(taskid);
            onAsyncTaskContinue(taskid);
        }
        
        @Override
        public void onStop(String taskid)
        {
            super.onStop(taskid);
            onAsyncTaskInterrupt(taskid);
        }
        
        @Override
        public void onComplete(Object result, TaskThread taskThread)
        {
            // Order matters here. The thread is untracked before checkWaitingTask, so the next
            // queued task sees a free slot instead of being queued again. The result is stored
            // before the message goes out, so InnerHandler can read it from this object.
            mResult = result;
            synchronized (LOCK_RUNNING)
            {
                mTaskThreads.remove(taskThread);
            }
            Message message = mHandler.obtainMessage();
            message.what = MSG_ON_POST_EXECUTE;
            message.obj = this;
            message.sendToTarget();
            checkWaitingTask(this);
        }
        
    }
    
    /**
     * Handler-posted wrapper that feeds a stored id and params into executeById each time it
     * fires. InnerHandler drives repetition through onTaskCompleted, so the next run is posted
     * only after the previous result was delivered.
     */
    private class DelayRunnable implements Runnable
    {
        /**
         * 延迟执行的时间
         */
        private int mDelay;
        
        /**
         * 是否暂停
         */
        private boolean mIsPause;
        
        /**
         * 任务ID
         */
        private String mTaskId;
        
        /**
         * 是否已取消任务
         */
        private boolean mIsCancel;
        
        /**
         * 任务的参数
         */
        private Object[] mParams;
        
        /**
         * 重复执行的次数
         */
        private int mRepeatTimes;
        
        /**
         * 当前任务重复次数
         */
        private int mRepeatCount;
        
        public DelayRunnable(Object... params)
        {
            this.mParams = params;
        }
        
        public DelayRunnable(String taskId, Object... params)
        {
            mTaskId = taskId;
            mParams = params;
        }
        
        public void setTaskId(String taskId)
        {
            this.mTaskId = taskId;
        }
        
        public void setDelay(int delayTime)
        {
            this.mDelay = delayTime;
        }
        
        public void setRepeatTimes(int repeatTimes)
        {
            mRepeatTimes = repeatTimes;
        }
        
        public void cancel()
        {
            mIsCancel = true;
            removePostedTask(this);
        }
        
        @Override
        public void run()
        {
            // Each firing creates a fresh AsyncRunnable linked back to this runnable.
            execute(mTaskId, this, mParams);
        }
        
        public void onTaskCompleted()
        {
            // Paused or cancelled runnables skip counting and rescheduling. With mRepeatTimes 2,
            // the first completion makes the count 1 and 1 < 2 reposts after mDelay; the second
            // makes it 2, which ends it and drops the entry.
            if (!mIsPause && !mIsCancel)
            {
                mRepeatCount++;
                if (mRepeatCount < mRepeatTimes)
                {
                    mHandler.postDelayed(this, mDelay);
                }
                else
                {
                    removePostedTask(this);
                }
            }
        }
        
        public void pause()
        {
            // Only sets the flag; a firing already posted is not removed from the handler.
            if (!mIsPause)
            {
                mIsPause = true;
            }
        }
        
        public void doContinue()
        {
            if (mIsPause)
            {
                // Resuming counts one completion at once and, if a repeat remains, posts it after
                // mDelay.
                mIsPause = false;
                onTaskCompleted();
            }
        }
    }
    
    /**
     * Handles messages on the Looper of the thread that built the outer object. Progress messages
     * become onProgressUpdate, and completion messages become onPostExecute plus the repeat step.
     */
    private class InnerHandler extends Handler
    {
        
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            if (msg.what == MSG_ON_PROGRESS_UPDATE)
            {
                onProgressUpdate((Object[])msg.obj);
            }
            else if (msg.what == MSG_ON_POST_EXECUTE)
            {
                AsyncRunnable asyncRunnable = (AsyncRunnable)msg.obj;
                if (asyncRunnable.isCallOnPostExecute())
                {
                    onPostExecute(asyncRunnable.getResult(), asyncRunnable.getTaskId());
                }
                // Repeat scheduling happens even when onPostExecute was suppressed.
                if (asyncRunnable.mDelayRunnable != null)
                {
                    asyncRunnable.mDelayRunnable.onTaskCompleted();
                }
            }
        }
    }
    
}
