package com.valdetec.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class SerializingUtil {

    private SerializingUtil() {
    }

    public static byte[] serialize(Serializable ob) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream obOut = new ObjectOutputStream(bytes);

        try {
            obOut.writeObject(ob);
            // Flush pushes buffered block data into bytes; without it the array can be incomplete.
            obOut.flush();

            // The array is taken before the finally block closes the streams.
            return bytes.toByteArray();

        } finally {
            // clean up
            obOut.close();
            bytes.close();
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> T deserialize(byte[] bytes) throws IOException,
            ClassNotFoundException {
        ByteArrayInputStream bytesIn = new ByteArrayInputStream(bytes);
        // The constructor reads the stream header at once, so an empty or non-serialized array
        // fails here.
        ObjectInputStream obIn = new ObjectInputStream(bytesIn);

        T returnVal;
        try {
            // The cast is unchecked; a wrong T fails at the caller's assignment.
            returnVal = (T) obIn.readObject();
        } finally {
            obIn.close();
            bytesIn.close();
        }
        return returnVal;
    }
}
