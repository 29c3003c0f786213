package com.valdetec.mms;

import java.io.InputStream;

public interface MmsUploader {

    /**
     * Uploads the stream as the given MIME type and returns the resulting URL.
     */
    String uploadAndReturnUrl(String contentType, InputStream stream) throws Exception;

}
