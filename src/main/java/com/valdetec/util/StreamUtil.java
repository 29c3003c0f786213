package com.valdetec.util;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamUtil {

    /**
     * Copy one stream to another stream and close both.
     *
     * @return the number of bytes copied
     */
    public static long copy(InputStream is, OutputStream os) throws IOException {
        // Both streams are closed in every case, even when reading or writing fails.
        byte[] buffer = new byte[256];

        int read;
        long result = 0;

        try {
            // read returns -1 only at end of stream; result counts every byte written.
            while ((read = is.read(buffer)) != -1) {
                result += read;
                os.write(buffer, 0, read);
            }
            // try to flush it.
            os.flush();

            return result;
        } finally {
            // close the output stream no matter what! we're done!
            is.close();
            os.close();
        }
    }

    /**
     * Builds a file and saves it.
     */
    public static void saveByteArrayToFile(File file, byte[] data) throws IOException {
        BufferedOutputStream os = null;

        try {
            // Null or empty data opens no file, so none is created and an existing file keeps its
            // content.
            if (data != null && data.length > 0) {
                os = new BufferedOutputStream(new FileOutputStream(file));

                os.write(data);
            }

        } finally {
            if (os != null) {
                try {
                    os.flush();
                } finally {
                    os.close();
                }
            }
        }
    }

    public static String getString(InputStream resource) throws IOException {
        if (resource == null) {
            return null;
        }

        // available() is only a starting capacity; copy reads to the end and closes resource.
        ByteArrayOutputStream os = new ByteArrayOutputStream(
                resource.available());
        StreamUtil.copy(resource, os);

        // Decodes with the platform default charset.
        return new String(os.toByteArray());
    }

}
