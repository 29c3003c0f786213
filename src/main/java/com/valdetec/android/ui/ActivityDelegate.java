package com.valdetec.android.ui;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

/**
 * The activity callbacks an activity hands on to its plugins.
 */
public interface ActivityDelegate {

    void onCreate(Bundle icicle);

    void onStart();

    void onRestart();

    void onResume();

    void onContentChanged();

    void onPause();

    void onStop();

    void onDestroy();

    boolean onCreateOptionsMenu(Menu menu);

    boolean onOptionsItemSelected(MenuItem item);

    Dialog onCreateDialog(int id, Bundle bundle);

    void onPrepareDialog(int id, Dialog dialog, Bundle bundle);

    void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo);

    boolean onContextItemSelected(MenuItem item);

    void onActivityResult(int requestCode, int resultCode, Intent data);

}
