package com.valdetec.util;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.google.common.io.ByteStreams;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class FileUtil {

    private static final Logger LOGGER = LoggerFactory.getLogger(FileUtil.class);

    private FileUtil() {
    }

    /**
     * The size in bytes of the content behind the uri, or -1 when unknown.
     */
    public static long getFileSizeFromURI(ContentResolver resolver, Uri uri) throws FileNotFoundException {
        ParcelFileDescriptor descriptor = resolver.openFileDescriptor(uri, "r");
        try {
            return descriptor.getStatSize();
        } finally {
            try {
                descriptor.close();
            } catch (IOException e) {
                LOGGER.warn("Could not close " + uri, e);
            }
        }
    }

    /**
     * The whole content behind the uri, or null when reading fails part way.
     */
    public static byte[] getByteArrayForUri(ContentResolver resolver, Uri uri) throws FileNotFoundException {
        InputStream is = resolver.openInputStream(uri);
        try {
            return ByteStreams.toByteArray(is);
        } catch (IOException e) {
            LOGGER.error("Could not read " + uri, e);
            return null;
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                LOGGER.warn("Could not close " + uri, e);
            }
        }
    }

}
