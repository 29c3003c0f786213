/*
 * Issues queries against a fixed URI, projection and sort order, taking the selection and its
 * arguments fresh on each getCursor call. Any exception from the query is logged and turned into a
 * null cursor. The CursorUtil mapping methods treat that null like an empty result and answer with
 * null.
 */
package com.valdetec.cursors;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ParameterizedCursorProviderBase implements ParameterizedCursorProvider {

    private static final Logger LOGGER = LoggerFactory.getLogger(ParameterizedCursorProviderBase.class);
    Uri uri;
    String[] projection;
    /**
     * Stays null unless the three-argument constructor sets it, which leaves the ordering to the
     * provider.
     */
    String sortOrder = null;

    public ParameterizedCursorProviderBase(Uri uri, String[] projection) {
        this.uri = uri;
        this.projection = projection;
    }

    public ParameterizedCursorProviderBase(Uri uri, String[] projection, String sortOrder) {
        this.uri = uri;
        this.projection = projection;
        this.sortOrder = sortOrder;
    }

    @Override
    public Cursor getCursor(ContentResolver contentResolver, String selection, String... parameters) {
        Cursor cursor;
        try {
            cursor = contentResolver.query(
                    this.uri,
                    this.projection,
                    selection,
                    parameters,
                    this.sortOrder
            );
        }
        catch (Exception e) {
            LOGGER.error("Exception! " + e);
            cursor = null;
        }
        return cursor;
    }
}
