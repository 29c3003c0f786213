package com.valdetec.android.util;

import android.content.Intent;

import com.valdetec.util.Factory;

/**
 * Creates empty intents; callers set the action, type and extras.
 */
public class SimpleIntentFactory implements Factory<Intent> {

    private static final SimpleIntentFactory INSTANCE = new SimpleIntentFactory();

    public static SimpleIntentFactory getInstance() {
        return INSTANCE;
    }

    @Override
    public Intent create() {
        return new Intent();
    }
}
