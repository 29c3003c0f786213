package com.valdetec.cursors;

import android.content.ContentResolver;
import android.database.Cursor;

/**
 * A class that can be used to make an instance of {@link CursorProvider} by using
 * an instance of {@link ParameterizedCursorProvider}.
 * <p/>
 * This class will take a reference to {@link ParameterizedCursorProvider} instance and
 * pass it a fixed selection and parameters.
 */
public class ParametrisedCursorProviderAdapter implements CursorProvider {
    ParameterizedCursorProvider provider;
    String selection;
    String[] parameters;

    public ParametrisedCursorProviderAdapter(ParameterizedCursorProvider provider, String selection, String... parameters) {
        this.parameters = parameters;
        this.provider = provider;
        this.selection = selection;
    }

    @Override
    public Cursor getCursor(ContentResolver contentResolver) {
        // The selection and parameters array are kept by reference. Any later change the caller
        // makes to the array shows up in every query after it.
        return this.provider.getCursor(contentResolver, this.selection, this.parameters);
    }
}
