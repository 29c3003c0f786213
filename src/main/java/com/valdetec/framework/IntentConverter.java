/*
 * Two-way converter between an Android Intent and a value of T.
 */
package com.valdetec.framework;

import android.content.Intent;

import com.valdetec.concurrency.RestorableConverter;

public interface IntentConverter<T> extends RestorableConverter<Intent, T> {

}
