/*
 * Listens on "/wifi/toggle" and, on each event, switches the Wi-Fi radio off or on depending on
 * whether a Wi-Fi network is connected.
 */
package com.valdetec.devicecarbon.features.debug;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.valdetec.framework.Feature;
import com.valdetec.framework.config.AndroidConfiguration;
import com.valdetec.framework.pubsub.Callback;
import com.valdetec.framework.pubsub.EventData;
import com.valdetec.util.AndroidUtil;

public class WifiToggleFeature extends Feature<AndroidConfiguration> implements Callback {

    @Override
    protected void onInit() {
        subscribe("/wifi/toggle", this);
    }

    @Override
    public void notify(String eventName, EventData eventData) throws Exception {

        // Turn Wifi off if it is connected, otherwise turn it on
        Context context = parent.configuration.getContext();
        ConnectivityManager connManager = AndroidUtil.getConnectivityManager(context);
        // This tests the connection, not the radio state. If Wi-Fi is on but not connected, the
        // value is false, so the next call asks to enable it and the radio stays on.
        boolean wifiEnabled = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState() == NetworkInfo.State.CONNECTED;
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        wifiManager.setWifiEnabled(!wifiEnabled);

    }
}
