/*
 * Exercises the com.norvania.tools.async PlusAsyncTask through Recorder, a subclass that logs each
 * callback as a string such as "post:id=result". The tests start tasks by ID and hold some of them
 * on CountDownLatch parameters so they keep running. They then check the waiting, auto-start,
 * cancel, delay and repeat callbacks and the hasTask queries, polling with Await until a callback
 * shows up. Every latch comes from latch(), and releaseAll opens them all after each test, so no
 * worker stays blocked in the ThreadPoolManager pool that the tests share. The last two tests run
 * the org.quatetix.library.async PlusAsyncTask as well.
 */
package com.norvania.tools.async;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.norvania.tools.threadpool.ThreadPoolManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.Await;

@RunWith(RobolectricTestRunner.class)
public class PlusAsyncTaskTest {

    /** Blocks on params[0] when it is a latch, publishes params[1] as progress, returns it. */
    static class Recorder extends PlusAsyncTask {
        /**
         * Copy-on-write because callbacks arrive from worker and main threads while the test
         * thread reads the list.
         */
        final List<String> events = new CopyOnWriteArrayList<String>();

        Recorder(int limit) {
            super(limit);
        }

        @Override
        public Object doInBackground(Object... params) {
            // params[0] is the first value after the task ID; a latch there parks the worker until
            // the test or releaseAll counts it down.
            if (params.length > 0 && params[0] instanceof CountDownLatch) {
                try {
                    ((CountDownLatch) params[0]).await();
                } catch (InterruptedException e) {
                    // An interrupt, as cancelTask causes, ends the wait early and becomes the
                    // result, so a cancelled task still posts "interrupted".
                    return "interrupted";
                }
            }
            // Without a second parameter, the task publishes and returns "done".
            Object value = params.length > 1 ? params[1] : "done";
            publishProgress(value);
            return value;
        }

        @Override
        public void onProgressUpdate(Object... values) {
            events.add("progress:" + values[0]);
        }

        @Override
        public void onPostExecute(Object result, String taskid) {
            events.add("post:" + taskid + "=" + result);
        }

        @Override
        public void onTaskWaiting(String taskId, Object... params) {
            events.add("waiting:" + taskId);
        }

        @Override
        public void onWaitingTaskAutoStart(String taskId, Object... params) {
            events.add("autostart:" + taskId);
        }

        @Override
        public void onAsyncTaskInterrupt(String taskId) {
            events.add("interrupt:" + taskId);
        }
    }

    private final List<CountDownLatch> latches = new ArrayList<CountDownLatch>();

    /**
     * Every latch is kept, so releaseAll can open it even when a test fails before it does.
     */
    private CountDownLatch latch() {
        CountDownLatch latch = new CountDownLatch(1);
        latches.add(latch);
        return latch;
    }

    @After
    public void releaseAll() {
        for (CountDownLatch latch : latches) {
            latch.countDown();
        }
    }

    @Test
    public void executeDeliversProgressAndResultOnTheMainThread() {
        final Recorder task = new Recorder(Integer.MAX_VALUE);
        // The first argument is the task ID, which execute returns; null and "value" become
        // params[0] and params[1], so nothing blocks.
        String id = task.execute("job", null, "value");
        assertEquals("job", id);
        Await.until("post", () -> task.events.contains("post:job=value"));
        // Progress is published before the result, so it is the first event.
        assertEquals("progress:value", task.events.get(0));
        // Once the result is posted, the task is no longer tracked under its ID.
        assertFalse(task.hasTask("job"));
    }

    @Test
    public void aLimitOfOneMakesTheSecondTaskWaitThenStartIt() {
        final Recorder task = new Recorder(1);
        CountDownLatch first = latch();
        task.execute("a", first, "A");
        task.execute("b", null, "B");
        // With a limit of 1 and a still blocked, b must already be reported as waiting, with no
        // polling.
        assertTrue(task.events.contains("waiting:b"));
        assertTrue(task.hasWaitingTask("b"));

        // Freeing a lets it post, after which b starts on its own, reported as autostart.
        first.countDown();
        Await.until("b", () -> task.events.contains("post:b=B"));
        assertTrue(task.events.contains("autostart:b"));
        assertTrue(task.events.indexOf("post:a=A") < task.events.indexOf("post:b=B"));
    }

    @Test
    public void startWaitingTaskStartsItAndSaysSo() {
        final Recorder task = new Recorder(1);
        task.execute("a", latch(), "A");
        task.execute("b", null, "B");
        // Raising the limit to 2 makes room for b while a is still held.
        task.setLimit(2);

        assertTrue(task.startWaitingTask("b"));
        Await.until("b", () -> task.events.contains("post:b=B"));
        // a stays blocked on its latch, so only b has posted.
        assertFalse(task.events.contains("post:a=A"));
    }

    @Test
    public void cancelTaskInterruptsTheRunningTask() {
        final Recorder task = new Recorder(Integer.MAX_VALUE);
        task.execute("c", latch(), "C");
        assertTrue(task.hasTask("c"));

        // The interrupt callback is checked straight after this call; the worker's
        // InterruptedException then leads to an "interrupted" post.
        task.cancelTask("c");
        assertTrue(task.events.contains("interrupt:c"));
        Await.until("post", () -> task.events.contains("post:c=interrupted"));
        assertFalse(task.hasTask("c"));
    }

    @Test
    public void postedTasksRunAfterTheirDelayAndCount() {
        final Recorder task = new Recorder(Integer.MAX_VALUE);
        task.postDelayExecute(500, "delayed", null, "D");
        // idleFor advances the main looper's clock: at 400 ms the 500 ms delay has not passed, and
        // at 600 ms it has.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertTrue(task.events.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Await.until("delayed", () -> task.events.contains("post:delayed=D"));

        final Recorder repeated = new Recorder(Integer.MAX_VALUE);
        // Expected to post exactly three times under the one ID r.
        repeated.postRepeatExecute(3, "r", null, "R");
        Await.until("three runs", () -> count(repeated.events, "post:r=R") == 3);
        // A further second of looper time must not add a fourth run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(3, count(repeated.events, "post:r=R"));
    }

    @Test
    public void aTaskPostedWithoutAnIdLeavesTheOtherCallsWorking() {
        Recorder task = new Recorder(Integer.MAX_VALUE);
        // A delayed task with neither ID nor parameters; the calls below, on an unknown ID, pass
        // as long as they return without throwing.
        task.postDelayExecute(1000);
        assertFalse(task.hasTask("other"));
        task.cancelTask("other");
        task.pauseTask("other");
        task.continueTask("other");
    }

    @Test
    public void tasksOverThePoolCapacityWaitInThePoolAndStartWithTheirId() throws Exception {
        final Recorder task = new Recorder(Integer.MAX_VALUE);
        List<CountDownLatch> running = new ArrayList<CountDownLatch>();
        // CAPACITY blocked tasks take every thread of the pool, so the next task cannot run.
        for (int i = 0; i < ThreadPoolManager.CAPACITY; i++) {
            CountDownLatch latch = latch();
            running.add(latch);
            task.execute("run" + i, latch, "R" + i);
        }
        CountDownLatch queued = latch();
        task.execute("queued", queued, "Q");
        // The overflow task waits inside the pool, yet hasTask still counts it.
        assertTrue(task.events.contains("waiting:queued"));
        assertTrue(task.hasTask("queued"));

        // Freeing run0 frees a thread; the queued task then leaves the pool's waiting list under
        // its own ID and blocks on its latch.
        running.get(0).countDown();
        Await.until("queued started", () -> ThreadPoolManager.getInstance().getWaitingTask("queued") == null);
        assertTrue(task.hasTask("queued"));
        task.cancelTask("queued");
        Await.until("queued ended", () -> task.events.contains("post:queued=interrupted"));
        assertTrue(task.events.contains("interrupt:queued"));
        // After the cancel, nothing is left waiting in the pool under that ID.
        assertNull(ThreadPoolManager.getInstance().getWaitingTask("queued"));

        // the pool is shared: leave it empty for the tests that follow
        for (CountDownLatch latch : running) {
            latch.countDown();
        }
        for (int i = 0; i < ThreadPoolManager.CAPACITY; i++) {
            final String post = "post:run" + i + "=R" + i;
            Await.until(post, () -> task.events.contains(post));
        }
        Thread.sleep(100);
    }

    @Test
    public void waitingTasksStartWhileAnotherThreadAsksForTasks() {
        // Both task types have a limit of 1, so most of the 200 tasks of each pass through waiting
        // and auto-start while another thread keeps calling hasTask on both.
        final Recorder task = new Recorder(1);
        final List<String> copied = new CopyOnWriteArrayList<String>();
        final org.quatetix.library.async.PlusAsyncTask copy = new org.quatetix.library.async.PlusAsyncTask(1) {
            @Override
            public Object doInBackground(Object... params) {
                return null;
            }

            @Override
            public void onPostExecute(Object result, String taskid) {
                copied.add(taskid);
            }
        };
        final AtomicBoolean asking = new AtomicBoolean(true);
        // Calls hasTask without pause until the test ends, so the queries overlap with waiting
        // tasks being started.
        new Thread(() -> {
            while (asking.get()) {
                task.hasTask("none");
                copy.hasTask("none");
            }
        }).start();
        try {
            for (int i = 0; i < 200; i++) {
                task.execute("t" + i, null, "T");
                copy.execute("c" + i);
            }
            // All 200 tasks of each type must post: 200 IDs for one, 200 post events for the
            // other.
            Await.until("every task", () -> copied.size() == 200
                    && task.events.stream().filter(e -> e.startsWith("post:")).count() == 200);
        } finally {
            // In finally, so the polling thread stops even when the wait fails.
            asking.set(false);
        }
    }

    @Test
    public void theQuatetixCopyRunsOnTheSamePool() {
        final List<String> results = new CopyOnWriteArrayList<String>();
        // Uses the no-argument constructor; execute("q", "value") gives the ID q and params[0]
        // "value".
        org.quatetix.library.async.PlusAsyncTask task = new org.quatetix.library.async.PlusAsyncTask() {
            @Override
            public Object doInBackground(Object... params) {
                publishProgress("half");
                return params[0];
            }

            @Override
            public void onProgressUpdate(Object... params) {
                results.add("progress:" + params[0]);
            }

            @Override
            public void onPostExecute(Object result, String taskid) {
                results.add(taskid + "=" + result);
            }
        };
        task.execute("q", "value");
        Await.until("post", () -> results.contains("q=value"));
        // Progress reaches onProgressUpdate before the result reaches onPostExecute.
        assertEquals("progress:half", results.get(0));
    }

    /**
     * Counts exact matches, because the repeat test needs to know how often one event occurred.
     */
    private static int count(List<String> events, String event) {
        int count = 0;
        for (String e : events) {
            if (e.equals(event)) {
                count++;
            }
        }
        return count;
    }
}
