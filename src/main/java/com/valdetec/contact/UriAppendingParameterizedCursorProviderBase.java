/*
 * Holds a content URI, projection and sort order so that callers supply only the selection, or a
 * path segment to append to the base URI before the query runs.
 */
package com.valdetec.contact;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import com.valdetec.cursors.ParameterizedCursorProvider;

public class UriAppendingParameterizedCursorProviderBase implements ParameterizedCursorProvider {

    Uri uri;

    String[] projection;
    String sortOrder;

    /**
     * Without a sort order the field stays null, and the provider's default order applies.
     */
    public UriAppendingParameterizedCursorProviderBase(Uri nonEncodedBaseUri, String[] projection) {
        this.uri = nonEncodedBaseUri;
        this.projection = projection;
    }

    public UriAppendingParameterizedCursorProviderBase(Uri nonEncodedBaseUri, String[] projection, String sortOrder) {
        this.uri = nonEncodedBaseUri;
        this.projection = projection;
        this.sortOrder = sortOrder;
    }

    @Override
    public Cursor getCursor(ContentResolver resolver, String selection, String... selectionArgs) {
        return resolver.query(uri, projection, selection, selectionArgs, sortOrder);
    }

    /**
     * Uri.withAppendedPath treats appendUri as already encoded, so callers encode it first, for
     * example with Uri.encode.
     */
    public Cursor getCursor(String appendUri, ContentResolver resolver, String selection, String...selectionArgs) {
        return resolver.query(Uri.withAppendedPath(uri, appendUri), projection, selection, selectionArgs, sortOrder);
    }
}
