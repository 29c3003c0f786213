/*
 * Displays the signal server debug log by handing its stream to the shared log viewer base class.
 */
package com.valdetec.devicecarbon.activity;

import android.app.Service;

import com.valdetec.devicecarbon.app.DeviceCarbonApplication;
import com.valdetec.devicecarbon.app.DeviceCarbonConfiguration;

import java.io.FileNotFoundException;
import java.io.InputStream;

public class SignalServerDisplayLogsActivity<TConfiguration extends DeviceCarbonConfiguration> extends DisplayLogsActivity<TConfiguration> {

    public SignalServerDisplayLogsActivity() {

    }

    public SignalServerDisplayLogsActivity(Class<? extends Service> serviceClass) {
        super(serviceClass);
    }

    @Override
    protected InputStream getLogFile() throws FileNotFoundException {
        // Opens the file by name from the app's private files directory; if it does not exist yet,
        // openFileInput throws FileNotFoundException to the caller.
        return openFileInput(DeviceCarbonApplication.SIGNAL_SERVER_LOG);
    }
}
