/*
 * Stores the floating view's last x and y in the "app_cache" shared preferences under FloatView's
 * key names. A single instance is kept, holding the Context from the first getInstance call;
 * contexts passed later are ignored. Getters return the given default when nothing is saved, and
 * setters write with commit, which waits for the write to finish.
 */
package org.quatetix.library.views.floatview;

import android.content.Context;

public final class FloatViewHelper {

    private static final String APP_CACHE_PREFERENCE = "app_cache";
    private static FloatViewHelper sInstance;
    private final Context mContext;

    private FloatViewHelper(Context context) {
        mContext = context;
    }

    /**
     * Synchronized so that concurrent first calls still create only one instance.
     */
    public synchronized static FloatViewHelper getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new FloatViewHelper(context);
        }
        return sInstance;
    }

    public int getFloatViewLastPositionX(int value) {
        return mContext.getSharedPreferences(APP_CACHE_PREFERENCE, Context.MODE_PRIVATE).getInt(FloatView.KEY_START_X, value);
    }

    public int getFloatViewLastPositionY(int value) {
        return mContext.getSharedPreferences(APP_CACHE_PREFERENCE, Context.MODE_PRIVATE).getInt(FloatView.KEY_START_Y, value);
    }

    public void setFloatViewLastPositionX(int x) {
        mContext.getSharedPreferences(APP_CACHE_PREFERENCE, Context.MODE_PRIVATE).edit().putInt(FloatView.KEY_START_X, x).commit();
    }

    public void setFloatViewLastPositionY(int y) {
        mContext.getSharedPreferences(APP_CACHE_PREFERENCE, Context.MODE_PRIVATE).edit().putInt(FloatView.KEY_START_Y, y).commit();
    }
}
