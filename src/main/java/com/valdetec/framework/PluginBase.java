package com.valdetec.framework;

import com.valdetec.lifecycle.CascadingDestroyableBase;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A node of the plugin tree. init runs this plugin's onInit before its children are initialised;
 * destroy runs its own onDestroy before the linked children are destroyed.
 */
public abstract class PluginBase<T extends Plugin> extends CascadingDestroyableBase implements Plugin<T> {

    protected T parent;
    protected List<Plugin> plugins = new CopyOnWriteArrayList<Plugin>();

    private volatile boolean initialized = false;

    /**
     * Children added during onInit are initialised by the loop. Children added while the loop runs
     * are initialised by addPlugin at once and are not in the loop's snapshot.
     */
    @Override
    public void init(T parent) {
        this.parent = parent;
        onInit();
        initialized = true;

        for (Plugin plugin : plugins) {
            plugin.init(this);
        }
    }

    @Override
    public void addPlugin(Plugin plugin) {
        if (plugin == null) {
            return;
        }

        plugins.add(plugin);
        link(plugin);

        if (initialized) {
            plugin.init(this);
        }
    }

    protected abstract void onInit();

}
