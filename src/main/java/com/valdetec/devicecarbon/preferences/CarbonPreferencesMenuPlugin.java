/*
 * Adds a preferences item to a host activity's options menu and opens CarbonPreferencesActivity
 * when that item is picked. Other menu items are passed to the base plugin.
 */
package com.valdetec.devicecarbon.preferences;

import android.app.Service;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

import com.valdetec.devicecarbon.R;
import com.valdetec.devicecarbon.activity.DeviceCarbonActivityPlugin;
import com.valdetec.framework.Application;
import com.valdetec.framework.ApplicationAwareActivity;
import com.valdetec.framework.config.Configuration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CarbonPreferencesMenuPlugin<TConfiguration extends Configuration> extends DeviceCarbonActivityPlugin<ApplicationAwareActivity, TConfiguration> {

    private static final Logger LOGGER = LoggerFactory.getLogger(CarbonPreferencesMenuPlugin.class);

    /**
     * Needs no setup; the plugin only reacts to menu callbacks.
     */
    @Override
    protected void onInit() {

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates into the menu the framework hands in; returning true lets the menu be shown.
        getActivity().getMenuInflater().inflate(R.menu.preferences_activity_menu, menu);
        return true;
    }

    @Override
    public void onServiceConnected(Service service, Application<TConfiguration> application) {
        super.onServiceConnected(service, application);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean result = true;
        if (itemId == R.id.mi_preferences_activity) {
            LOGGER.debug("User clicked preferences.");
            // Started for a result with request code 1, so a result handler in the host activity
            // can recognise it.
            Intent settingsActivity = new Intent(super.getActivity(), CarbonPreferencesActivity.class);
            super.getActivity().startActivityForResult(settingsActivity, 1);
        } else {
            LOGGER.debug("Unknown menu option");
            // Items this plugin does not own get the base class's answer instead of being
            // consumed.
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }
}
