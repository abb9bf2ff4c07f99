/*
 * Runs Downloader against a LoopbackServer that serves one 64 KiB body at /a.bin and /b.bin,
 * saving into a downloads folder under the app's files directory. Recorder turns each listener
 * callback into a "name:url" string. Tests either block on addTaskSync and check its
 * DownloadResults, or call addTask and poll the events with Await. Chunk delays on the server keep
 * a transfer running long enough to cancel it, delete it or queue behind it, while Robolectric
 * shadows set free storage and switch the WiFi and mobile networks. After each test, both URLs are
 * cancelled and the server is stopped.
 */
package com.norvania.tools.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import testsupport.Await;
import testsupport.LoopbackServer;
import testsupport.Networks;

@RunWith(RobolectricTestRunner.class)
public class DownloaderTest {

    /** Records each callback as "name:url". */
    static class Recorder implements IDownloadListener {
        /**
         * Copy-on-write because callbacks come from download threads while the test thread polls.
         */
        final List<String> events = new CopyOnWriteArrayList<String>();

        boolean has(String event) {
            return events.contains(event);
        }

        public void onTaskStart(Context context, String url, String realUrl) { events.add("start:" + url); }
        public void onTaskAdded(Context context, String url, String attachedPath) { events.add("added:" + url); }
        public void onCompleted(Context context, String url, String alias, String path) { events.add("completed:" + url); }
        public void onTaskWaiting(String url, boolean addToHeader) { events.add("waiting:" + url); }
        public void onTaskExist(Context context, String url) { events.add("exist:" + url); }
        public void onWaitingTaskAutoStarted(String url) { events.add("autostarted:" + url); }
        public void onTaskRetry(Context context, String url, int errorTimes) { events.add("retry:" + url); }
        public void onTaskCancel(Context context, String url, long id, String path) { events.add("cancel:" + url); }
        /**
         * The state code sits between "error" and the colon, as in "error" +
         * Downloader.ERROR_NOT_WIFI + ":" + url.
         */
        public void onError(Context context, String url, int state, String errMsg) { events.add("error" + state + ":" + url); }
        public void onHasFreeThread() { }
        public void onUpdateProgress(Context context, String url, String alias, float progress, long a, long b,
                float speed, long c) { events.add("progress:" + url); }
        public void onRestoreData(Context context, String url, int completeSize) { }
        public void onFileExist(Context context, String url, String path) { events.add("fileexist:" + url); }
        public void onPrepareTaskUpdatedNotification(Context context, String url, Notification notice) { }
        public void onPrepareTaskCompletedNotification(Context context, String url, String path, Notification n) { }
        public void onTaskDelete(Context context, String url, String alias) { events.add("delete:" + url); }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The 65,536 bytes both paths serve, used to check saved files byte for byte.
     */
    private final byte[] body = LoopbackServer.sample(64 * 1024);
    private LoopbackServer server;
    private Downloader downloader;
    private Recorder listener;
    private File dir;

    @Before
    public void setUp() throws Exception {
        // Reports 1 << 20 (1,048,576) total, free and available blocks for the data and external
        // storage roots.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1 << 20, 1 << 20, 1 << 20);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 20, 1 << 20);
        server = new LoopbackServer();
        server.serve("/a.bin", body);
        server.serve("/b.bin", body);
        dir = new File(app.getFilesDir(), "downloads");
        dir.mkdirs();
        downloader = new Downloader();
        // Files are expected directly in dir, where read() looks them up.
        downloader.setAbsluteDownloadPath(dir.getPath() + "/");
        listener = new Recorder();
        downloader.registerListener(listener);
    }

    @After
    public void tearDown() {
        // Resets the chunk delay, then cancels both URLs so that no download outlives the test.
        server.setChunkDelay(0);
        downloader.cancelTask(app, server.url("/a.bin"), server.url("/b.bin"));
        server.stop();
    }

    private byte[] read(String name) throws Exception {
        return Files.readAllBytes(new File(dir, name).toPath());
    }

    @Test
    public void addTaskDownloadsTheFile() throws Exception {
        final String url = server.url("/a.bin");
        downloader.addTask(app, url, "a.bin", false);
        Await.until("completed", () -> listener.has("completed:" + url));

        assertTrue(listener.has("start:" + url));
        assertTrue(listener.has("progress:" + url));
        assertArrayEquals(body, read("a.bin"));
        // The part lives in a.bin.temp while downloading and must be gone once the file is
        // complete.
        assertFalse(new File(dir, "a.bin.temp").exists());
    }

    @Test
    public void addTaskSyncCompletesThenFindsTheFile() throws Exception {
        String url = server.url("/a.bin");
        assertEquals(DownloadResults.Complete, downloader.addTaskSync(app, url, "a.bin", false, false, false, 0));
        assertArrayEquals(body, read("a.bin"));
        // A second sync call for a name already on disk reports FileExist instead of downloading
        // again.
        assertEquals(DownloadResults.FileExist, downloader.addTaskSync(app, url, "a.bin", false, false, false, 0));
    }

    @Test
    public void aCancelledTaskKeepsItsPartAndResumesFromIt() throws Exception {
        final String url = server.url("/a.bin");
        // 20 ms between chunks keeps the transfer slow enough for the cancel to land mid-file.
        server.setChunkDelay(20);
        downloader.addTask(app, url, "a.bin", false);
        Await.until("progress", () -> new File(dir, "a.bin.temp").length() > 4096);
        downloader.cancelTask(app, url);
        Await.until("cancel", () -> listener.has("cancel:" + url));
        long part = new File(dir, "a.bin.temp").length();
        assertTrue(part > 0 && part < body.length);

        server.setChunkDelay(0);
        listener.events.clear();
        downloader.addTask(app, url, "a.bin", false);
        Await.until("completed", () -> listener.has("completed:" + url));
        String range = server.requests.get(server.requests.size() - 1).header("Range");
        // The resumed request asks only for the rest: a part of 8192 bytes gives "bytes=8192-".
        assertEquals("bytes=" + part + "-", range);
        assertArrayEquals(body, read("a.bin"));
    }

    @Test
    public void aServerThatIgnoresTheRangeReplacesThePart() throws Exception {
        // A 100-byte part of zeros, as if an earlier run had stopped there.
        Files.write(new File(dir, "a.bin.temp").toPath(), new byte[100]);
        server.setRangeIgnored(true);
        String url = server.url("/a.bin");
        assertEquals(DownloadResults.Complete, downloader.addTaskSync(app, url, "a.bin", false, false, false, 0));
        // The request still asks from byte 100, yet with the range ignored the file equals the
        // full body, so the part was overwritten, not appended to.
        assertEquals("bytes=100-", server.requests.get(0).header("Range"));
        assertArrayEquals(body, read("a.bin"));
    }

    @Test
    public void aSyncDownloadThatLosesWifiBeforeItsRetryLeavesNoTask() throws Exception {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo mobile = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        // Starts on WiFi alone: mobile down and WiFi up, so the wifi-only check passes at first.
        shadowOf(mobile).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
        shadowOf(manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI)).setConnectionStatus(NetworkInfo.State.CONNECTED);
        final LoopbackServer dropping = new LoopbackServer();
        dropping.serve("/a.bin", body);
        // Waiting 500 ms before answering gives the thread below time to drop the network while
        // the request is pending.
        dropping.setResponseDelay(500);
        // Once the first request arrives, it turns WiFi off, brings mobile back so that a network
        // still exists, and stops the server so the request fails.
        new Thread(() -> {
            while (dropping.requests.isEmpty()) {
                Thread.yield();
            }
            Networks.wifiOff(app);
            shadowOf(mobile).setConnectionStatus(NetworkInfo.State.CONNECTED);
            dropping.stop();
        }).start();
        String url = dropping.url("/a.bin");
        downloader.setOnlyDownloadOnWifi(true);
        // The retry set here runs after WiFi is gone, so the result is NotWifiConnection rather
        // than a network error.
        downloader.setRetrySetting(1, 200);
        assertEquals(DownloadResults.NotWifiConnection,
                downloader.addTaskSync(app, url, "a.bin", false, false, false, 0));
        // No task may be left behind: the downloader reports UNKNOWN for the URL.
        assertEquals(Downloader.UNKNOWN, downloader.getDownloadTaskState(url));
    }

    @Test
    public void addingTasksWhileSavingLosesNone() throws Exception {
        final AtomicBoolean adding = new AtomicBoolean(true);
        final List<Throwable> failures = new CopyOnWriteArrayList<Throwable>();
        // save runs nonstop on this thread, racing the adds; any throwable is kept for the check
        // below.
        Thread saver = new Thread(() -> {
            try {
                while (adding.get()) {
                    downloader.save(app);
                }
            } catch (Throwable e) {
                failures.add(e);
            }
        });
        saver.start();
        for (int i = 0; i < 300; i++) {
            // Each query string makes a distinct URL and file, so these are 300 separate tasks.
            downloader.addTask(app, server.url("/a.bin?" + i), "a" + i + ".bin", false, false, false, 60000);
        }
        adding.set(false);
        saver.join();
        assertEquals(Collections.emptyList(), failures);
        for (int i = 0; i < 300; i++) {
            // Every one of the 300 must still be RUNNING, with none dropped by the concurrent
            // saves.
            assertEquals(Downloader.RUNNING, downloader.getDownloadTaskState(server.url("/a.bin?" + i)));
        }
    }

    @Test
    public void deleteTaskRemovesThePart() {
        final String url = server.url("/a.bin");
        server.setChunkDelay(20);
        downloader.addTask(app, url, "a.bin", false);
        // Waits for bytes in the part, so the delete hits a running download.
        Await.until("progress", () -> new File(dir, "a.bin.temp").length() > 0);
        downloader.deleteTask(app, url);
        Await.until("delete", () -> listener.has("delete:" + url));
        // Unlike a cancel, a delete removes the part file.
        assertFalse(new File(dir, "a.bin.temp").exists());
    }

    @Test
    public void aSavedTaskIsAddedAgainByAnotherDownloader() throws Exception {
        final String url = server.url("/b.bin");
        downloader.addTask(app, url, "b.bin", false, false, false, 60000);
        // save writes the pending task out, and restore on a fresh Downloader picks it up.
        downloader.save(app);

        Downloader other = new Downloader();
        other.setAbsluteDownloadPath(dir.getPath() + "/");
        final Recorder otherListener = new Recorder();
        other.registerListener(otherListener);
        other.restore(app);
        Await.until("restored download", () -> otherListener.has("completed:" + url));
        // The restored task is announced as added and then downloads to completion.
        assertTrue(otherListener.has("added:" + url));
        assertArrayEquals(body, read("b.bin"));
    }

    @Test
    public void theSpeedLimitSlowsTheDownload() {
        // 32 * 1024 is half the body size; the same download with a limit of 0 then serves as the
        // baseline.
        downloader.setSpeedLimit(32 * 1024);
        long start = System.nanoTime();
        assertEquals(DownloadResults.Complete,
                downloader.addTaskSync(app, server.url("/a.bin"), "slow.bin", false, false, false, 0));
        long limited = System.nanoTime() - start;

        downloader.setSpeedLimit(0);
        start = System.nanoTime();
        assertEquals(DownloadResults.Complete,
                downloader.addTaskSync(app, server.url("/b.bin"), "fast.bin", false, false, false, 0));
        long unlimited = System.nanoTime() - start;
        // The limited run must take more than three times as long; the message prints both times
        // in nanoseconds.
        assertTrue("limited " + limited + " unlimited " + unlimited, limited > unlimited * 3);
    }

    @Test
    public void aTaskLimitOfOneMakesTheSecondWait() {
        final String first = server.url("/a.bin");
        final String second = server.url("/b.bin");
        // 5 ms between chunks keeps the first download running while the second is added.
        server.setChunkDelay(5);
        downloader.setTaskLimit(1);
        downloader.addTask(app, first, "a.bin", false);
        Await.until("first started", () -> listener.has("start:" + first));
        downloader.addTask(app, second, "b.bin", false);
        Await.until("second waits", () -> listener.has("waiting:" + second));
        // The second is queued, not started, while the first runs.
        assertFalse(listener.has("start:" + second));

        Await.until("second completed", () -> listener.has("completed:" + second));
        // The second starts only after the first has completed.
        assertTrue(listener.events.indexOf("completed:" + first) < listener.events.indexOf("start:" + second));
    }

    @Test
    public void wifiOnlyWithoutWifiIsAnError() {
        // With WiFi off and wifi-only set, the task must fail with ERROR_NOT_WIFI.
        Networks.wifiOff(app);
        final String url = server.url("/a.bin");
        downloader.setOnlyDownloadOnWifi(true);
        downloader.addTask(app, url, "a.bin", false);
        Await.until("error", () -> listener.has("error" + Downloader.ERROR_NOT_WIFI + ":" + url));
        // The failure comes before any request reaches the server.
        assertTrue(server.requests.isEmpty());
    }
}
