/*
 * Tests the singleton image loader against a local HTTP server under Robolectric with native
 * graphics, so PNG encoding and decoding are real. Each test starts with empty memory and file
 * caches in a mounted external storage directory that has StatFs figures registered. The server
 * publishes three copies of one 40x30 solid red PNG and one path whose body is plain text. The
 * tests find where a bitmap came from by counting server requests. They also check down-sampling
 * and check that asynchronous loads reach an ImageView or a listener.
 */
package com.norvania.tools.imageloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import testsupport.Await;
import testsupport.LoopbackServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageLoaderTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The loader is a shared singleton, so its caches and pixel limit outlive a test unless setUp
     * or that test resets them.
     */
    private final ImageLoader loader = ImageLoader.getInstance();
    private LoopbackServer server;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registers 1 << 20 (1,048,576) for each block figure of the external storage directory,
        // so the file cache finds storage that reports space.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 20, 1 << 20);
        loader.setCachePath(app, "image-cache");
        // Both caches are emptied after the cache path is set, so no bitmap from an earlier test
        // can answer a request without a server hit.
        loader.clearMemoryCache();
        loader.clearFileCache();
        server = new LoopbackServer();
        // One red PNG is encoded once and served under three paths, so each test can use a URL
        // that no earlier step in it has cached.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        server.serve("/a.png", png.toByteArray());
        server.serve("/b.png", png.toByteArray());
        server.serve("/c.png", png.toByteArray());
        // A body that is not an image, used to make decoding fail.
        server.serve("/text.png", "no image".getBytes());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void getBitmapDownloadsThenServesFromMemoryThenFromFile() {
        String url = server.url("/a.png");
        // As these tests use it, true allows a download and false only consults the caches; the
        // request count staying at 1 shows the second call came from memory as the very same
        // object.
        Bitmap bitmap = loader.getBitmap(url, true);
        assertEquals(40, bitmap.getWidth());
        assertEquals(30, bitmap.getHeight());

        assertSame(bitmap, loader.getBitmap(url, true));
        assertEquals(1, server.requests.size());

        // With memory emptied, the false call can only be answered from the file written by the
        // first download, which the unchanged request count and the red pixel confirm.
        loader.clearMemoryCache();
        Bitmap fromFile = loader.getBitmap(url, false);
        assertNotNull(fromFile);
        assertEquals(40, fromFile.getWidth());
        assertEquals(1, server.requests.size());
        assertEquals(Color.RED, fromFile.getPixel(5, 5));
    }

    @Test
    public void failuresGiveNull() {
        // An unserved path, a non-image body and an uncached URL without download permission each
        // yield null, not an exception.
        assertNull(loader.getBitmap(server.url("/missing.png"), true));
        assertNull(loader.getBitmap(server.url("/text.png"), true));
        assertNull(loader.getBitmap(server.url("/b.png"), false));
    }

    @Test
    public void boundsDownSample() {
        // Halving each side of 40x30 (1,200 pixels) gives 20x15, whose 300 pixels match the second
        // bound; -1 is passed for the other bound.
        Bitmap bitmap = loader.getBitmap(server.url("/c.png"), true, -1, 300);
        assertEquals(20, bitmap.getWidth());
        assertEquals(15, bitmap.getHeight());
    }

    @Test
    public void aPixelLimitLeavesSmallFilesWhole() {
        // A 50-pixel limit is far below this image's 1,200 pixels, yet the width stays 40; the
        // finally restores 512 * 1024 on the shared loader for later tests.
        loader.setNormalLimitPixels(50);
        try {
            assertEquals(40, loader.getBitmap(server.url("/c.png"), true).getWidth());
        } finally {
            loader.setNormalLimitPixels(512 * 1024);
        }
    }

    @Test
    public void aViewReboundToACachedUrlKeepsThatImage() throws Exception {
        loader.setStartImageAnimation(false);
        Bitmap cached = loader.getBitmap(server.url("/b.png"), true);
        ImageView view = new ImageView(app);
        // The view is bound first to uncached a.png, then rebound to b.png, which is already in
        // memory.
        loader.setImageBitmap(server.url("/a.png"), view);
        loader.setImageBitmap(server.url("/b.png"), view);
        // After a.png reaches the cache, the sleep and a wait whose condition is already true give
        // any late delivery of a.png time to reach the view.
        Await.until("the older load", () -> loader.getBitmap(server.url("/a.png"), false) != null);
        Thread.sleep(100);
        Await.until("its delivery", () -> true);
        // The view must still show the very b.png bitmap, so a result for an earlier binding must
        // not replace a later one.
        assertSame(cached, ((BitmapDrawable) view.getDrawable()).getBitmap());
    }

    @Test
    public void asyncLoadsReachTheViewAndTheListener() {
        // With animation off, the view is expected to end up holding a plain BitmapDrawable, which
        // the wait below looks for.
        loader.setStartImageAnimation(false);
        final ImageView view = new ImageView(app);
        loader.setImageBitmap(server.url("/a.png"), view);
        Await.until("view", () -> view.getDrawable() instanceof BitmapDrawable);
        assertEquals(40, ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth());

        // Copy-on-write because the listener may add from another thread while the test thread
        // polls the list.
        final List<Bitmap> loaded = new CopyOnWriteArrayList<Bitmap>();
        loader.getBitmapAsync(server.url("/b.png"), true, new ImageLoader.OnImageLoadedListener() {
            @Override
            public void onImageLoaded(Bitmap bitmap, String url) {
                loaded.add(bitmap);
            }
        });
        Await.until("listener", () -> !loaded.isEmpty());
        assertEquals(30, loaded.get(0).getHeight());
    }
}
