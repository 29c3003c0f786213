package com.valdetec.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Map;

/**
 * A wrapper for Android shared preferences.
 */
public class SharedPreferencesKeyValueStore<T, K> implements
        KeyValueStore<T, K> {
    private final SharedPreferences sharedPreferences;

    public SharedPreferencesKeyValueStore(SharedPreferences sharedPreferences) {
        this.sharedPreferences = sharedPreferences;
    }

    public SharedPreferencesKeyValueStore(Context context) {
        this(PreferenceManager.getDefaultSharedPreferences(context));
    }

    @Override
    public void put(T key, K value) {
        SharedPreferences.Editor prefsEditor = sharedPreferences.edit();

        // Only String, Boolean, Long, Integer and Float are stored; any other type or a null value
        // writes nothing, yet commit still runs. A null key throws on toString.
        if (value instanceof String) {
            prefsEditor.putString(key.toString(), (String) value);
        } else if (value instanceof Boolean) {
            prefsEditor.putBoolean(key.toString(), (Boolean) value);
        } else if (value instanceof Long) {
            prefsEditor.putLong(key.toString(), (Long) value);
        } else if (value instanceof Integer) {
            prefsEditor.putInt(key.toString(), (Integer) value);
        } else if (value instanceof Float) {
            prefsEditor.putFloat(key.toString(), (Float) value);
        }

        // commit writes synchronously and returns a success flag, which is ignored here.
        prefsEditor.commit();
    }

    @SuppressWarnings("unchecked")
    @Override
    public K get(T key) {
        // Reads every entry and casts unchecked; a stored value of another type fails at the
        // caller.
        Map<String, K> map = (Map<String, K>) sharedPreferences.getAll();

        // keys are stored by their string form
        return map.get(key == null ? null : key.toString());
    }

    @Override
    public void remove(T key) {
        SharedPreferences.Editor prefsEditor = sharedPreferences.edit();

        prefsEditor.remove(key.toString());

        prefsEditor.commit();
    }

    @Override
    public void clear() {
        SharedPreferences.Editor prefsEditor = sharedPreferences.edit();

        prefsEditor.clear();

        prefsEditor.commit();
    }

}
