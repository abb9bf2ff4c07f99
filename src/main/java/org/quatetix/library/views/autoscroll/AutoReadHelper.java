package org.quatetix.library.views.autoscroll;

import android.os.Handler;
import android.os.Message;
import android.widget.ScrollView;

/**
 * Scrolls the view down 1 px every 30 ms until it stops moving.
 */
public class AutoReadHelper {
    private ScrollView mScollView;
    // Last observed scroll offset; -1 at the start of a run so the first tick always schedules
    // the next one.
    private int mLast = -1;

    public AutoReadHelper(ScrollView scrollView) {
        mScollView = scrollView;
    }

    public void startRead() {
        // Starts a fresh run: a single message chain, from no observed offset.
        handler.removeMessages(0);
        mLast = -1;
        handler.sendEmptyMessage(0);
    }

    public void stopRead() {
        handler.removeMessages(0);
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (null != mScollView) {
                mScollView.smoothScrollBy(0, 1);
                // When the offset no longer changes, the bottom is reached and the loop ends
                // without rescheduling.
                if (mLast != mScollView.getScrollY()) {
                    handler.sendEmptyMessageDelayed(0, 30);
                    mLast = mScollView.getScrollY();
                }
            }
        }
    };
}
