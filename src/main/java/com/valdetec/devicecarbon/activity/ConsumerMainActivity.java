/*
 * Main screen that shows three setup steps, session, contact sync and message sync, as spinners
 * that turn into check marks. Once all three are stored as done, it shows the main image and
 * records the account as initialized. onStart subscribes to broker topics whose events mark steps
 * done without re-checking settings. onResume re-derives every indicator from the stored settings.
 * A connection bar shows the signal connection state, and a gesture overlay over the whole layout
 * opens the debug screen.
 */
package com.valdetec.devicecarbon.activity;

import android.app.Service;
import android.content.Intent;
import android.gesture.Gesture;
import android.gesture.GestureLibraries;
import android.gesture.GestureLibrary;
import android.gesture.GestureOverlayView;
import android.gesture.Prediction;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valdetec.android.ui.NonConfigurationObjects;
import com.valdetec.devicecarbon.DeviceCarbonService;
import com.valdetec.devicecarbon.R;
import com.valdetec.devicecarbon.app.DeviceCarbonConfiguration;
import com.valdetec.devicecarbon.preferences.CarbonPreferencesMenuPlugin;
import com.valdetec.devicecarbon.ui.SpinnerWebView;
import com.valdetec.framework.ApplicationAwareActivity;
import com.valdetec.framework.Plugin;
import com.valdetec.framework.pubsub.Callback;
import com.valdetec.framework.pubsub.EventData;
import com.valdetec.framework.pubsub.EventDataUtil;
import com.valdetec.signals.SignalServicePreferences;
import com.valdetec.util.KeyValueStore;
import com.valdetec.util.PreferencesUtil;
import com.valdetec.util.StringUtil;

import java.util.ArrayList;
import java.util.Collection;

import javax.inject.Inject;
import javax.inject.Named;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConsumerMainActivity extends ApplicationAwareActivity<ConsumerMainActivity, Object, DeviceCarbonConfiguration> implements GestureOverlayView.OnGesturePerformedListener {

    private static final Logger LOGGER = LoggerFactory.getLogger(ConsumerMainActivity.class);
    /**
     * Loaded from a raw resource in onCreate and used by onGesturePerformed to score each drawn
     * gesture.
     */
    private GestureLibrary gestureLib;

    /**
     * Read only for the CONNECTION flag that sets the connection bar's initial state.
     */
    @Inject
    @Named("preferences")
    KeyValueStore<SignalServicePreferences, String> preferences;

    /**
     * Holds the sessionKey, contactsSynced, messagesSynced and accountInitialized entries;
     * updateMainView writes accountInitialized.
     */
    @Inject
    @Named("settings")
    KeyValueStore<String, String> settings;

    /**
     * Takes the first entry of the event data as the connected flag and redraws the connection bar
     * from it.
     */
    private Callback updateConnectivityViewsCallback = new Callback() {
        @Override
        public void notify(String action, EventData eventData) throws Exception {
            updateConnectivityViews(EventDataUtil.getBoolean(eventData, 0));
        }
    };

    private View.OnClickListener connectionBarOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Attached to the connection bar by updateMainView, and only once a session key
            // exists.
            pluginHost.broker.publish("/signals/ping");
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        /**
         * Allow gesture detection on the inflated view
         */
        GestureOverlayView gestureOverlayView = new GestureOverlayView(this);
        // The gesture trail is not drawn, so recognition happens without visual feedback.
        gestureOverlayView.setGestureVisible(false);

        // Inflated without a parent so it can be added to the overlay, which becomes the
        // activity's content view.
        View inflate = getLayoutInflater().inflate(R.layout.consumer_main, null);

        gestureOverlayView.addView(inflate);
        gestureOverlayView.addOnGesturePerformedListener(this);
        gestureLib = GestureLibraries.fromRawResource(this, R.raw.gestures);

        // If the gesture library cannot load, finish is requested, but this method still goes on
        // to set the content view.
        if (!gestureLib.load()) {
            finish();
        }
        setContentView(gestureOverlayView);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Each callback passes false so the matching step is shown as done without reading the
        // settings first.
        pluginHost.broker.subscribe("/account/authenticated", new Callback() {
            @Override
            public void notify(String topic, EventData eventData) throws Exception {
                updateSessionSpinner(false);
            }
        });

        pluginHost.broker.subscribe("/carbon/contact/synced", new Callback() {
            @Override
            public void notify(String topic, EventData eventData) throws Exception {
                updateContactSyncSpinner(false);
            }
        });

        pluginHost.broker.subscribe("/carbon/message/synced", new Callback() {
            @Override
            public void notify(String topic, EventData eventData) throws Exception {
                updateMessageSyncSpinner(false);
            }
        });

        // The shared callback field is reused here, so connection changes redraw the bar while the
        // activity is started.
        pluginHost.broker.subscribe("/signals/connection/changed", updateConnectivityViewsCallback);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-runs every check against stored settings each time the activity returns to the
        // foreground.
        updateViews();
    }



    public ConsumerMainActivity(Class<? extends Service> serviceType) {
        // The service type goes to the base class.
        super(serviceType);
    }

    public ConsumerMainActivity() {
        // The no-argument constructor, which Android uses to create the activity, binds to
        // DeviceCarbonService.
        this(DeviceCarbonService.class);
    }

    @Override
    protected Object newInstance() {
        // Supplies the object the base class asks for through newInstance.
        return new NonConfigurationObjects();
    }

    @Override
    public void onGesturePerformed(GestureOverlayView gestureOverlayView, Gesture gesture) {

        // recognize returns the library's candidate matches, each with a score.
        ArrayList<Prediction> predictions = gestureLib.recognize(gesture);

        // A gesture can match several library entries, and only the first prediction that scores
        // high enough is acted on.
        for (Prediction prediction : predictions) {
            // if the predicition result is more than 3 go to debug activity
            if (prediction.score > 3.0) {

                Intent intent = new Intent(getApplicationContext(), DebugTabActivity.class);
                // Opens the debug tabs with request code 0.
                startActivityForResult(intent, 0);
                break;
            }
        }

    }

    @Override
    protected Collection<Plugin> getBasicPlugins() {
        // Adds the preferences menu, mobile number and third-party app warning plugins to whatever
        // the base class provides.
        Collection<Plugin> plugins = super.getBasicPlugins();
        plugins.add(new CarbonPreferencesMenuPlugin());
        plugins.add(new MobileNumberPlugin());
        plugins.add(new ThirdPartyAppWarnPlugin());
        return plugins;
    }

    /**
     * Updates the views upon entering the activity.
     */
    private void updateViews() {
        // Before the account is marked initialized, each spinner checks its own setting;
        // afterwards the main view is shown directly.
        if (!hasInitializedSetting()) {
            updateSessionSpinner(true);
            updateContactSyncSpinner(true);
            updateMessageSyncSpinner(true);
        } else {
            updateMainView();
        }
        // Sets the connection bar from the stored connection preference, so it starts correct
        // before any change event arrives.
        if (PreferencesUtil.getBoolean(preferences, SignalServicePreferences.CONNECTION)) {
            updateConnectivityViews(true);
        } else {
            updateConnectivityViews(false);
        }
    }

    /**
     * With checkSettings true, the step completes only when a session key is stored; with false,
     * as from the broker callback, it completes unconditionally. Each view change goes through
     * post, so it runs on the UI thread whichever thread calls this.
     */
    private void updateSessionSpinner(boolean checkSettings) {
        if (!checkSettings || hasSessionKey()) {
            LOGGER.debug("Authenticated, stopping session SpinnerView.");

            // Hide the spinner.
            final SpinnerWebView sessionStatus = (SpinnerWebView) findViewById(R.id.session_status);
            sessionStatus.post(new Runnable() {
                @Override
                public void run() {
                    sessionStatus.setVisibility(View.GONE);
                }
            });

            // Show the check
            final ImageView sessionStatusDone = (ImageView) findViewById(R.id.session_status_done);
            sessionStatusDone.post(new Runnable() {
                @Override
                public void run() {
                    sessionStatusDone.setVisibility(View.VISIBLE);
                }
            });

            final TextView sessionText = (TextView) findViewById(R.id.session_status_text);
            sessionText.post(new Runnable() {
                @Override
                public void run() {
                    sessionText.setText(R.string.initial_session_done);
                }
            });

            // Marking this step done may complete the setup, so updateMainView re-checks all three
            // stored conditions.
            updateMainView();

        } else {
            LOGGER.debug("Not authenticated, continuing session SpinnerView.");
        }
    }

    private void updateContactSyncSpinner(boolean checkSettings) {
        // Same pattern as the session spinner, but gated on the contactsSynced setting.
        if (!checkSettings || hasContactsSyncedSetting()) {
            LOGGER.debug("Contacts synced, stopping contactSync SpinnerView.");

            // Hide the spinner.
            final SpinnerWebView contactStatus = (SpinnerWebView) findViewById(R.id.contact_status);
            contactStatus.post(new Runnable() {
                @Override
                public void run() {
                    contactStatus.setVisibility(View.GONE);
                }
            });

            // Show the check
            final ImageView contactStatusDone = (ImageView) findViewById(R.id.contact_status_done);
            contactStatusDone.post(new Runnable() {
                @Override
                public void run() {
                    contactStatusDone.setVisibility(View.VISIBLE);
                }
            });

            final TextView contactStatusText = (TextView) findViewById(R.id.contact_status_text);
            contactStatusText.post(new Runnable() {
                @Override
                public void run() {
                    contactStatusText.setText(R.string.initial_contact_done);
                }
            });

            // updateMainView still reads the stored flags, so the main view appears only if the
            // settings already show every step done.
            updateMainView();

        } else {
            LOGGER.debug("Contacts not yet synced, continuing session SpinnerView.");
        }
    }

    private void updateMessageSyncSpinner(boolean checkSettings) {
        // Same pattern as the session spinner, but gated on the messagesSynced setting.
        if (!checkSettings || hasMessagesSyncedSetting()) {
            LOGGER.debug("Messages synced, stopping messageSync SpinnerView.");

            // Hide the spinner.
            final SpinnerWebView messageStatus = (SpinnerWebView) findViewById(R.id.message_status);
            messageStatus.post(new Runnable() {
                @Override
                public void run() {
                    messageStatus.setVisibility(View.GONE);
                }
            });

            // Show the check
            final ImageView messageStatusDone = (ImageView) findViewById(R.id.message_status_done);
            messageStatusDone.post(new Runnable() {
                @Override
                public void run() {
                    messageStatusDone.setVisibility(View.VISIBLE);
                }
            });

            final TextView messageStatusText = (TextView) findViewById(R.id.message_status_text);
            messageStatusText.post(new Runnable() {
                @Override
                public void run() {
                    messageStatusText.setText(R.string.initial_message_done);
                }
            });

            updateMainView();

        } else {
            LOGGER.debug("Messages not yet synced, continuing messageSync SpinnerView.");
        }
    }

    /**
     * The main view shown when everything is synced.
     */
    private void updateMainView() {
        // Works in two stages: a session key alone makes the connection bar clickable, and all
        // three flags reveal the main image. For example, with a session key and contactsSynced
        // true but messagesSynced false, the bar becomes clickable and the initialization table
        // stays visible.
        if (!hasSessionKey()) {
            return;
        }
        final RelativeLayout rl = (RelativeLayout) findViewById(R.id.connection_bar);
        rl.post(new Runnable() {
            @Override
            public void run() {
                // Tapping the connection bar sends a ping.
                rl.setOnClickListener(connectionBarOnClickListener);
            }
        });
        // Returns early, leaving the initialization table shown, until both sync flags are stored.
        if (!hasContactsSyncedSetting()
                || !hasMessagesSyncedSetting()) {
            return;
        }
        final View initializationView = findViewById(R.id.initialization_table);
        initializationView.post(new Runnable() {
            @Override
            public void run() {
                initializationView.setVisibility(View.GONE);
            }
        });
        final View mainView = findViewById(R.id.center_image);
        mainView.post(new Runnable() {
            @Override
            public void run() {
                mainView.setVisibility(View.VISIBLE);
            }
        });
        // Once written, later calls to updateViews skip the spinner checks and go straight to this
        // method.
        settings.put("accountInitialized", String.valueOf(true));
    }

    /**
     * Updates the connection bar to reflect the signal connection state.
     */
    private void updateConnectivityViews(boolean connected) {
        // Picks one drawable and two strings for each state and hands them to the three setters,
        // each of which posts its change to its view.
        if (connected) {
            updateConnectionImage(R.drawable.connected);
            updateConnectionText(R.string.connected);
            updateConnectionSubText(R.string.service_connected);
        } else {
            updateConnectionImage(R.drawable.disconnected);
            updateConnectionText(R.string.disconnected);
            updateConnectionSubText(R.string.service_disconnected);
        }
    }

    private void updateConnectionImage(final int resourceId) {
        final ImageView connectionImageView = (ImageView) findViewById(R.id.connection_image);
        // Posted so it runs on the UI thread even when called from the broker callback.
        connectionImageView.post(new Runnable() {
            @Override
            public void run() {
                connectionImageView.setImageResource(resourceId);
            }
        });
    }

    private void updateConnectionText(final int textId) {
        final TextView connectionTextView = (TextView) findViewById(R.id.connection_text);
        connectionTextView.post(new Runnable() {
            @Override
            public void run() {
                connectionTextView.setText(textId);
            }
        });

    }

    private void updateConnectionSubText(final int textId) {
        final TextView connectionTextView = (TextView) findViewById(R.id.connection_subtext);
        connectionTextView.post(new Runnable() {
            @Override
            public void run() {
                connectionTextView.setText(textId);
            }
        });
    }

    private boolean hasSessionKey() {
        // The key counts as present only when it is neither null nor empty.
        return !StringUtil.isNullOrEmpty(settings.get("sessionKey"));
    }

    private boolean hasContactsSyncedSetting() {
        return PreferencesUtil.getBoolean(settings, "contactsSynced");
    }

    private boolean hasMessagesSyncedSetting() {
        return PreferencesUtil.getBoolean(settings, "messagesSynced");
    }

    /**
     * Written as the string "true" by updateMainView once every step is done.
     */
    private boolean hasInitializedSetting() {
        return PreferencesUtil.getBoolean(settings, "accountInitialized");
    }

}
