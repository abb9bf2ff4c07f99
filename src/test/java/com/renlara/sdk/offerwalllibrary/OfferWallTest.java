/*
 * Runs the offer wall SDK end to end against a stub server. The static RenlaraOfferWall calls set
 * the platform and user ids, point the config at the server, init the SDK, open the wall activity,
 * query and spend points, and destroy the SDK after each test. The test drives the wall's WebView
 * by passing /smaugBattle?act=&em=&data= URLs to its client's onPageStarted, and the activity acts
 * on act 100, 101 and 102. The SDK answers the page by loading javascript:sdkEventHook(...) URLs,
 * and hookArgument decodes their argument. Package broadcasts go to a receiver registered here,
 * which links install notices, installs, launches and removals to task states, server records and
 * page events.
 */
package com.renlara.sdk.offerwalllibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.renlara.sdk.offerwalllibrary.entity.AppEvent;
import com.renlara.sdk.offerwalllibrary.entity.Point;
import com.renlara.sdk.offerwalllibrary.manager.AppEventManager;
import com.renlara.sdk.offerwalllibrary.manager.InstallNoticeManager;
import com.renlara.sdk.offerwalllibrary.manager.OfferWallManager;
import com.renlara.sdk.offerwalllibrary.manager.TaskStateManager;
import com.renlara.sdk.offerwalllibrary.other.AppEventType;
import com.renlara.sdk.offerwalllibrary.other.OfferWallConfig;
import com.renlara.sdk.offerwalllibrary.receiver.RenlaraOfferWallReceiver;

import java.net.URLEncoder;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import offerwall.stub.OfferWallServer;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import testsupport.Await;

@RunWith(RobolectricTestRunner.class)
public class OfferWallTest {

    /**
     * Ids and package name shared by setUp and the stub server's per-user balance, notice and
     * install records.
     */
    private static final String PLATFORM = "platform-1";
    private static final String USER = "user-1";
    private static final String GAME = "com.example.game";

    /** Records onSucceed as its value and onError as "error:code". */
    static class Answers<T> implements RenlaraOfferWallListener<T> {
        /**
         * Copy-on-write because callbacks may arrive on another thread while the test polls; a
         * null success is stored as "ok" so a Void success differs from no answer.
         */
        final List<Object> values = new CopyOnWriteArrayList<Object>();

        @Override
        public void onError(int what, String msg) {
            values.add("error:" + what);
        }

        @Override
        public void onSucceed(T t) {
            values.add(t == null ? "ok" : t);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private OfferWallServer server;
    private String baseUrl;

    @Before
    public void setUp() throws Exception {
        server = new OfferWallServer();
        baseUrl = server.start();
        // The ids and base URL are set before any init or open; openBeforeInitIsRefused shows they
        // alone do not let the wall open.
        RenlaraOfferWall.setPlatformId(PLATFORM);
        RenlaraOfferWall.setUserId(USER);
        OfferWallConfig.getInstance().setBaseUrl(baseUrl);
    }

    @After
    public void tearDown() {
        // destroy runs before the server stops.
        RenlaraOfferWall.destroy(app);
        server.stop();
    }

    /** Opens the wall as a host does and builds the activity it started. */
    private ActivityController<OfferWallActivity> open(Answers<Void> answers) {
        // open only starts an intent; the shadow records it, and the test then builds the activity
        // from it through create, start and resume.
        RenlaraOfferWall.open(app, answers);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(OfferWallActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(OfferWallActivity.class, started).setup();
    }

    private <T> Object answer(Answers<T> answers) {
        // Returns the first callback: either a result value or an "error:code" string.
        Await.until("answer", () -> !answers.values.isEmpty());
        return answers.values.get(0);
    }

    private void command(OfferWallActivity activity, int act, int em, String data) throws Exception {
        // data is URL-encoded so JSON quotes and braces survive the query string; the activity
        // sees the URL through its WebViewClient as if the page had navigated there.
        String url = baseUrl + "/smaugBattle?act=" + act + "&em=" + em + "&data=" + URLEncoder.encode(data, "UTF-8");
        shadowOf(activity.webView).getWebViewClient().onPageStarted(activity.webView, url, null);
    }

    /** The text that sdkEventHook(...) hands the page: its string literal read as JavaScript does. */
    private static JSONObject hookArgument(String url) throws Exception {
        // Takes the quoted literal between the first '(' and the last ')'; for
        // javascript:sdkEventHook("{\"type\":2}") that literal is "{\"type\":2}", which
        // JSONTokener reads as the string {"type":2}, and that string is then parsed as the event.
        String literal = url.substring(url.indexOf('(') + 1, url.lastIndexOf(')'));
        return new JSONObject((String) new JSONTokener(literal).nextValue());
    }

    private RenlaraOfferWallReceiver registerReceiver() {
        RenlaraOfferWallReceiver receiver = new RenlaraOfferWallReceiver();
        IntentFilter filter = new IntentFilter();
        // The same actions the SDK receiver handles: package added, replaced and removed, plus the
        // two SDK actions.
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addAction("com.renlara.sdk.offerwall.action.STATE_CHANGE");
        filter.addAction("com.renlara.sdk.offerwall.action.CLEAR_NOTICE");
        // Every broadcast here carries a package: URI, and a filter that names a scheme only
        // matches intents with matching data.
        filter.addDataScheme("package");
        app.registerReceiver(receiver, filter);
        return receiver;
    }

    @Test
    public void openBeforeInitIsRefused() {
        Answers<Void> answers = new Answers<Void>();
        // Without init, the wall answers ERROR_NOT_READY, finishes itself and shows a toast.
        ActivityController<OfferWallActivity> controller = open(answers);

        assertEquals("error:" + OfferWallManager.ERROR_NOT_READY, answers.values.get(0));
        assertTrue(controller.get().isFinishing());
        assertEquals("积分墙还没准备好~", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void openShowsTheWallAndCloseFinishesIt() {
        RenlaraOfferWall.init(app);
        Answers<Void> closed = new Answers<Void>();
        RenlaraOfferWall.setOnCloseListener(closed);
        Answers<Void> answers = new Answers<Void>();
        ActivityController<OfferWallActivity> controller = open(answers);

        assertEquals("ok", answers.values.get(0));
        WebView webView = controller.get().webView;
        // The loaded page is the configured wall URL, which is built from the base URL set in
        // setUp.
        assertEquals(OfferWallConfig.getInstance().getUrl(), shadowOf(webView).getLastLoadedUrl());
        assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith(baseUrl + "/wall?"));

        // close takes effect later, hence the wait; the close listener's "ok" is checked after the
        // activity has been paused, stopped and destroyed.
        RenlaraOfferWall.close(app);
        Await.until("finish", () -> controller.get().isFinishing());
        controller.pause().stop().destroy();
        assertEquals("ok", closed.values.get(0));
    }

    @Test
    public void pointsAreReadAndUsed() {
        RenlaraOfferWall.init(app);
        // From 100, spending 30 leaves 70. Spending 500 and reusing order-1 are both server
        // errors, and 0 points is a parameter error; the server balance stays 70 through all three
        // refusals.
        server.setBalance(PLATFORM, USER, 100);

        Answers<Point> balance = new Answers<Point>();
        RenlaraOfferWall.getPoint(balance);
        assertEquals(100, ((Point) answer(balance)).point);

        Answers<Point> used = new Answers<Point>();
        RenlaraOfferWall.usePoint(30, "order-1", used);
        assertEquals(70, ((Point) answer(used)).point);

        Answers<Point> tooMany = new Answers<Point>();
        RenlaraOfferWall.usePoint(500, "order-2", tooMany);
        assertEquals("error:" + OfferWallManager.ERROR_SERVER, answer(tooMany));

        Answers<Point> sameOrder = new Answers<Point>();
        RenlaraOfferWall.usePoint(10, "order-1", sameOrder);
        assertEquals("error:" + OfferWallManager.ERROR_SERVER, answer(sameOrder));

        Answers<Point> none = new Answers<Point>();
        RenlaraOfferWall.usePoint(0, "order-3", none);
        assertEquals("error:" + OfferWallManager.ERROR_PARAM, answer(none));
        assertEquals(70, server.getBalance(PLATFORM, USER));
    }

    @Test
    public void anInstallNoticeThenTheInstallReachThePage() throws Exception {
        RenlaraOfferWall.init(app);
        registerReceiver();
        final OfferWallActivity activity = open(new Answers<Void>()).get();

        // Act 100 with em 0 records the notice locally at once, which is checked without waiting,
        // and on the server later, which is awaited.
        command(activity, 100, 0, "{\"package_name\":\"" + GAME + "\"}");
        assertNotNull(InstallNoticeManager.getInstance().getNotice(GAME));
        Await.until("notice on the server", () -> server.hasNotice(PLATFORM, USER, GAME));

        // Installing the noticed package sends a type 2 event to the page, marks the task
        // installed and reports the install to the server.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + GAME)));
        Await.until("APP_INSTALLED on the page",
                () -> String.valueOf(shadowOf(activity.webView).getLastLoadedUrl()).startsWith("javascript:sdkEventHook("));
        JSONObject event = hookArgument(shadowOf(activity.webView).getLastLoadedUrl());
        assertEquals(2, event.getInt("type"));
        assertEquals(GAME, event.getJSONObject("message").getString("package_name"));
        assertEquals(TaskStateManager.STATE_INSTALLED, TaskStateManager.getInstance().getState(GAME));
        Await.until("installed on the server", () -> server.isInstalled(PLATFORM, USER, GAME));
    }

    @Test
    public void launchingANoticedAppActivatesIt() throws Exception {
        RenlaraOfferWall.init(app);
        registerReceiver();
        Answers<Point> activated = new Answers<Point>();
        RenlaraOfferWall.setOnActivatedListener(activated);
        // A launcher ResolveInfo for GAME gives the package manager a launch activity for act 101
        // to start.
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = GAME;
        launcher.activityInfo.name = GAME + ".MainActivity";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(GAME), launcher);
        final OfferWallActivity activity = open(new Answers<Void>()).get();

        command(activity, 100, 0, "{\"package_name\":\"" + GAME + "\"}");
        Await.until("notice on the server", () -> server.hasNotice(PLATFORM, USER, GAME));
        // Launching the noticed app activates it: 100 points reach both the listener and the
        // server, a type 3 event reaches the page, the notice is cleared and the task state
        // becomes activated.
        command(activity, 101, 0, "{\"package_name\":\"" + GAME + "\"}");
        Intent launched = shadowOf(activity).getNextStartedActivity();
        assertEquals(GAME, launched.getComponent().getPackageName());

        assertEquals(100, ((Point) answer(activated)).point);
        assertEquals(100, server.getBalance(PLATFORM, USER));
        Await.until("APP_ACTIVATED on the page",
                () -> String.valueOf(shadowOf(activity.webView).getLastLoadedUrl()).contains("\\\"type\\\":3"));
        JSONObject event = hookArgument(shadowOf(activity.webView).getLastLoadedUrl());
        // In this event package_name sits at the top level and point sits under message, whereas
        // the install event puts package_name under message.
        assertEquals(GAME, event.getString("package_name"));
        assertEquals(100, event.getJSONObject("message").getInt("point"));
        Await.until("notice cleared", () -> InstallNoticeManager.getInstance().getNotice(GAME) == null);
        assertEquals(TaskStateManager.STATE_ACTIVATED, TaskStateManager.getInstance().getState(GAME));
    }

    @Test
    public void quotesInAnEventReachThePageAsTheyAre() throws Exception {
        RenlaraOfferWall.init(app);
        OfferWallActivity activity = open(new Answers<Void>()).get();
        // The message holds an apostrophe, escaped double quotes and an escaped backslash. Once
        // hookArgument undoes the literal's escaping, the name must read Tom's "best" game\
        // exactly, so nothing may be lost or escaped twice on the way to the page.
        AppEventManager.getInstance().post(new AppEvent(AppEventType.APP_INSTALLED.code, GAME,
                "{\"name\":\"Tom's \\\"best\\\" game\\\\\"}"));
        Await.until("the event on the page",
                () -> String.valueOf(shadowOf(activity.webView).getLastLoadedUrl()).startsWith("javascript:sdkEventHook("));
        JSONObject event = hookArgument(shadowOf(activity.webView).getLastLoadedUrl());
        assertEquals("Tom's \"best\" game\\", event.getJSONObject("message").getString("name"));
    }

    @Test
    public void otherCommandsAndBroadcasts() throws Exception {
        RenlaraOfferWall.init(app);
        registerReceiver();
        ActivityController<OfferWallActivity> controller = open(new Answers<Void>());
        OfferWallActivity activity = controller.get();

        // With em 1, act 100 records no notice for that package, unlike em 0.
        command(activity, 100, 1, "{\"package_name\":\"com.example.music\"}");
        assertNull(InstallNoticeManager.getInstance().getNotice("com.example.music"));

        command(activity, 100, 0, "{\"package_name\":\"" + GAME + "\"}");
        // CLEAR_NOTICE names the package in its data URI and removes that package's notice.
        app.sendBroadcast(new Intent("com.renlara.sdk.offerwall.action.CLEAR_NOTICE", Uri.parse("package:" + GAME)));
        Await.until("notice cleared", () -> InstallNoticeManager.getInstance().getNotice(GAME) == null);

        // STATE_CHANGE with the remove-app type extra and com.other.app as sender package sets the
        // task state to removed.
        app.sendBroadcast(new Intent("com.renlara.sdk.offerwall.action.STATE_CHANGE", Uri.parse("package:" + GAME))
                .putExtra("com.renlara.sdk.offerwall.extra.receive.action.type", "com.renlara.sdk.offerwall.extra.remove.app")
                .putExtra("com.renlara.sdk.offerwall.extra.sender.packagename", "com.other.app"));
        Await.until("task removed", () -> TaskStateManager.getInstance().getState(GAME) == TaskStateManager.STATE_REMOVED);

        // Back with page history calls goBack once and leaves the activity open; act 102 then
        // finishes it.
        shadowOf(activity.webView).setCanGoBack(true);
        activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadowOf(activity.webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        command(activity, 102, 0, "");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aPageLoadErrorFinishesTheWall() {
        RenlaraOfferWall.init(app);
        OfferWallActivity activity = open(new Answers<Void>()).get();
        // Error code -2 is WebViewClient.ERROR_HOST_LOOKUP; any such load error finishes the wall
        // and shows a toast.
        shadowOf(activity.webView).getWebViewClient().onReceivedError(activity.webView, -2, "offline", baseUrl);
        assertTrue(activity.isFinishing());
        assertEquals("积分墙加载失败，请稍后再试", ShadowToast.getTextOfLatestToast());
    }
}
