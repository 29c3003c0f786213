/*
 * Fixes the adapter's type to Intent, so the wrapped callback receives each event extra as an
 * Intent.
 */
package com.valdetec.framework;

import android.content.Intent;

public class IntentCallbackAdapter extends GenericTypedCallbackAdapter<Intent> {

	public IntentCallbackAdapter(GenericTypedCallback<Intent> intentGenericSingleTypeCallback) {
		super(intentGenericSingleTypeCallback);
	}
}
