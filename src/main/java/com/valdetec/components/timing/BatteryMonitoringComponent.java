/*
 * Tracks the battery level for other code by storing each ACTION_BATTERY_CHANGED level in the
 * default shared preferences under BATTERY_LEVEL_KEY, where TimingBroadcastReceiver reads it.
 */
package com.valdetec.components.timing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.preference.PreferenceManager;
import android.util.Log;

import com.valdetec.framework.Application;
import com.valdetec.framework.Component;
import com.valdetec.framework.config.AndroidConfiguration;
import com.valdetec.framework.pubsub.Callback;
import com.valdetec.framework.pubsub.EventData;

public class BatteryMonitoringComponent extends Component<Application<AndroidConfiguration>> implements Callback {
	
	public static final String BATTERY_LEVEL_KEY = "com.valdetec.timing.BATTERY_LEVEL";

	@Override
	protected void onInit() {
		parent.configuration.context.registerReceiver(BATTERY_CHANGED_RECEIVER, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		// Writes -1 as an unknown level right after registering; the receiver replaces it when a
		// battery broadcast is delivered, and readers also default to -1.
		putCurrentLevel(parent.configuration.context, -1);
	}

	@Override
	public void notify(String uri, EventData eventData) throws Exception {
	}
	
	private final BroadcastReceiver BATTERY_CHANGED_RECEIVER = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The level is stored as delivered, without scaling by EXTRA_SCALE; a missing extra is
			// stored as 0.
			final int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
			Log.d(BatteryMonitoringComponent.class.getSimpleName(), "Battery level " + level);
			putCurrentLevel(context, level);
		}
	};
	
	private void putCurrentLevel(Context context, int level) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putInt(BATTERY_LEVEL_KEY, level);
		// commit writes synchronously, so the value is persisted before onReceive returns.
		editor.commit();
	}

}
