/*
 * Exercises the float view, auto-read scrolling and docking-title widgets on a Robolectric
 * activity. FloatView.Builder adds an ImageView to the window manager. Tests fetch that view from
 * the shadow window manager's list and drive it with synthetic touch events. setUp clears
 * FloatViewHelper's static instance, so positions remembered in one test do not leak into the
 * next. The scroll tests lay out real view trees, then advance the main looper's clock to run the
 * scrolling work posted there.
 */
package org.quatetix.library.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.StateListDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.quatetix.library.util.ConversionUtil;
import org.quatetix.library.views.autoscroll.AutoReadHelper;
import org.quatetix.library.views.floatview.FloatView;
import org.quatetix.library.views.floatview.FloatViewHelper;
import org.quatetix.library.views.scrolltitle.OnScrollChangedView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

    private Activity activity;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // FloatViewHelper keeps the first Context of the process; each test starts it anew.
        Field instance = FloatViewHelper.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    private List<View> windowViews() {
        WindowManager manager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        return ((ShadowWindowManagerImpl) Shadow.extract(manager)).getViews();
    }

    /**
     * Takes the last window view, relying on the newest float view being the one added most
     * recently.
     */
    private ImageView floatImage() {
        List<View> views = windowViews();
        return (ImageView) views.get(views.size() - 1);
    }

    /**
     * Builds a single-pointer event whose down time and event time are both now; it is recycled
     * after dispatch because obtain draws from a shared pool.
     */
    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void aFloatViewWithNoSizeIsShownAtItsDefaultSize() {
        new FloatView.Builder().create(activity);
        ImageView image = floatImage();

        // The default side is 72 dip in pixels; checking that it is positive stops the equality
        // checks from passing on two zeros.
        int size = ConversionUtil.dip2px(activity, 72);
        assertTrue(size > 0);
        assertEquals(size, image.getLayoutParams().width);
        assertEquals(size, image.getLayoutParams().height);
        // A StateListDrawable switches its current drawable on the pressed state, which DOWN sets
        // and UP clears.
        assertTrue(image.getDrawable() instanceof StateListDrawable);

        touch(image, MotionEvent.ACTION_DOWN, 5, 5);
        assertTrue(image.isPressed());
        assertNotSame(image.getDrawable().getCurrent(), null);
        touch(image, MotionEvent.ACTION_UP, 5, 5);
        assertFalse(image.isPressed());
    }

    @Test
    public void aDragSnapsToTheNearerEdgeAndIsRemembered() {
        new FloatView.Builder().setWidth(40).setHeight(40).create(activity);
        ImageView image = floatImage();
        int screenWidth = activity.getWindowManager().getDefaultDisplay().getWidth();

        // Dragging from 5,5 to 20 px short of the right edge leaves the view in the right half, so
        // on release it is expected to snap to x = screenWidth. That x is also stored in
        // FloatViewHelper and read back in place of the default -1.
        touch(image, MotionEvent.ACTION_DOWN, 5, 5);
        touch(image, MotionEvent.ACTION_MOVE, screenWidth - 20, 100);
        touch(image, MotionEvent.ACTION_UP, screenWidth - 20, 100);

        WindowManager.LayoutParams params = (WindowManager.LayoutParams) image.getLayoutParams();
        assertEquals(40, params.width);
        assertEquals(screenWidth, params.x);
        assertEquals(screenWidth, FloatViewHelper.getInstance(activity).getFloatViewLastPositionX(-1));

        // A second float view built without a position is expected to open at the remembered x.
        new FloatView.Builder().create(activity);
        assertEquals(screenWidth, ((WindowManager.LayoutParams) floatImage().getLayoutParams()).x);
    }

    @Test
    public void tapCloseShowAndDestroy() {
        final List<View> clicks = new ArrayList<View>();
        FloatView floatView = new FloatView.Builder().setClickListener(new FloatView.OnFloatViewClickListener() {
            @Override
            public void onClick(View view) {
                clicks.add(view);
            }
        }).create(activity);
        ImageView image = floatImage();

        // DOWN and UP one pixel apart count as a tap, not a drag, so the click listener fires
        // exactly once.
        touch(image, MotionEvent.ACTION_DOWN, 5, 5);
        touch(image, MotionEvent.ACTION_UP, 6, 6);
        assertEquals(1, clicks.size());

        // close hides the view without removing it, and show places it at the given coordinates.
        // Because the same ImageView is kept, its layout params reflect 30, 40.
        floatView.close();
        assertFalse(floatView.isShown());
        floatView.show(30, 40);
        assertTrue(floatView.isShown());
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) image.getLayoutParams();
        assertEquals(30, params.x);
        assertEquals(40, params.y);

        // destory takes the view out of the window manager entirely, unlike close.
        floatView.destory();
        assertFalse(windowViews().contains(image));
    }

    @Test
    public void autoReadScrollsStopsAndStartsAgain() {
        ScrollView scrollView = new ScrollView(activity);
        TextView tall = new TextView(activity);
        // A 20000 px minimum height gives the ScrollView plenty of range. The looper idle lets
        // layout finish before the helper starts.
        tall.setMinHeight(20000);
        scrollView.addView(tall);
        activity.setContentView(scrollView);
        shadowOf(Looper.getMainLooper()).idle();

        AutoReadHelper helper = new AutoReadHelper(scrollView);
        helper.startRead();
        // One second of looper time is expected to move the scroll. After stopRead, another second
        // must leave scrollY unchanged. After a restart, a further second must move it more than
        // 10 px past that point.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        int afterFirstRun = scrollView.getScrollY();
        assertTrue(afterFirstRun > 0);

        helper.stopRead();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(afterFirstRun, scrollView.getScrollY());

        helper.startRead();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(scrollView.getScrollY() > afterFirstRun + 10);
    }

    @Test
    public void theTitleDocksAtTheTopWhileScrolledPast() {
        FrameLayout root = new FrameLayout(activity);
        OnScrollChangedView scrollView = new OnScrollChangedView(activity);
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        View header = new View(activity);
        // The 200 px header sits above inner, so scrolling to 300 carries inner's top, and the
        // title with it, above the viewport.
        content.addView(header, ViewGroup.LayoutParams.MATCH_PARENT, 200);
        LinearLayout inner = new LinearLayout(activity);
        inner.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(activity);
        title.setText("title");
        inner.addView(title);
        View body = new View(activity);
        inner.addView(body, ViewGroup.LayoutParams.MATCH_PARENT, 5000);
        content.addView(inner);
        scrollView.addView(content);
        FrameLayout top = new FrameLayout(activity);
        root.addView(scrollView);
        root.addView(top, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        activity.setContentView(root);
        shadowOf(Looper.getMainLooper()).idle();
        // setup runs after the layout pass so the views' positions are known.
        scrollView.setup(inner, top, title);

        // scrollTo is expected to move the title into the top frame at once, and scrolling back to
        // 0 returns it to inner.
        scrollView.scrollTo(0, 300);
        assertSame(top, title.getParent());
        scrollView.scrollTo(0, 0);
        assertSame(inner, title.getParent());
        assertNotNull(title.getParent());
    }
}
