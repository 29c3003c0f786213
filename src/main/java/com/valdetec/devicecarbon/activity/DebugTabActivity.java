package com.valdetec.devicecarbon.activity;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;

/**
 * Debug screen with three tabs. Each tab runs its own activity (Carbon logs, Signal Server logs,
 * DB dumps), launched from a separate explicit Intent.
 */
public class DebugTabActivity extends TabActivity {


    /**
     * Called when the activity is first created.
     *
     * @param savedInstanceState If the activity is being re-initialized after previously being shut down then this
     *                           Bundle contains the data it most recently supplied in onSaveInstanceState(Bundle).
     *                           <b>Note: Otherwise it is null.</b>
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // No content view is set, so TabActivity supplies its default tab layout when the host is
        // first requested.
        TabHost tabHost = getTabHost();  // The activity TabHost
        TabHost.TabSpec spec;  // Reusable TabSpec for each tab
        Intent intent;  // Reusable Intent for each tab

        // Create an Intent to launch an Activity for the tab (to be reused)
        intent = new Intent().setClass(this, CarbonDisplayLogsActivity.class);

        // Initialize a TabSpec for each tab and add it to the TabHost
        spec = tabHost.newTabSpec("one").setIndicator("Carbon Logs")
                .setContent(intent);
        tabHost.addTab(spec);

        // Do the same for SignalServer logs tab

        intent = new Intent().setClass(this, SignalServerDisplayLogsActivity.class);
        // The tag string identifies the tab inside the TabHost, and the indicator is only the
        // visible label. Keep the tags distinct from one another.
        spec = tabHost.newTabSpec("two").setIndicator("Signal Server Logs")
                .setContent(intent);
        tabHost.addTab(spec);


        // Do the same for the database dumps tab
        intent = new Intent().setClass(this, DatabaseDumpActivity.class);
        spec = tabHost.newTabSpec("three").setIndicator("DB Dumps")
                .setContent(intent);
        tabHost.addTab(spec);
    }


}
