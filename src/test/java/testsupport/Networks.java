/*
 * Turns Robolectric's simulated connectivity off for tests by editing the shadows of the context's
 * ConnectivityManager and its NetworkInfo objects.
 */
package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** Switches Robolectric's networks off. */
public final class Networks {

    private Networks() {
    }

    /** Every network disconnected, and none active. */
    public static void allOff(Context context) {
        ConnectivityManager manager = manager(context);
        for (NetworkInfo info : manager.getAllNetworkInfo()) {
            shadowOf(info).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
        }
        // Each NetworkInfo was only marked disconnected above; clearing the active network as well
        // means callers asking for it get null.
        shadowOf(manager).setActiveNetworkInfo(null);
    }

    /** The WiFi network disconnected; the mobile one stays. */
    public static void wifiOff(Context context) {
        NetworkInfo wifi = manager(context).getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (wifi != null) {
            // Only this network's status changes; the active network info is left as it was.
            shadowOf(wifi).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
        }
    }

    private static ConnectivityManager manager(Context context) {
        return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }
}
