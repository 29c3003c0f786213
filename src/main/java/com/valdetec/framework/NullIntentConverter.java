/*
 * Converter that maps every Intent to null and every value back to null; one shared instance
 * serves all type parameters.
 */
package com.valdetec.framework;

import android.content.Intent;

import com.valdetec.util.DataConversionException;

public class NullIntentConverter<T> implements IntentConverter<T> {

	private static final NullIntentConverter<?> INSTANCE = new NullIntentConverter<Object>();
	
	@Override
	public T convert(Intent object) throws DataConversionException {
		return null;
	}
	
	@Override
	public Intent restore(T object) throws DataConversionException {
		return null;
	}

	@SuppressWarnings("unchecked")
	public static <T> IntentConverter<T> getInstance() {
		// The cast holds for any T because both methods only return null.
		return (IntentConverter<T>) INSTANCE;
	}
	
}
