/*
 * Collects ContentProviderOperations and applies them in one applyBatch call on the contacts
 * authority. Callers add operations, may read size() first to learn the index the next one will
 * take for back-references, then call execute(), which empties the list whether the batch succeeds
 * or fails.
 */
package com.valdetec.android.util;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.OperationApplicationException;
import android.os.RemoteException;
import android.provider.ContactsContract;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BatchOperation {
    private static final Logger LOGGER = LoggerFactory.getLogger(BatchOperation.class);

    private final ContentResolver resolver;
    /**
     * Package-visible, so other classes in this package can reach the list directly.
     */
    ArrayList<ContentProviderOperation> ops;

    public BatchOperation(ContentResolver resolver) {
        this.resolver = resolver;
        this.ops = new ArrayList<ContentProviderOperation>();
    }

    public int size() {
        return ops.size();
    }

    public void add(ContentProviderOperation cpo) {
        ops.add(cpo);
    }

    public void execute() {
        // An empty list returns without calling the provider, so nothing is logged or thrown.
        if (ops.size() == 0) {
            return;
        }
        try {
            // Failures are logged and rethrown unchecked. The finally block clears the list in
            // every case, so a failed batch is dropped and back-reference indexes restart at 0.
            resolver.applyBatch(ContactsContract.AUTHORITY, ops);
        } catch (final OperationApplicationException e1) {
            LOGGER.error("storing contact data failed" + e1);
            throw new IllegalStateException("storing contact data failed", e1);
        } catch (final RemoteException e2) {
            LOGGER.error("storing contact data failed" + e2);
            throw new IllegalStateException("storing contact data failed", e2);
        } finally {
            ops.clear();
        }
    }
}
