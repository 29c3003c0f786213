/*
 * Abstract base for IntentConverter implementations that keeps the Intent factory subclasses use
 * to build Intents. The field is final and fixed at construction.
 */
package com.valdetec.android.util;

import android.content.Intent;

import com.valdetec.framework.IntentConverter;
import com.valdetec.util.Factory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class IntentConverterBase<T> implements IntentConverter<T> {

    private static final Logger LOGGER = LoggerFactory.getLogger(IntentConverterBase.class);

    protected final Factory<Intent> intentFactory;

    protected IntentConverterBase(final Factory<Intent> intentFactory) {
        // If we are passed null, fall back to the shared factory.
        this.intentFactory = intentFactory == null ? SimpleIntentFactory.getInstance() : intentFactory;
    }

    protected IntentConverterBase() {
        this(null);
    }

}
