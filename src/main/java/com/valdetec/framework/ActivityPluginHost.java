/*
 * Fans the hosting activity's lifecycle, menu, dialog and activity-result callbacks out to the
 * plugins that implement ActivityDelegate, and service connect and disconnect events out to those
 * implementing BrokerServiceConnection. Every fan-out goes through the private subset method,
 * which walks the plugins list and runs a callback on each plugin of the requested type. onInit
 * creates the BrokerAgent, and onServiceConnected points it at the bound Application before any
 * plugin hears of the connection. findDependency, exists and ensureDependencies reuse the same
 * type filter to look plugins up by class.
 */
package com.valdetec.framework;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.valdetec.android.ui.ActivityDelegate;
import com.valdetec.framework.pubsub.BrokerAgent;
import com.valdetec.framework.service.BrokerServiceConnection;
import com.valdetec.util.CollectionUtil;
import com.valdetec.util.InputRunnable;

import java.util.List;

/**
 * Hopefully this class only hosts plugins that implement:
 * ActivityDelegate
 * BrokerServiceConnection
 */
public class ActivityPluginHost<T extends Activity, TConfig> extends PluginHost<T, TConfig> implements ActivityDelegate, BrokerServiceConnection {

    /**
     * Broker
     */
    public BrokerAgent broker;

    public ActivityPluginHost(T context, TConfig config){
        super(context, config);
    }



    /**
     * The agent is made during init rather than in the constructor, so broker stays null until
     * init has run; onServiceConnected uses it without a null check.
     */
    @Override
    protected void onInit() {
        super.onInit();

        broker = new BrokerAgent();
        broker.init(this);

        link(broker);
    }

    @Override
    public void onCreate(final Bundle icicle) {
        // Each lifecycle method below relays the call unchanged to the ActivityDelegate plugins,
        // in plugin order.
        subset(ActivityDelegate.class, new InputRunnable<ActivityDelegate>() {
            @Override
            public void run(ActivityDelegate item) {
                item.onCreate(icicle);
            }
        });
    }

    @Override
    public void onStart() {
        subset(ActivityDelegate.class, new InputRunnable<ActivityDelegate>() {
            @Override
            public void run(ActivityDelegate item) {
                item.onStart();
            }
        });
    }

    @Override
    public void onRestart() {
        subset(ActivityDelegate.class, new InputRunnable<ActivityDelegate>() {
            @Override
            public void run(ActivityDelegate item) {
                item.onRestart();
            }
        });
    }

    @Override
    public void onResume() {
        subset(ActivityDelegate.class, new InputRunnable<ActivityDelegate>() {
            @Override
            public void run(ActivityDelegate item) {
                item.onResume();
            }
        });
    }

    @Override
    public void onContentChanged() {
        subset(ActivityDelegate.class, new InputRunnable<ActivityDelegate>() {
            @Override
            public void run(ActivityDelegate item) {
                item.onContentChanged();
            }
        });
    }

    @Override
    public void onPause() {
        subset(ActivityDelegate.class, new InputRunnable<ActivityDelegate>() {
            @Override
            public void run(ActivityDelegate item) {
                item.onPause();
            }
        });
    }

    @Override
    public void onStop() {
        subset(ActivityDelegate.class, new InputRunnable<ActivityDelegate>() {
            @Override
            public void run(ActivityDelegate item) {
                item.onStop();
            }
        });
    }

    /**
     * The superclass teardown runs first, and only then are the delegates told onDestroy.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        subset(ActivityDelegate.class, new InputRunnable<ActivityDelegate>() {
            @Override
            public void run(ActivityDelegate item) {
                item.onDestroy();
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Results are OR-ed: every delegate is still called, and the menu counts as created if any
        // one returns true; for answers false, true, false the result is true, and with no
        // delegates it is false.
        final boolean[] result = new boolean[1];

        subset(ActivityDelegate.class, new InputRunnable<ActivityDelegate>() {
            @Override
            public void run(ActivityDelegate item) {
                if (item.onCreateOptionsMenu(menu)) {
                    result[0] = true;
                }
            }
        });

        return result[0];
    }

    /**
     * Like onCreateOptionsMenu, every delegate sees the item and true comes back if any of them
     * handled it.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        final boolean[] result = new boolean[]{false};

        subset(ActivityDelegate.class, new InputRunnable<ActivityDelegate>() {
            @Override
            public void run(ActivityDelegate item) {
                if (item.onOptionsItemSelected(menuItem)) {
                    result[0] = true;
                }
            }
        });

        return result[0];
    }

    @Override
    public Dialog onCreateDialog(final int id, final Bundle bundle) {
        // Every delegate is asked, and the last non-null dialog wins: if the first plugin returns
        // dialog A and the third dialog B, B is returned; null if none supplies one.
        final Dialog[] result = new Dialog[1];

        subset(ActivityDelegate.class, new InputRunnable<ActivityDelegate>() {
            @Override
            public void run(ActivityDelegate item) {
                Dialog d = item.onCreateDialog(id, bundle);
                if (d != null) {
                    result[0] = d;
                }
            }
        });

        return result[0];
    }

    @Override
    public void onPrepareDialog(final int id, final Dialog dialog, final Bundle bundle) {
        subset(ActivityDelegate.class, new InputRunnable<ActivityDelegate>() {
            @Override
            public void run(ActivityDelegate item) {
                item.onPrepareDialog(id, dialog, bundle);
            }
        });
    }

    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
        subset(ActivityDelegate.class, new InputRunnable<ActivityDelegate>() {
            @Override
            public void run(ActivityDelegate item) {
                item.onCreateContextMenu(menu, v, menuInfo);
            }
        });
    }

    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final boolean[] result = new boolean[1];

        subset(ActivityDelegate.class, new InputRunnable<ActivityDelegate>() {
            @Override
            public void run(ActivityDelegate item) {
                if (item.onContextItemSelected(menuItem)) {
                    result[0] = true;
                }
            }
        });

        return result[0];
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        subset(ActivityDelegate.class, new InputRunnable<ActivityDelegate>() {
            @Override
            public void run(ActivityDelegate item) {
                item.onActivityResult(requestCode, resultCode, data);
            }
        });
    }

    /**
     * Visits plugins in list order and hands each one that is an instance of clazz, cast to T, to
     * the runnable; a null or empty list does nothing. The runnable runs synchronously, which is
     * why callers can collect results in one-element arrays.
     */
    private <T> void subset(Class<T> clazz, InputRunnable<T> runnable) {
        if (!CollectionUtil.isNullOrEmpty(plugins)) {
            for (Plugin plugin : plugins) {
                if (clazz.isInstance(plugin)) {
                    if (plugin == null) {
                        continue;
                    }

                    T t = clazz.cast(plugin);

                    if (t != null) {
                        runnable.run(t);
                    }
                }
            }
        }
    }

    /**
     * Pointing the host's broker at the Application before the fan-out means plugins reacting to
     * the connection already publish through a connected agent.
     */
    @Override
    public void onServiceConnected(final Service service, final Application application) {
        /**
         * Update the broker agent
         */
        broker.setBroker(application);

        subset(BrokerServiceConnection.class, new InputRunnable<BrokerServiceConnection>() {
            @Override
            public void run(BrokerServiceConnection item) {
                item.onServiceConnected(service, application);
            }
        });
    }

    /**
     * Unlike connection, this leaves the broker agent as it is and only notifies the plugins.
     */
    @Override
    public void onServiceDisconnected(final Service service, final Application application) {
        subset(BrokerServiceConnection.class, new InputRunnable<BrokerServiceConnection>() {
            @Override
            public void run(BrokerServiceConnection item) {
                item.onServiceDisconnected(service, application);
            }
        });
    }

    /**
     * Is there a plugin with this type?
     */
    public boolean exists(Class clazz) {
        // True when at least one plugin is an instance of clazz, since findDependency returns null
        // only when none matches.
        return findDependency(clazz) != null;
    }

    /**
     * Finds a dependency of a specific type
     */
    public <T> T findDependency(Class<T> clazz) {
        // Each match overwrites the slot, so with two plugins of the type the later one in the
        // list is returned; null when none matches.
        final Object[] foundPlugin = new Object[1];

        subset(clazz, new InputRunnable() {
            @Override
            public void run(Object item) {
                foundPlugin[0] = item;
            }
        });

        return (T) foundPlugin[0];
    }

    /**
     * Checks the classes in list order and throws on the first one with no matching plugin; an
     * empty list passes.
     */
    public void ensureDependencies(List<? extends Class> dependencies) {
        for (Class clazz : dependencies) {
            final boolean[] found = new boolean[]{false};

            subset(clazz, new InputRunnable() {

                @Override
                public void run(Object item) {
                    found[0] = true;
                }
            });

            if (!found[0]) {
                // we could not find the dependency!
                throw new RuntimeException("Could not found dependency " + clazz);
            }
        }
    }
}
