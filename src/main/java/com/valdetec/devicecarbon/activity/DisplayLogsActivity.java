package com.valdetec.devicecarbon.activity;

import android.app.Service;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.google.inject.Inject;
import com.valdetec.devicecarbon.DeviceCarbonService;
import com.valdetec.devicecarbon.R;
import com.valdetec.devicecarbon.app.DeviceCarbonConfiguration;
import com.valdetec.events.Observer;
import com.valdetec.framework.ApplicationAwareActivity;
import com.valdetec.important.Scheduler;
import com.valdetec.important.ScopedScheduler;
import com.valdetec.util.CollectionUtil;
import com.valdetec.util.FutureDateUtil;
import com.valdetec.util.StringUtil;
import com.valdetec.util.Toaster;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base log viewer. It reads lines from getLogFile and shows the newest first. While resumed, it
 * polls every 5 seconds through the scheduler.
 */
public abstract class DisplayLogsActivity<TConfiguration extends DeviceCarbonConfiguration> extends ApplicationAwareActivity<DisplayLogsActivity, Object, TConfiguration> {
    private static final Logger LOGGER = LoggerFactory.getLogger(DisplayLogsActivity.class);
    private ListView logListView;
    private List<String> logList;
    AsyncTask<Void,Void,List<String>> readLogTask;
    @Inject Scheduler scheduler;
    private ScopedScheduler scopedScheduler = null;
    private int lineNumber = 0;
    /**
     * Token of the most recent scheduled refresh. Completions carrying any other token are
     * ignored.
     */
    private String currentUUID;


    public DisplayLogsActivity() {
        super(DeviceCarbonService.class);
    }

    public DisplayLogsActivity(Class<? extends Service> serviceClass) {
        super(serviceClass);
    }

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
        setContentView(R.layout.logs_tab_activity);
    }

    /**
     * Set up for listening to the scheduler to update the log display
     */
    @Override
    protected void onResume() {
        super.onResume();
        // A fresh scheduler is made on every resume. onPause drops it, which also stops the
        // background task from rescheduling.
        synchronized (this) {
            scopedScheduler = new ScopedScheduler(scheduler, "refresh-logs|");
            scopedScheduler.onScheduleComplete(onScheduleComplete);

            currentUUID = UUID.randomUUID().toString();
            // The first refresh runs 1 second after resume, and later ones run 5 seconds apart.
            scopedScheduler.schedule(currentUUID, FutureDateUtil.inFuture(1, TimeUnit.SECONDS));
        }
    }

    /**
     * Stop the scheduled log refresh when the activity is paused.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Clearing the token makes late completions fail the match in onScheduleComplete. Nulling
        // the scheduler stops the read task from rescheduling.
        synchronized (this) {
            if (scopedScheduler != null) {
                scopedScheduler.cancel(currentUUID);
                currentUUID = null;
                scopedScheduler = null;
            }
        }
    }

    /**
     * Populate the options menu for this activity.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.logs_activity_options_menu, menu);

        return true;
    }

    /**
     * Handle options menu selection events.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        // A manual refresh also schedules a new token. The refresh that was already pending then
        // fires as a no-op, so only one polling chain continues.
        if (item.getItemId() == R.id.mi_refresh) {
            refreshLogsDisplay();
        } else if (item.getItemId() == R.id.mi_force_connect) {
            pluginHost.broker.publish("/signals/ping");
        } else if (item.getItemId() == R.id.mi_force_disconnect) {
            pluginHost.broker.publish("/signals/disconnect");
        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Required by ApplicationAwareActivity. This activity keeps no non-configuration state.
     */
    @Override
    protected Object newInstance() {
        // we don't actually need this
        return new Object();
    }

    /**
     * Gets the log lines added since the last read and displays them at the top of
     * the list (with the most recent message actually at the top of the
     * display).
     *
     * This should be called on the UI thread.
     */
    private void refreshLogsDisplay() {
        // A new task is built for each refresh. readLogTask holds only the latest one, and that is
        // the one onDestroy cancels.
        readLogTask = new AsyncTask<Void, Void, List<String>>() {
            @Override
            protected List<String> doInBackground(Void... voids) {
                String line;
                InputStream inputStream = null;
                InputStreamReader inputStreamReader;
                BufferedReader bufferedReader = null;
                LineNumberReader lineNumberReader = null;
                List<String> logLines = null;

                try {
                    inputStream = getLogFile();
                    // Returning here also skips the reschedule below. Polling then stops until the
                    // next resume or a manual refresh.
                    if (inputStream == null) {
                        return null;
                    }

                    inputStreamReader = new InputStreamReader(inputStream);
                    bufferedReader = new BufferedReader(inputStreamReader);
                    lineNumberReader = new LineNumberReader(bufferedReader);
                    logLines = new LinkedList<String>();

                    do {
                        line = lineNumberReader.readLine();
                        // After reading line n, getLineNumber returns n, so only lines beyond
                        // lineNumber are kept. Each kept line is prepended, leaving the newest
                        // first.
                        if (line != null && lineNumberReader.getLineNumber() > lineNumber) {
                            // Since we're going to display them in reverse order
                            // for easy viewing of the most recent entries at the
                            // top, insert it at the top of the list.  Figured it
                            // was easier than reversing the list.
                            logLines.add(0,line);
                        }
                    } while (line != null);

                    // At end of file this is the total line count, for example 125 for a 125-line
                    // file. If reading fails, this line is skipped and the same lines are tried
                    // again next time.
                    lineNumber = lineNumberReader.getLineNumber();
                } catch (IOException ex) {
                    LOGGER.error("==X Failed to read the debug log file!", ex);
                } catch (Exception ex) {
                    LOGGER.error("==X Failed to read the debug log file!", ex);
                } finally {
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException exIn) {
                            LOGGER.error("==X Failed to close debug log inputStream!", exIn);
                        }
                    }

                    if (bufferedReader != null) {
                        try {
                            bufferedReader.close();
                        } catch (IOException exIn) {
                            LOGGER.error("==X Failed to close debug log bufferedReader!", exIn);
                        }
                    }

                    if (lineNumberReader != null) {
                       try {
                           lineNumberReader.close();
                       } catch (IOException exIn) {
                           LOGGER.error("==X Failed to close debug log lineNumberReader!", exIn);
                       }
                    }
                }

                // reschedule the task to be run again
                try {
                    // The reschedule runs on the background thread after the read. The new token
                    // turns any older pending refresh into a no-op.
                    synchronized (DisplayLogsActivity.this) {
                        if (scopedScheduler != null) {
                            currentUUID = UUID.randomUUID().toString();
                            scopedScheduler.schedule(currentUUID, FutureDateUtil.inFuture(5, TimeUnit.SECONDS));
                        }
                    }
                } catch (Exception ex) {
                    LOGGER.error("Caught exception scheduling log refresh: " + ex);
                }

                // This is null when the stream could not be opened, and an empty list when nothing
                // new was found.
                return logLines;
            }

            @Override
            protected void onPostExecute(List<String> newLogLines) {
                // The toast appears only when nothing has ever been shown and nothing new arrived.
                if (CollectionUtil.isNullOrEmpty(newLogLines) && CollectionUtil.isNullOrEmpty(logList)) {
                    Toaster.forceShowShort(DisplayLogsActivity.this, "No log entries found, try to refresh!");
                    return;
                }

                // if old list is empty, set it to be the new list
                if (CollectionUtil.isNullOrEmpty(logList)) {
                    // The first non-empty batch becomes the backing list itself. The adapter is
                    // built on it, and later batches are inserted into it.
                    logList = newLogLines;
                }

                if (logListView == null) {
                    // get a pointer to the UI listview if we don't already have it
                    logListView = (ListView) findViewById(R.id.lv_logs);
                }

                ArrayAdapter<String> oldAdapter = (ArrayAdapter<String>) logListView.getAdapter();
                if (oldAdapter == null) {
                    // stick the log entries in the list
                    ArrayAdapter<String> adapter = new LogArrayAdapter(DisplayLogsActivity.this, R.layout.row_log_entry, logList);
                    logListView.setAdapter(adapter);
                } else {
                    // insert any new log entries in the list in reverse order - they will already be at the top
                    if (newLogLines != null) {
                        // Walking the batch from its end while inserting at index 0 keeps it
                        // newest-first on top. Example: batch [c, b] over [a] gives [c, b, a].
                        for (int ii=newLogLines.size()-1; ii >= 0; ii--) {
                            logList.add(0,newLogLines.get(ii));
                        }
                    }
                    // The adapter wraps logList, so changing the list and notifying is enough to
                    // update the view.
                    oldAdapter.notifyDataSetChanged();
                }

                super.onPostExecute(newLogLines);
            }
        };

        readLogTask.execute();
    }

    private Observer<String> onScheduleComplete = new Observer<String>() {
        @Override
        public void notify(Object sender, String item) {
            // Completions for stale tokens, from older or cancelled refreshes, are ignored.
            if (StringUtil.equals(item, currentUUID)) {
                refreshLogsDisplay();
            }
        }
    };

    @Override
    protected void onDestroy() {
        // A cancelled AsyncTask does not run onPostExecute, so a late result is not applied to a
        // destroyed activity.
        if (readLogTask != null && readLogTask.getStatus() != AsyncTask.Status.FINISHED) {
            readLogTask.cancel(true); // if it was still working in the background, flag it as cancelled
        }

        readLogTask = null; // let the GC get it
        super.onDestroy();
    }

    /**
     * Get an InputStream containing the debug log.  Subclasses that wish to display their debug logs
     * must implement this method.
     * @return InputStream to the desired debug log file (e.g., carbon log file, signal server log file).
     */
    protected abstract InputStream getLogFile() throws FileNotFoundException;
}
