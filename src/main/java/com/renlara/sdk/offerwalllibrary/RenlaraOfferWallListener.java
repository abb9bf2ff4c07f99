package com.renlara.sdk.offerwalllibrary;

/**
 * 回调，监听接口
 *
 */
public interface RenlaraOfferWallListener<T> {
    /**
     * 错误
     *
     * @param what
     *            错误码
     * @param msg
     *            错误信息
     */
    void onError(int what, String msg);

    /**
     * 成功的回调
     *
     * @param t
     *            泛型对象
     */
    void onSucceed(T t);
}
