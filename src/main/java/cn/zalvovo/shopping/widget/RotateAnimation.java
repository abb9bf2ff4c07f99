/*
 * A view animation that flips its view about the horizontal axis through a Camera, over a fixed
 * 800 ms. Each frame turns the progress, or an override from setInter, into an X rotation and a Z
 * push that peaks at the midpoint, and reports that progress to an optional listener. The Camera
 * is created in initialize, so initialize must run before applyTransformation.
 */
package cn.zalvovo.shopping.widget;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class RotateAnimation extends Animation {

    public static final boolean DEBUG = false;

    public static final long DURATION = 800l;

    public static final boolean ROTATE_DECREASE = true;
    public static final boolean ROTATE_INCREASE = false;

    private Camera camera;
    private final float centerX;

    private final float centerY;
    private final boolean type;
    public static final float DEPTH_Z = 310f;

    private InterpolatedTimeListener listener;
    /** Set by setInter; below 0 until then, and the frame time drives the flip. */
    private float inter = -1f;

    public RotateAnimation(float fromX, float fromY, boolean type) {
        this.centerX = fromX;
        this.centerY = fromY;
        this.type = type;
        setDuration(DURATION);
    }

    @Override
    public void initialize(int width, int height, int parentWidth,
                           int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        camera = new Camera();
    }

    public void setInterpolatedTimeListener(InterpolatedTimeListener l) {
        listener = l;
    }

    public void setInter(float inter) {
        this.inter = inter;
    }

    @Override
    public void applyTransformation(float interpolatedTime, Transformation t) {
        // A negative override falls back to the frame time; for example, setInter(0.3f) makes
        // every frame draw at 0.3.
        float inter = this.inter < 0f ? interpolatedTime : this.inter;
        super.applyTransformation(inter, t);
        if (null != listener) {
            listener.interpolatedTime(inter);
            System.out.println("进度==" + inter);
        }
        float fromDegrees = 0f;
        float toDegrees = 0f;
        // ROTATE_DECREASE sweeps from 0 to 180 degrees, and ROTATE_INCREASE sweeps from 360 down
        // to 180.
        if (type == ROTATE_DECREASE) {
            fromDegrees = 0f;
            toDegrees = 180f;
        } else if (type == ROTATE_INCREASE) {
            fromDegrees = 360f;
            toDegrees = 180f;
        }
        float degress = fromDegrees + (toDegrees - fromDegrees) * inter;
        boolean isOverTurn = inter > 0.5f ? true : false;
        // Past halfway the angle drops by 180. For decrease at 0.75: 0 + 180 * 0.75 = 135, then
        // -45. For increase at 0.75: 360 - 135 = 225, then 45.
        if (isOverTurn) {
            degress -= 180f;
        }
        // Depth rises linearly to half of DEPTH_Z at 0.5 and falls back to 0 at the ends: at 0.25,
        // (0.5 - 0.25) * 310 = 77.5.
        float centerZ = 0.5f - Math.abs(inter - 0.5f);
        centerZ *= DEPTH_Z;
        Matrix matrix = t.getMatrix();
        // save and restore keep this frame's translate and rotate from piling onto the camera
        // state of later frames.
        camera.save();
        camera.translate(0f, 0f, centerZ);
        camera.rotateX(degress);
        camera.getMatrix(matrix);
        camera.restore();
        // Shifting before and after the camera matrix moves the rotation pivot from the origin to
        // (centerX, centerY).
        matrix.preTranslate(-centerX, -centerY);
        matrix.postTranslate(centerX, centerY);
    }

    public interface InterpolatedTimeListener {
        void interpolatedTime(float interpolatedTime);
    }
}
