/*
 * Queries the ConnectivityManager through the application context on every call, so each answer
 * reflects the active network at that moment and nothing is cached.
 */
package com.SolviLin.Ringtones.Mobile.Legends.Offline;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** What the device's active network allows; callable from any thread. */
public final class NetworkState {

  private NetworkState() {
  }

  /** True when a network is connected. */
  public static boolean isAvailable() {
    NetworkInfo info = activeNetwork();
    return info != null && info.isConnected();
  }

  /** True when the connected network is Wi-Fi. */
  public static boolean isWifi() {
    NetworkInfo info = activeNetwork();
    return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
  }

  /** True when queued downloads may start: a network is connected. */
  public static boolean isDownloadAllowed() {
    // The connection type is not checked, so mobile data allows downloads as well as Wi-Fi.
    return isAvailable();
  }

  private static NetworkInfo activeNetwork() {
    ConnectivityManager manager = (ConnectivityManager) RingtonesApplication.getAppContext()
        .getSystemService(Context.CONNECTIVITY_SERVICE);
    // getActiveNetworkInfo() returns null when no network is active, which every caller reads as
    // false.
    return manager.getActiveNetworkInfo();
  }
}
