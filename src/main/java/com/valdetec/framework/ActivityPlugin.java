package com.valdetec.framework;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.valdetec.android.ui.ActivityDelegate;

/**
 * A plugin of an activity's host. Every activity callback is a no-op here, so subclasses override
 * only what they need.
 */
public abstract class ActivityPlugin<T extends Activity, TConfig, THost extends PluginHost<T, TConfig>> extends PluginBase<THost> implements ActivityDelegate {

    protected T context;

    /**
     * The context is taken from the host before super.init, so it is set in onInit.
     */
    @Override
    public void init(THost parent) {
        context = parent.context;
        super.init(parent);
    }

    /**
     * Called both by the host's dispatch and by the destroy cascade.
     */
    @Override
    public void onDestroy() {
    }

    @Override
    public void onCreate(Bundle icicle) {
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onRestart() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onContentChanged() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onStop() {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return false;
    }

    @Override
    public Dialog onCreateDialog(int id, Bundle bundle) {
        return null;
    }

    @Override
    public void onPrepareDialog(int id, Dialog dialog, Bundle bundle) {
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

}
