/*
 * Shows a draggable image in its own window through WindowManager; Builder builds it, and the
 * constructor adds it to the window. A touch listener tracks the drag with shared points.
 * ACTION_DOWN records the grab offset and start point, ACTION_MOVE moves the window, and ACTION_UP
 * snaps it to the left or right screen edge, saves the position, and reports a click if the finger
 * barely moved. Positions persist through FloatViewHelper, so show() returns the view to where it
 * was last saved.
 */
package org.quatetix.library.views.floatview;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.ImageView;

import org.quatetix.library.R;
import org.quatetix.library.util.ConversionUtil;

public class FloatView {
    /**
     * Default width and height in dp, converted to pixels in init.
     */
    private static final int DEFAULT_SIZE = 72;
    public final static String KEY_START_X = "key_start_x";
    public final static String KEY_START_Y = "key_start_y";
    public final static String SHAREPREFERENCE_NAME = "flowview_share";

    private final WindowManager mWindowManager;
    private ImageView mImageView;
    private WindowManager.LayoutParams mWindowManagerParams;
    private OnFloatViewClickListener mOnFloatViewClickListener;
    private final Point mStartRelativePoint = new Point();//v内相对坐标
    /**
     * Raw pointer position at ACTION_DOWN, compared with mEndPoint on ACTION_UP to tell a tap from
     * a drag.
     */
    private final Point mStartPoint = new Point();
    /**
     * Latest pointer position: raw screen x, and raw y less the top of the visible display frame.
     */
    private final Point mEndPoint = new Point();

    protected FloatView(Context context, FloatViewParams fParams) {
        // mWindowManager must be set before init runs, because init reads the saved position with
        // the screen height as the default y.
        mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        init(context);
        // Builder values override the defaults set in init; a width or height left unset by the
        // builder keeps the default size.
        setFloatViewParams(fParams);
        mWindowManager.addView(mImageView, mWindowManagerParams);
    }

    public void show() {
        mImageView.setVisibility(View.VISIBLE);
        // Moves to the saved position and saves it again.
        updatePosition(getLastPosition());
    }

    public boolean isShown() {
        return mImageView.getVisibility() == View.VISIBLE;
    }

    public void show(int x, int y) {
        mImageView.setVisibility(View.VISIBLE);
        setPosition(x, y);
    }

    public void destory() {
        mWindowManager.removeView(mImageView);
        // The position is saved after the view is removed; mWindowManagerParams still holds the
        // last layout values.
        savePosition();
    }

    public void close() {
        mImageView.setVisibility(View.GONE);
        // The view is only hidden and its window stays added, so show() can bring it back.
        savePosition();
    }

    public int getWidth() {
        return mImageView.getWidth();
    }

    public int getHeight() {
        return mImageView.getHeight();
    }

    public void setImageResource(int resourceId) {
        mImageView.setImageResource(resourceId);
    }

    private void setFloatViewParams(FloatViewParams fParams) {
        if (fParams.width != 0) {
            mWindowManagerParams.width = fParams.width;
        }
        if (fParams.height != 0) {
            mWindowManagerParams.height = fParams.height;
        }
        // Type and flags are always replaced, and the builder's defaults match those set in init.
        mWindowManagerParams.type = fParams.windowType;
        mWindowManagerParams.flags = fParams.windowFlag;

        if (fParams.onClickListener != null) {
            mOnFloatViewClickListener = fParams.onClickListener;
        }
    }

    /**
     * Coordinates larger than the screen size are clamped to it; smaller values, negatives
     * included, pass through. Unlike updatePosition(Point), this saves nothing.
     */
    private void setPosition(int x, int y) {
        int screenW = getScreenWidth();
        int screenH = getScreenHeight();
        if (x > screenW) {
            mWindowManagerParams.x = screenW;
        } else {
            mWindowManagerParams.x = x;
        }

        if (y > screenH) {
            mWindowManagerParams.y = screenH;
        } else {
            mWindowManagerParams.y = y;
        }

        mWindowManager.updateViewLayout(mImageView, mWindowManagerParams);
    }

    private void init(Context context) {
        mImageView = new ImageView(context);
        mImageView.setImageResource(R.drawable.floatview);
        mImageView.setOnTouchListener(createOnTouchListener());
        mWindowManagerParams = new LayoutParams();
        mWindowManagerParams.type = LayoutParams.TYPE_APPLICATION;
        mWindowManagerParams.format = PixelFormat.RGBA_8888;
        // The window neither takes focus nor blocks touches outside its bounds.
        mWindowManagerParams.flags = LayoutParams.FLAG_NOT_TOUCH_MODAL | LayoutParams.FLAG_NOT_FOCUSABLE;
        // With top-left gravity, x and y are offsets from the top-left corner.
        mWindowManagerParams.gravity = Gravity.TOP | Gravity.LEFT;
        // With nothing saved yet, the view starts 14 px from the left, at the screen height.
        Point point = getLastPosition();
        mWindowManagerParams.x = point.x;
        mWindowManagerParams.y = point.y;
        mWindowManagerParams.width = ConversionUtil.dip2px(mImageView.getContext(), DEFAULT_SIZE);
        mWindowManagerParams.height = ConversionUtil.dip2px(mImageView.getContext(), DEFAULT_SIZE);
    }

    private void checkListener(View v) {
        // A tap is a gesture that ends less than 5 px from its start on both axes. For example,
        // down at (100,200) and up at (103,198) counts as a click.
        if (Math.abs(mEndPoint.x - mStartPoint.x) < 5 && Math.abs(mEndPoint.y - mStartPoint.y) < 5) {
            if (mOnFloatViewClickListener != null) {
                mOnFloatViewClickListener.onClick(v);
            }
        }
    }

    private void savePosition() {
        FloatViewHelper.getInstance(mImageView.getContext()).setFloatViewLastPositionX(mWindowManagerParams.x);
        FloatViewHelper.getInstance(mImageView.getContext()).setFloatViewLastPositionY(mWindowManagerParams.y);
    }

    private Point getLastPosition() {
        Point point = new Point();
        point.x = FloatViewHelper.getInstance(mImageView.getContext()).getFloatViewLastPositionX(14);
        point.y = FloatViewHelper.getInstance(mImageView.getContext()).getFloatViewLastPositionY(getScreenHeight());
        return point;
    }

    private int getScreenWidth() {
        int screenWidth = 0;

        if (mWindowManager != null) {
            screenWidth = mWindowManager.getDefaultDisplay().getWidth();
        }
        return screenWidth;
    }

    private int getScreenHeight() {
        int screenHeight = 0;
        if (mWindowManager != null) {
            screenHeight = mWindowManager.getDefaultDisplay().getHeight();
        }
        return screenHeight;
    }

    private void updateLastPosition() {
        int screenWidth = getScreenWidth();

        // The view's left edge, pointer x less the grab offset, picks the side. On a 1080 px wide
        // screen, a pointer at 700 with offset 50 gives 650, which is past 540, so x becomes 1080;
        // otherwise x becomes 0. Only x snaps; y keeps its dragged value.
        if (mEndPoint.x - mStartRelativePoint.x > screenWidth / 2) {
            mWindowManagerParams.x = screenWidth;
        } else {
            mWindowManagerParams.x = 0;
        }
        mWindowManager.updateViewLayout(mImageView, mWindowManagerParams);
        savePosition();
    }

    private void updatePosition() {
        // Subtracting the grab offset keeps the same point of the view under the finger. Nothing
        // is saved until ACTION_UP.
        mWindowManagerParams.x = mEndPoint.x - mStartRelativePoint.x;
        mWindowManagerParams.y = mEndPoint.y - mStartRelativePoint.y;
        mWindowManager.updateViewLayout(mImageView, mWindowManagerParams);
    }

    private void updatePosition(Point point) {
        mWindowManagerParams.x = point.x;
        mWindowManagerParams.y = point.y;
        mWindowManager.updateViewLayout(mImageView, mWindowManagerParams);
        savePosition();
    }

    private OnTouchListener createOnTouchListener() {
        return new OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                Rect frame = new Rect();
                // Raw y is reduced by the top of the visible frame so pointer positions line up
                // with the window's y coordinate.
                mImageView.getWindowVisibleDisplayFrame(frame);
                mEndPoint.x = (int) event.getRawX();
                mEndPoint.y = (int) event.getRawY() - frame.top;
                switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    mStartRelativePoint.x = (int) event.getX();
                    mStartRelativePoint.y = (int) event.getY();
                    mStartPoint.x = mEndPoint.x;
                    mStartPoint.y = mEndPoint.y;
                    mImageView.setPressed(true);
                    break;
                case MotionEvent.ACTION_UP:
                    // The snap and save run before the click check; both read the same end point.
                    updateLastPosition();
                    checkListener(v);
                    mImageView.setPressed(false);
                    mImageView.postInvalidate();
                    break;
                case MotionEvent.ACTION_MOVE:
                    updatePosition();
                    break;
                }
                // Consuming every event keeps the MOVE and UP events of the gesture coming to this
                // listener.
                return true;
            }
        };
    }

    /**
     * Defaults match those set in init; a width or height of 0 keeps the default size.
     */
    public static class FloatViewParams {
        int width;
        int height;
        int windowType = LayoutParams.TYPE_APPLICATION;
        int windowFlag = LayoutParams.FLAG_NOT_TOUCH_MODAL | LayoutParams.FLAG_NOT_FOCUSABLE;
        OnFloatViewClickListener onClickListener;
    }

    /**
     * Each setter writes into the one FloatViewParams held by the builder. Every create call gets
     * the settings made so far and adds another window.
     */
    public static class Builder {
        private final FloatViewParams fParams = new FloatViewParams();

        public Builder setWidth(int width) {
            fParams.width = width;
            return this;
        }

        public Builder setHeight(int height) {
            fParams.height = height;
            return this;
        }

        public Builder setWindowType(int windowType) {
            fParams.windowType = windowType;
            return this;
        }

        public Builder setWindowFlag(int windowFlag) {
            fParams.windowFlag = windowFlag;
            return this;
        }

        public Builder setClickListener(OnFloatViewClickListener listener) {
            fParams.onClickListener = listener;
            return this;
        }

        public FloatView create(Context context) {
            return new FloatView(context, fParams);
        }
    }

    public interface OnFloatViewClickListener {
        void onClick(View view);
    }
}
