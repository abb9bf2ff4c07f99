package org.quatetix.library.downloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.quatetix.library.downloader.exception.DownloadError;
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
         * A copy-on-write list because callbacks can be added from download threads while the test
         * thread reads it.
         */
        final List<String> events = new CopyOnWriteArrayList<String>();

        boolean has(String event) {
            return events.contains(event);
        }

        /**
         * Counts exact matches, used to prove a callback fired only once or to compare progress
         * counts between two downloads.
         */
        int count(String event) {
            int count = 0;
            for (String e : events) {
                count += e.equals(event) ? 1 : 0;
            }
            return count;
        }

        /**
         * Callbacks that no test checks record nothing.
         */
        public void onHasFreeThread() { }
        public void onTaskWaiting(String url, boolean isWaiting) { }
        public void onWaitingTaskAutoStarted(String url) { }
        public void onTaskStart(Context context, String url, String savePath) { events.add("start:" + url); }
        public void onUpdateProgress(Context context, String url, String fileAlias, float progress, long current,
                long count, float speed, long remainTime) { events.add("progress:" + url); }
        public void onCompleted(Context context, String url, String taskName, String filePath) { events.add("completed:" + url); }
        public void onTaskRetry(Context context, String url, int retryCount) { }
        public void onPrepareTaskCompletedNotification(Context context, String url, String name, Notification n) { }
        public void onPrepareTaskUpdatedNotification(Context context, String url, Notification notice) { }
        public void onTaskExist(Context context, String url) { events.add("exist:" + url); }
        public void onFileExist(Context context, String url, String filePath) { events.add("fileexist:" + url); }
        /**
         * The error code sits between "error" and the colon with no separator, so tests build the
         * same string from a DownloadError code.
         */
        public void onError(Context context, String url, int code, String message) { events.add("error" + code + ":" + url); }
        public void onTaskCancel(Context context, String url, long count, String filePath) { events.add("cancel:" + url); }
        public void onTaskDelete(Context context, String url, String filePath) { events.add("delete:" + url); }
        public void onRestoreData(Context context, String url, int state) { }
        public void onTaskAdded(Context context, String url, String taskName) { }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * 48 * 1024 = 49152 bytes, which the server sends as 48 chunks of 1 KiB, enough for a stop to
     * land part way through when chunks are delayed.
     */
    private final byte[] body = LoopbackServer.sample(48 * 1024);
    /**
     * The same Downloader object is shared by every test, unlike the listener and body, which
     * JUnit creates anew for each test instance.
     */
    private final Downloader downloader = Downloader.getInstance();
    private final Recorder listener = new Recorder();
    private LoopbackServer server;
    private String dir;

    @Before
    public void setUp() throws Exception {
        // Gives both the data and external storage roots nonzero StatFs figures, so space queries
        // made under Robolectric see room for the download.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1 << 20, 1 << 20, 1 << 20);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 20, 1 << 20);
        server = new LoopbackServer();
        server.serve("/a.bin", body);
        server.serve("/b.bin", body);
        // With a null path the downloader picks its own, and file() appends names to it directly,
        // so the returned path is expected to end in a separator.
        downloader.setDownloadPath(app, null);
        dir = downloader.getDownloadPath(app);
        downloader.registerListener(listener);
    }

    @After
    public void tearDown() {
        downloader.stopAllTask(app);
        downloader.setDownloadOnlyWifi(false);
        downloader.setUpdateProgressInterval(1000);
        downloader.removeListener(listener);
        server.stop();
    }

    private File file(String name) {
        return new File(dir + name);
    }

    @Test
    public void addTaskDownloadsAndRenamesAndNotifiesAtOneHundredPercent() throws Exception {
        final String url = server.url("/a.bin");
        // The wait returns once the completed callback has been recorded; start and progress must
        // have been recorded by then too.
        downloader.addTask(app, url, "a.bin", true, 0);
        Await.until("completed", () -> listener.has("completed:" + url));

        assertTrue(listener.has("start:" + url));
        assertTrue(listener.has("progress:" + url));
        assertArrayEquals(body, Files.readAllBytes(file("a.bin").toPath()));
        // The download is written to the name plus ".tmp" and is expected to be renamed on
        // completion, so no part file remains.
        assertFalse(file("a.bin.tmp").exists());

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification id is the url's hashCode, and its title is expected to end in 100% once
        // the download finishes.
        Notification notice = shadowOf(manager).getNotification(url.hashCode());
        assertTrue(String.valueOf(shadowOf(notice).getContentTitle()).endsWith("100%"));
    }

    @Test
    public void aStoppedTaskKeepsItsPartAndResumesFromIt() throws Exception {
        final String url = server.url("/a.bin");
        // A 20 ms pause between 1 KiB chunks makes 48 chunks take about a second, so the part
        // passes 4096 bytes well before it can finish.
        server.setChunkDelay(20);
        downloader.addTask(app, url, "a.bin");
        Await.until("part", () -> file("a.bin.tmp").length() > 4096);
        downloader.stopTask(app, url);
        assertTrue(listener.has("cancel:" + url));
        server.setChunkDelay(0);
        downloader.addTask(app, url, "a.bin");
        Await.until("completed", () -> listener.has("completed:" + url));
        // The last recorded request is the resume, with a header like "bytes=N-". Cutting "bytes="
        // and the trailing '-' leaves N, the part length that was kept, which must lie strictly
        // between 4096 and 49152.
        String range = server.requests.get(server.requests.size() - 1).header("RANGE");
        long part = Long.parseLong(range.substring("bytes=".length(), range.length() - 1));
        assertTrue(part > 4096 && part < body.length);
        assertArrayEquals(body, Files.readAllBytes(file("a.bin").toPath()));
    }

    @Test
    public void aServerThatIgnoresTheRangeReplacesThePart() throws Exception {
        final String url = server.url("/a.bin");
        // A 100-byte part is planted first, so the downloader asks for "bytes=100-". With
        // rangeIgnored the server answers 200 with the whole body instead of 206.
        file("a.bin.tmp").getParentFile().mkdirs();
        Files.write(file("a.bin.tmp").toPath(), new byte[100]);
        server.setRangeIgnored(true);
        downloader.addTask(app, url, "a.bin");
        // Either ending stops the wait, but the checks then require the finished file to equal the
        // body byte for byte, and the first request to have carried the 100-byte offset.
        Await.until("an end", () -> listener.has("completed:" + url)
                || listener.has("error" + DownloadError.ERROR_FILE_LENGTH.code + ":" + url));
        assertEquals("bytes=100-", server.requests.get(0).header("RANGE"));
        assertArrayEquals(body, Files.readAllBytes(file("a.bin").toPath()));
    }

    @Test
    public void deleteTaskRemovesThePartAndStopAllTaskStopsEveryTask() {
        final String first = server.url("/a.bin");
        final String second = server.url("/b.bin");
        server.setChunkDelay(20);
        downloader.addTask(app, first, "a.bin");
        Await.until("part", () -> file("a.bin.tmp").length() > 0);
        downloader.deleteTask(app, first);
        assertTrue(listener.has("delete:" + first));
        // The part file can disappear after the delete callback, so the test waits for it rather
        // than checking at once.
        Await.until("part deleted", () -> !file("a.bin.tmp").exists());

        // No wait comes before the checks, so stopAllTask is expected to report a cancel for each
        // running or waiting task before it returns.
        downloader.addTask(app, first, "a.bin");
        downloader.addTask(app, second, "b.bin");
        downloader.stopAllTask(app);
        assertTrue(listener.has("cancel:" + first));
        assertTrue(listener.has("cancel:" + second));
    }

    @Test
    public void wifiOnlyWithoutWifiIsAnError() {
        // Wi-Fi is turned off before the flag is set, so the refusal is expected during addTask
        // itself, and the server must see no request at all.
        Networks.wifiOff(app);
        final String url = server.url("/a.bin");
        downloader.setDownloadOnlyWifi(true);
        downloader.addTask(app, url, "a.bin");
        assertTrue(listener.has("error" + DownloadError.ERROR_ONLY_WIFI.code + ":" + url));
        assertTrue(server.requests.isEmpty());
    }

    @Test
    public void anUnknownHostIsOneError() throws Exception {
        // The .invalid top-level domain is reserved never to resolve, so the lookup fails without
        // any network traffic.
        final String url = "http://no-such-host.invalid/a.bin";
        downloader.addTask(app, url, "u.bin");
        Await.until("error", () -> listener.has("error" + DownloadError.ERROR_SERVICE.code + ":" + url));
        // The pause and extra looper drain give any retry time to report a second error; the count
        // must still be exactly one.
        Thread.sleep(300);
        Await.until("idle", () -> true);
        assertEquals(1, listener.count("error" + DownloadError.ERROR_SERVICE.code + ":" + url));
    }

    @Test
    public void theProgressIntervalSetsHowOftenProgressComes() {
        final String first = server.url("/a.bin");
        final String second = server.url("/b.bin");
        server.setChunkDelay(15);
        // A limit of one task makes the two downloads run one after the other. The first runs
        // under a 5000 ms interval, so it yields few progress reports over its roughly 0.7 s of 15
        // ms chunks.
        downloader.setTaskLimit(app, 1);
        downloader.setUpdateProgressInterval(5000);
        downloader.addTask(app, first, "a.bin");
        Await.until("first", () -> listener.has("completed:" + first));
        // Robolectric's clock stands still while the main looper is idle: 0 reports every chunk.
        downloader.setUpdateProgressInterval(0);
        downloader.addTask(app, second, "b.bin");
        Await.until("second", () -> listener.has("completed:" + second));
        // The second download reports on every chunk, so it must produce more than three progress
        // callbacks beyond the first one's count.
        assertTrue(listener.count("progress:" + second) > listener.count("progress:" + first) + 3);
    }
}
