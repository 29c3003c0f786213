/*
 * Typed callback whose event extra is an Android Intent.
 */
package com.valdetec.framework;

import android.content.Intent;

public interface IntentCallback extends GenericTypedCallback<Intent> {

}
