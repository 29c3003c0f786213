/*
 * Turns a CloudResource into the full bytes of its stream and back. Restoring uses the content
 * type given at construction, since the bytes carry none.
 */
package com.valdetec.cache;

import com.valdetec.dto.CloudResource;
import com.valdetec.util.Converter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class CloudResourceConverter implements Converter<CloudResource, byte[]> {

    String contentType = null;

    public CloudResourceConverter(String contentType) {
        this.contentType = contentType;
    }

    @Override
    public byte[] convert(CloudResource source) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int len;

        try (InputStream stream = source.getInputStream()) {
            // read returns -1 at end of stream; a 10000-byte stream is copied as 4096, 4096 and
            // 1808 bytes.
            while ((len = stream.read(buffer)) >= 0) {
                out.write(buffer, 0, len);
            }
        } catch (IOException e) {
            e.printStackTrace();
            // A read failure returns null instead of partial bytes.
            return null;
        }

        return out.toByteArray();
    }

    public CloudResource restore(byte[] underlying) {
        return new CloudResource().setContentType(contentType).setInputStream(new ByteArrayInputStream(underlying));
    }
}
