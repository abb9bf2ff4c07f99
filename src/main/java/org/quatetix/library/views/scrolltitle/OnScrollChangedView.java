/*
 * Docks a title view at the top of a scroll view. On every scroll it compares the screen Y of the
 * scrolled inner container with the ScrollView's own top, then moves the title view between the
 * inner container and a fixed top container. setup() must run before the first scroll, because
 * onScrollChanged uses all three stored views. The title only moves when it is not already a child
 * of the target, so repeated scroll events in the same region change nothing.
 */
package org.quatetix.library.views.scrolltitle;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

/**
 * 可监听滚动事件的ScrolView
 * 如果ScrollView内部容器移动被移出ScrolView自身范围，
 * 则将TitleBar从内部容器移动到不动的顶部容器
 * 这样可以达到TitleBar停靠到顶部的效果
 *
 */
public class OnScrollChangedView extends ScrollView {

    /**
     * Set only through setup(), so these stay null until it is called.
     */
    private ViewGroup mInnerContainer;
    private ViewGroup mTopContainer;
    private View mScrollTitle;

    /**
     * 构造方法
     * @param context
     */
    public OnScrollChangedView(Context context) {
        super(context);
    }

    /**
     * 构造方法
     * @param context
     * @param attrs
     */
    public OnScrollChangedView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 构造方法
     * @param context
     * @param attrs
     * @param defStyle
     */
    public OnScrollChangedView(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * 初始化
     * @param innerContainer 内部容器
     * @param topContainer 顶部容器
     * @param scrollTitle 不动的Title容器
     */
    public void setup(ViewGroup innerContainer, ViewGroup topContainer,
            View scrollTitle) {
        mInnerContainer = innerContainer;
        mTopContainer = topContainer;
        mScrollTitle = scrollTitle;

    }

    /**
     * Example: with the ScrollView top at screen y 200 and the inner container at 210, the title
     * stays inside. After a 10 pixel scroll the container reaches 200, and because equality counts
     * as scrolled out, the title moves to the top container.
     */
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        // 获取内部容器位置
        int innerContainerLocation[] = new int[2];
        mInnerContainer.getLocationOnScreen(innerContainerLocation);
        int innerLocationY = innerContainerLocation[1];

        // 获取ScrollView位置
        int scrollViewLocation[] = new int[2];
        getLocationOnScreen(scrollViewLocation);
        int locationY = scrollViewLocation[1];

        // 如果超出ScrolView，则移动到不动的顶部容器
        if (innerLocationY <= locationY) {
            boolean inTop = hasChild(mTopContainer, mScrollTitle);

            if (!inTop) {
                // Removal comes first, since a view that still has a parent cannot be added to
                // another ViewGroup.
                mInnerContainer.removeView(mScrollTitle);
                mTopContainer.addView(mScrollTitle, LayoutParams.WRAP_CONTENT,
                        LayoutParams.WRAP_CONTENT);
            }
        }
        // 如果没有超出ScrolView，则移动到内部容器
        else {
            boolean inScroll = hasChild(mInnerContainer, mScrollTitle);

            if (!inScroll) {
                mTopContainer.removeView(mScrollTitle);
                // The title is appended after the inner container's other children with
                // WRAP_CONTENT both ways, so its earlier index and layout params are not restored.
                mInnerContainer.addView(mScrollTitle, LayoutParams.WRAP_CONTENT,
                        LayoutParams.WRAP_CONTENT);
            }
        }

    }

    /**
     * 判断容器中是否包含该子Veiw
     * @param parent 容器
     * @param view 子Veiw
     * @return true-包含，false-不包含
     */
    protected boolean hasChild(ViewGroup parent, View view) {
        // Only the direct parent counts, so a title nested deeper inside the container reads as
        // absent.
        return parent == view.getParent();
    }
}
