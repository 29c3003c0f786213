package com.valdetec.mms;

import android.content.ContentResolver;

import com.valdetec.mms.dto.MmsPart;

import java.io.IOException;
import java.io.InputStream;

/**
 * Resolves part data through the Android ContentResolver, using only the part's content type and
 * part id.
 */
public class AndroidMmsResolver implements MmsPartDataResolver {

    private final ContentResolver contentResolver;

    public AndroidMmsResolver(ContentResolver contentResolver) {
        this.contentResolver = contentResolver;
    }

    @Override
    public InputStream getStream(MmsPart part) throws IOException {
        String contentType = part.getContentType();
        long partId = part.getPartId();

        return MmsUtil.getPartData(contentResolver, contentType, partId);
    }
}
