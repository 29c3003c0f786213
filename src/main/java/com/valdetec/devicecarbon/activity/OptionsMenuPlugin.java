/*
 * Adds the app's main options menu to the host activity. Each recognized item is handled by
 * publishing a broker topic or by opening the debug tab screen. Refresh publishes
 * /activity/refresh, connect and ping both publish /signals/ping, and disconnect publishes
 * /signals/disconnect.
 */
package com.valdetec.devicecarbon.activity;

import android.app.Service;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.valdetec.devicecarbon.R;
import com.valdetec.framework.ActivityPluginHost;
import com.valdetec.framework.Application;
import com.valdetec.framework.ApplicationAwareActivity;
import com.valdetec.framework.config.Configuration;
import com.valdetec.util.KeyValueStore;

import javax.inject.Inject;
import javax.inject.Named;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OptionsMenuPlugin<TConfiguration extends Configuration> extends DeviceCarbonActivityPlugin<ApplicationAwareActivity, TConfiguration> {
    private static final Logger LOGGER = LoggerFactory.getLogger(OptionsMenuPlugin.class);
    @Inject @Named("settings") KeyValueStore<String, String> settings;

    @Override
    protected void onInit() {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Uses the host activity's inflater because the menu resource belongs to that activity.
        MenuInflater menuInflater = getActivity().getMenuInflater();
        menuInflater.inflate(R.menu.menu, menu);
        return true;
    }

    @Override
    public void onServiceConnected(Service sender, Application<TConfiguration> application) {
        // Only passes through to the empty base callback.
        super.onServiceConnected(sender, application);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.mi_refresh) {
            ((ActivityPluginHost) parent).broker.publish("/activity/refresh");

        } else if (item.getItemId() == R.id.mi_connect) {
            ((ActivityPluginHost) parent).broker.publish("/signals/ping");

        } else if (item.getItemId() == R.id.mi_disconnect) {
            ((ActivityPluginHost) parent).broker.publish("/signals/disconnect");

        } else if (item.getItemId() == R.id.mi_debug) {
            // Opens the tabbed screen that shows the carbon log, the signal server log and
            // database dumps.
            startActivity(DebugTabActivity.class);

        } else if (item.getItemId() == R.id.mi_ping) {
            ((ActivityPluginHost) parent).broker.publish("/signals/ping");

        } else {
            // Unrecognized items go to the base implementation, and its result is returned; every
            // handled branch falls through to return true.
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    private void startActivity(Class where) {
        // Builds an explicit intent from the host activity and launches it through that activity.
        Intent intent = new Intent(getActivity(), where);
        getActivity().startActivity(intent);
    }
}
