/*
 * Log viewer activity that keeps the DisplayLogsActivity screen but reads its log from the
 * app-private file carbonDebug.log.
 */
package com.valdetec.devicecarbon.activity;

import android.app.Service;

import com.valdetec.devicecarbon.app.DeviceCarbonConfiguration;

import java.io.FileNotFoundException;
import java.io.InputStream;

public class CarbonDisplayLogsActivity<TConfiguration extends DeviceCarbonConfiguration> extends DisplayLogsActivity<TConfiguration> {


    public CarbonDisplayLogsActivity() {
        super();
    }

    public CarbonDisplayLogsActivity(Class<? extends Service> serviceType) {
        super(serviceType);
    }

    @Override
    protected InputStream getLogFile() throws FileNotFoundException {
        // openFileInput looks in the app's private files directory and throws
        // FileNotFoundException when the log has not been written yet.
        return openFileInput("carbonDebug.log");
    }

}
