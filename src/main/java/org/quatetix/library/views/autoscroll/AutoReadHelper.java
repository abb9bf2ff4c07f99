package org.quatetix.library.views.autoscroll;

import android.os.Handler;
import android.os.Message;
import android.widget.ScrollView;

/**
 * Scrolls the view down 1 px every 30 ms until it stops moving.
 */
public class AutoReadHelper {
    private ScrollView mScollView;

    public AutoReadHelper(ScrollView scrollView) {
        mScollView = scrollView;
    }

    public void startRead() {
        // Also reached by a second startRead call, which queues another message chain; call
        // stopRead first to keep a single chain.
        handler.sendEmptyMessage(0);
    }

    public void stopRead() {
        handler.removeMessages(0);
    }

    private Handler handler = new Handler() {
        // Last observed scroll offset; starts at -1 so the first tick always schedules the next
        // one.
        private int mLast = -1;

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
