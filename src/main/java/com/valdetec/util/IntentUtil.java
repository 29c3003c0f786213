/*
 * Subscribes a caller-supplied broadcast receiver to connectivity-change broadcasts by registering
 * it on the given context with a one-action filter.
 */
package com.valdetec.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

public class IntentUtil {

  public static final String ANDROID_NET_CONN_CONNECTIVITY_CHANGE = "android.net.conn.CONNECTIVITY_CHANGE";
  
  public static void onNetworkConnectivityChange(Context context, BroadcastReceiver broadcastReceiver) {
    context.registerReceiver(broadcastReceiver, filter(ANDROID_NET_CONN_CONNECTIVITY_CHANGE));
  }

  /**
   * Builds a filter that matches exactly the one given action string.
   */
  public static IntentFilter filter(String actionSignature) {
    IntentFilter filter = new IntentFilter();
    filter.addAction(actionSignature);
    return filter;
  }

}
