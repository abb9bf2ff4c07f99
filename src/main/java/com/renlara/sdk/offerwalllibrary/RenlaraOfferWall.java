/*
 * Static entry points for the offer wall SDK, each forwarding to a singleton. OfferWallManager
 * handles init, open, close, destroy and the activated and close listeners. PointManager handles
 * reading and spending points, and OfferWallConfig holds the platform and user IDs.
 * OfferWallActivity shows the wall only when OfferWallConfig reports ready, and on destroy it
 * calls the close listener set here. The class keeps no state of its own.
 */
package com.renlara.sdk.offerwalllibrary;

import android.content.Context;

import com.renlara.sdk.offerwalllibrary.entity.Point;
import com.renlara.sdk.offerwalllibrary.manager.OfferWallManager;
import com.renlara.sdk.offerwalllibrary.manager.PointManager;
import com.renlara.sdk.offerwalllibrary.other.OfferWallConfig;

/**
 * 积分墙对外接口统一入口类
 *
 */
public class RenlaraOfferWall {
    /**
     * 关闭积分墙
     *
     * @param activity
     *            Context
     */
    public static final void close(Context activity) {
        // OfferWallActivity registers a receiver for OfferWallManager.ACTION_CLOSE while it is
        // showing.
        OfferWallManager.getInstance().close(activity);
    }

    /**
     * SDK销毁
     */
    public static final void destroy(Context context) {
        OfferWallManager.getInstance().destroy(context);
    }

    /**
     * 获得积分
     *
     * @param listener
     *            RenlaraOfferWallListener<Point> 返回的Object对象为Point积分信息
     */
    public static final void getPoint(RenlaraOfferWallListener<Point> listener) {
        // Nothing is returned here; the Point or an error arrives only through the listener.
        PointManager.getInstance().getPoint(listener);
    }

    /**
     * SDK初始化
     */
    public static final void init(Context context) {
        OfferWallManager.getInstance().init(context);
    }

    /**
     * 打开积分墙
     *
     * @param activity
     *            Context
     * @param listener
     *            监听器
     */
    public static final void open(Context activity,
                                  RenlaraOfferWallListener<Void> listener) {
        OfferWallManager.getInstance().open(activity, listener);
    }

    /**
     * 设置广告软件已激活的监听器
     *
     * @param listener
     *            RenlaraOfferWallListener<Point> 返回Point积分信息
     */
    public static final void setOnActivatedListener(
            RenlaraOfferWallListener<Point> listener) {
        OfferWallManager.getInstance().setActivatedListener(listener);
    }

    /**
     * 设置广告墙关闭的监听器
     *
     * @param listener
     *            RenlaraOfferWallListener<Void>
     */
    public static final void setOnCloseListener(
            RenlaraOfferWallListener<Void> listener) {
        // OfferWallActivity.onDestroy calls onSucceed(null) on this listener each time the wall
        // screen is destroyed.
        OfferWallManager.getInstance().setCloseListener(listener);
    }

    /**
     * 设置游戏或应用的平台标识ID
     *
     * @param platformId
     *            平台标识ID
     */
    public static final void setPlatformId(String platformId) {
        // Stored in OfferWallConfig, the same singleton whose isReady and getUrl OfferWallActivity
        // reads when it opens.
        OfferWallConfig.getInstance().setPlatformId(platformId);
    }

    /**
     * 设置用户的唯一ID
     *
     * @param userId
     *            用户ID
     */
    public static void setUserId(String userId) {
        OfferWallConfig.getInstance().setUserId(userId);
    }

    /**
     * 应用扣除积分
     *
     * @param count
     *            扣除的积分数
     * @param orderId
     *            订单ID
     * @param listener
     *            RenlaraOfferWallListener<Point> 返回的Object对象为 Point积分信息
     */
    public static final void usePoint(int count, String orderId,
                                      RenlaraOfferWallListener<Point> listener) {
        // count and orderId pass straight through to PointManager, and the result comes back only
        // through the listener.
        PointManager.getInstance().usePoint(count, orderId, listener);
    }
}
