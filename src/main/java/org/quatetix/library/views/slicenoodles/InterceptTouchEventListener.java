package org.quatetix.library.views.slicenoodles;

import android.view.MotionEvent;

public interface InterceptTouchEventListener {

    /**
     * 是否需要拦截滑动事件
     * @param ev
     * @param x
     * @param y
     * @param isScrolling
     * @param touchDistance
     * @return true 拦截事件，将触发onTouchEvent()消耗事件的方法，false 不拦截事件交由子view处理
     */
    public boolean isIntercept(MotionEvent ev, float x, float y,
            boolean isScrolling, int touchDistance);
}
