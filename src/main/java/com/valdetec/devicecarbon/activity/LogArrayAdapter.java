package com.valdetec.devicecarbon.activity;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * Shows the log lines, one per row_log_entry TextView, in the order of the list it wraps.
 */
public class LogArrayAdapter extends ArrayAdapter<String> {

    public LogArrayAdapter(Context context, int textViewResourceId, List<String> logLines) {
        super(context, textViewResourceId, logLines);
    }
}
