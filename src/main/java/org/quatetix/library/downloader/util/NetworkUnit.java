package org.quatetix.library.downloader.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The state of the device's networks.
 */
public class NetworkUnit
{
  /**
   * @return whether some network is connected
   */
  public static boolean isNetworkAvailable(Context context)
  {
    // Null when no network is the default. A network still connecting does not count.
    NetworkInfo info = getConnectivityManager(context).getActiveNetworkInfo();
    return (info != null) && (info.isConnected());
  }

  /**
   * @return whether a WiFi network is connected
   */
  public static boolean isWifi(Context context)
  {
    // Null on devices that have no WiFi.
    NetworkInfo info = getConnectivityManager(context).getNetworkInfo(ConnectivityManager.TYPE_WIFI);
    return (info != null) && (info.isConnected());
  }

  private static ConnectivityManager getConnectivityManager(Context context)
  {
    // Reading network state needs the ACCESS_NETWORK_STATE permission.
    return (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
  }
}
