/*
 * Fetches the resource at a URL over HttpURLConnection and reads the whole body into memory. It
 * then picks a CloudResourceConverter by the response's Content-Type header and restores the bytes
 * into a CloudResource through it. A converter is created on first use for each content type and
 * reused afterwards.
 */
package com.valdetec.resources;

import com.valdetec.cache.CloudResourceConverter;
import com.valdetec.dto.CloudResource;
import com.valdetec.resource.ResourceLoader;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CloudResourceProvider implements ResourceLoader<String, CloudResource> {

    /**
     * Holds one converter per Content-Type value. A response without the header uses the null key,
     * which HashMap accepts.
     */
    final Map<String, CloudResourceConverter> converters = new HashMap<String, CloudResourceConverter>();

    public boolean search(String key) throws Exception {
        return query(key) != null;
    }

    @Override
    public CloudResource query(String url) throws Exception {
        URL fileUrl = new URL(url);

        HttpURLConnection connection = (HttpURLConnection) fileUrl.openConnection();

        // Caching is turned off, so every query goes to the network.
        connection.setUseCaches(false);
        connection.setDoInput(true);
        connection.connect();

        try {
            InputStream inputStream = connection.getInputStream();

            ByteArrayOutputStream out = new ByteArrayOutputStream();

            try {
                int len;
                byte[] buffer = new byte[4096];
                // The body is copied 4096 bytes at a time until read returns -1 at the end of the
                // stream.
                while ((len = inputStream.read(buffer)) >= 0) {
                    out.write(buffer, 0, len);
                }
            } finally {
                inputStream.close();
            }

            // The header is read after the body has been consumed, while the connection is still
            // open.
            String contentType = connection.getHeaderField("Content-Type");

            CloudResourceConverter converter = converters.get(contentType);
            if (converter == null) {
                converter = new CloudResourceConverter(contentType);
                converters.put(contentType, converter);
            }

            return converter.restore(out.toByteArray());

        } finally {
            // Disconnects whether the read, the conversion or the restore fails.
            connection.disconnect();
        }
    }

    @Override
    public List<CloudResource> queryAll(List<String> keys) throws Exception {
        List<CloudResource> returnVals = new ArrayList<CloudResource>();
        // Keys are fetched one after another, and any failure aborts the whole list.
        for (String key : keys){
            returnVals.add(query(key));
        }
        return returnVals;
    }
}
