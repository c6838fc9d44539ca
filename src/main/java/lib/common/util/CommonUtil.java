/*
 * Holds this build's store flag and Java-serialization round trips between an object and a byte
 * array.
 */
package lib.common.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class CommonUtil {

    /** This build is for the main store. */
    public static boolean isAlternateStore() {
        return false;
    }

    public static byte[] serialize(Object object) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(object);
        } catch (IOException e) {
            // A ByteArrayOutputStream does not throw on write, so an IOException here comes from
            // the object graph, such as a member that is not Serializable, and is rethrown
            // unchecked.
            throw new IllegalStateException(e);
        }
        // Read after the try block, because closing the ObjectOutputStream flushes its last
        // buffered block into bytes.
        return bytes.toByteArray();
    }

    public static Object deserialize(byte[] data) throws IOException, ClassNotFoundException {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data))) {
            return in.readObject();
        }
    }
}
