/*
 * Checks which interpolated time RotateAnimation hands to its InterpolatedTimeListener. One test
 * expects a value given to setInter to be reported in place of the time passed for the frame; the
 * other expects the frame's own time when setInter is not used. The helper attaches a recording
 * listener and initializes the animation before any frame is applied.
 */
package cn.zalvovo.shopping.widget;

import static org.junit.Assert.assertEquals;

import android.view.animation.Transformation;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RotateAnimationTest {

    /** The times the animation reports to its listener. */
    private static List<Float> reported(RotateAnimation animation) {
        final List<Float> times = new ArrayList<Float>();
        animation.setInterpolatedTimeListener(new RotateAnimation.InterpolatedTimeListener() {
            @Override
            public void interpolatedTime(float interpolatedTime) {
                times.add(interpolatedTime);
            }
        });
        // initialize takes the view's and the parent's width and height: 100 by 100 inside 200 by
        // 200.
        animation.initialize(100, 100, 200, 200);
        return times;
    }

    @Test
    public void setInterDrivesTheReportedTime() {
        RotateAnimation animation = new RotateAnimation(50f, 50f, RotateAnimation.ROTATE_DECREASE);
        List<Float> times = reported(animation);

        animation.setInter(0.25f);
        // The 0.9 passed here is not what the listener should see; the 0.25 set just before is.
        animation.applyTransformation(0.9f, new Transformation());
        animation.setInter(0.75f);
        animation.applyTransformation(0.1f, new Transformation());

        assertEquals(2, times.size());
        assertEquals(0.25f, times.get(0), 0f);
        assertEquals(0.75f, times.get(1), 0f);
    }

    @Test
    public void withoutSetInterTheFrameTimeDrivesIt() {
        RotateAnimation animation = new RotateAnimation(50f, 50f, RotateAnimation.ROTATE_INCREASE);
        List<Float> times = reported(animation);
        animation.setStartTime(0);

        // Half of DURATION after a start time of 0 is a normalized time of 0.5, which the listener
        // must receive within 0.001.
        animation.getTransformation(RotateAnimation.DURATION / 2, new Transformation());

        assertEquals(0.5f, times.get(0), 0.001f);
    }
}
