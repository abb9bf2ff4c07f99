/*
 * Drives the offer wall SDK from a host app under Robolectric against a local server that holds a
 * balance of 120 for one platform and user. It configures the SDK, opens the wall and builds its
 * activity from the recorded intent. It then queries, spends and overdraws points, and closes and
 * tears down. Each SDK call answers later on the main looper, so `settle` runs after every
 * request. Each listener's result is printed.
 */
package com.renlara.sdk.offerwalllibrary.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.renlara.sdk.offerwalllibrary.OfferWallActivity;
import com.renlara.sdk.offerwalllibrary.RenlaraOfferWall;
import com.renlara.sdk.offerwalllibrary.RenlaraOfferWallListener;
import com.renlara.sdk.offerwalllibrary.entity.Point;
import com.renlara.sdk.offerwalllibrary.other.OfferWallConfig;

import offerwall.stub.OfferWallServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * An example, not a test: a host app that uses the offer wall, under Robolectric as the host,
 * against the stand-in server. Run it with
 * mvn -B test -Dtest=OfferWallExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class OfferWallExample {

    @Test
    public void run() throws Exception {
        // `start` returns the base URL that the SDK is pointed at below.
        OfferWallServer server = new OfferWallServer();
        String baseUrl = server.start();
        // This balance is the starting point for the `getPoint` and `usePoint` calls below.
        server.setBalance("demo-platform", "demo-user", 120);
        Application host = RuntimeEnvironment.getApplication();

        RenlaraOfferWall.setPlatformId("demo-platform");
        RenlaraOfferWall.setUserId("demo-user");
        OfferWallConfig.getInstance().setBaseUrl(baseUrl);
        RenlaraOfferWall.init(host);
        RenlaraOfferWall.setOnCloseListener(printer("wall closed"));

        // Robolectric does not launch the activity; it records the intent, and the next line takes
        // it back out.
        RenlaraOfferWall.open(host, printer("open"));
        Intent started = shadowOf(host).getNextStartedActivity();
        // `setup` drives the activity through create, start and resume, so its content view exists
        // on the next line.
        ActivityController<OfferWallActivity> wall = Robolectric.buildActivity(OfferWallActivity.class, started).setup();
        ViewGroup content = wall.get().findViewById(android.R.id.content);
        // This assumes the wall's first content child is a `WebView`; the printed URL is the page
        // that view last loaded.
        System.out.println("wall page: " + shadowOf((WebView) content.getChildAt(0)).getLastLoadedUrl());

        RenlaraOfferWall.getPoint(printer("balance"));
        settle();
        // Spending 20 of the 120 set above should leave 100 in the printed balance.
        RenlaraOfferWall.usePoint(20, "order-42", printer("balance after using 20"));
        settle();
        // The 500 asked for here is more than the balance holds, so the printed line shows how
        // that answer reaches the listener.
        RenlaraOfferWall.usePoint(500, "order-43", printer("using 500"));
        settle();

        // `close` works by broadcast, so the activity only starts finishing after the looper has
        // run.
        RenlaraOfferWall.close(host);
        settle();
        System.out.println("wall finishing: " + wall.get().isFinishing());
        // This finishes the activity's lifecycle before the SDK is destroyed.
        wall.pause().stop().destroy();
        RenlaraOfferWall.destroy(host);
        server.stop();
    }

    /**
     * `T` is generic so one helper serves both `Point` and `Void` listeners.
     */
    private static <T> RenlaraOfferWallListener<T> printer(final String what) {
        return new RenlaraOfferWallListener<T>() {
            @Override
            public void onError(int code, String msg) {
                System.out.println(what + ": error " + code + " (" + msg + ")");
            }

            @Override
            public void onSucceed(T t) {
                // A null or non-`Point` result, as `open` and `close` deliver, prints "ok".
                System.out.println(what + ": " + (t instanceof Point ? ((Point) t).point + " points" : "ok"));
            }
        };
    }

    /** Lets the SDK's background requests answer on the main looper. */
    private static void settle() throws InterruptedException {
        // The loop makes 100 rounds of idle plus a 10 ms sleep, about one second. This gives
        // background requests time to post their answers, which the next idle then runs.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
