/*
 * Turns each platform CONNECTIVITY_ACTION broadcast into one of two app broadcasts,
 * ACTION_NETWORK_UP or ACTION_NETWORK_DOWN. Each carries a "status" extra that joins the failover
 * flag, the reason and the network states. registerRouting connects those broadcasts to pub/sub by
 * registering plugin factories. Their IntentComponents read the received-intent topic, convert the
 * intent with NetworkConnectivityIntentConverter and publish the status under the connectivity
 * topics.
 */
package com.valdetec.signals;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.valdetec.framework.IntentComponent;
import com.valdetec.framework.Plugin;
import com.valdetec.framework.config.PluginRegistry;
import com.valdetec.util.Factory;
import com.valdetec.util.StringUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Listens for: <action android:name="android.net.conn.CONNECTIVITY_CHANGE"/>
 * And publishes subscribe events for:
 *
 * "/network/connectivity/up"
 * "/network/connectivity/down"
 */
@Deprecated
public class NetworkConnectivityReceiver extends BroadcastReceiver {

	private static final Logger LOGGER = LoggerFactory.getLogger(NetworkConnectivityReceiver.class);

	public static final String DEFAULT_INTENT_URI = "/intent/received/";
	public static final String DEFAULT_PLUGIN_URI = "/app";

	public static final String ACTION_NETWORK_UP = "com.valdetec.signals.NETWORK_UP";
	public static final String ACTION_NETWORK_DOWN = "com.valdetec.signals.NETWORK_DOWN";

	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();

		// Any other action is ignored, and nothing is broadcast.
		if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
			boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, Boolean.FALSE);
			NetworkInfo mNetworkInfo = (NetworkInfo) intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
			NetworkInfo mOtherNetworkInfo = (NetworkInfo) intent.getParcelableExtra(ConnectivityManager.EXTRA_OTHER_NETWORK_INFO);
			final String reason = intent.getStringExtra(ConnectivityManager.EXTRA_REASON);
			final boolean isFailOver = intent.getBooleanExtra(ConnectivityManager.EXTRA_IS_FAILOVER, false);

			String status;

			final String failOverLog = "FailOver: " + isFailOver;
			LOGGER.debug(failOverLog);
			final String reasonLog = "Reason: " + reason;
			LOGGER.debug(reasonLog);
			// The primary network info is used without a null check, so the broadcast must carry
			// EXTRA_NETWORK_INFO. The other network info may be absent and is checked below.
			final String networkInfoLog = "3G/4G: " + mNetworkInfo.toString();
			LOGGER.debug(networkInfoLog);
			final String networkTypeLog = "(" + mNetworkInfo.getType() + ") 3G/4G:" +  mNetworkInfo.getState();
			LOGGER.debug(networkTypeLog);

			// Example status: "FailOver: false Reason: null 3G/4G: ... (1) 3G/4G:CONNECTED". The
			// WIFI pieces are appended when a second network is reported.
			status = StringUtil.join(failOverLog, " ", reasonLog, " ", networkInfoLog, " ", networkTypeLog);

			if (mOtherNetworkInfo != null) {
				final String otherNetworkLog = "WIFI: " + mOtherNetworkInfo.toString();
				LOGGER.debug(otherNetworkLog);
				final String otherNetworkTypeLog = "(" + mOtherNetworkInfo.getType() + ") WIFI:" +  mOtherNetworkInfo.getState();
				LOGGER.debug(otherNetworkTypeLog);
				status = StringUtil.join(status, " ", otherNetworkLog, " ", otherNetworkTypeLog);
			}

			// No connectivity overrides the network states: DOWN is sent even if an info object
			// reports CONNECTED.
			if (noConnectivity) {
				//Connectivity is down....
				LOGGER.debug("Connectivity: NONE");

				Intent networkIntent = new Intent(ACTION_NETWORK_DOWN);
				networkIntent.putExtra("status", status);
				context.sendBroadcast(networkIntent);
			} else {
				// UP requires the primary network to be CONNECTED and the other network to be
				// absent or CONNECTED. Example: primary CONNECTED with other DISCONNECTED during a
				// failover falls to the else branch and sends DOWN with the switch note appended.
				if (mNetworkInfo.getState().equals(NetworkInfo.State.CONNECTED) && (mOtherNetworkInfo == null || mOtherNetworkInfo.getState().equals(NetworkInfo.State.CONNECTED))) {
					//Connectivity is up.
					LOGGER.debug("Connectivity: UP");

					Intent networkIntent = new Intent(ACTION_NETWORK_UP);
					networkIntent.putExtra("status", status);
					context.sendBroadcast(networkIntent);
				} else {
					//We're switching to a new network.
					String networkSwitchLog = "Connectivity: DOWN, then UP (Switch Networks)";
					LOGGER.debug(networkSwitchLog);
					status = StringUtil.join(status, " ", networkSwitchLog);

					Intent networkIntent = new Intent(ACTION_NETWORK_DOWN);
					networkIntent.putExtra("status", status);
					context.sendBroadcast(networkIntent);
				}
			}
		}
	}

	/**
	 * Both factories register under the same "/app" uri. Each creates an IntentComponent that
	 * listens on "/intent/received/" plus one action and republishes under its own topic, so up
	 * and down events arrive on separate topics.
	 */
	public static void registerRouting(PluginRegistry pluginRegistry) {
		pluginRegistry.register(DEFAULT_PLUGIN_URI, new Factory<Plugin>() {
			@Override
			public Plugin create() {
				return new IntentComponent<>(DEFAULT_INTENT_URI + ACTION_NETWORK_UP, new NetworkConnectivityIntentConverter(), "/network/connectivity/up");
			}
		});
		pluginRegistry.register(DEFAULT_PLUGIN_URI, new Factory<Plugin>() {
			@Override
			public Plugin create() {
				return new IntentComponent<>(DEFAULT_INTENT_URI + ACTION_NETWORK_DOWN, new NetworkConnectivityIntentConverter(), "/network/connectivity/down");
			}
		});
	}
}
