/*
 * Turns an object graph into bytes with Java serialization and rebuilds an object from such bytes.
 */
package com.mividex.constansts;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class Utils {

    public static byte[] serialize(Object object) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ObjectOutputStream os = new ObjectOutputStream(out);
        os.writeObject(object);
        // Closing flushes the object stream's buffer into out, so toByteArray must come after it.
        os.close();
        return out.toByteArray();
    }

    public static Object deserialize(byte[] data) throws IOException, ClassNotFoundException {
        ObjectInputStream is = new ObjectInputStream(new ByteArrayInputStream(data));
        try {
            return is.readObject();
        } finally {
            is.close();
        }
    }
}
