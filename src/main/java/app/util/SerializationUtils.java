/*
 * Converts Serializable objects to and from strings using Java serialization. Each byte is written
 * as two letters from a to p, high four bits first.
 */
package app.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class SerializationUtils {

    public static byte[] parseBytes(String a) {
        byte[] b = new byte[a.length() / 2];
        for (int i = 0; i < a.length(); i += 2) {
            char c = a.charAt(i);
            // Reverses toLetterString. The pair dp gives (3 << 4) + 15 = 63, and pp gives -16 + 15
            // = -1 once cast to byte. The string must have even length.
            b[i / 2] = (byte) ((c - 'a') << 4);
            c = a.charAt(i + 1);
            b[i / 2] += (c - 'a');
        }
        return b;
    }

    public static Object deserializeFromString(String s) throws IOException, ClassNotFoundException {
        // Null or empty input returns null, matching serializeToString, which writes a null object
        // as the empty string.
        if (s == null || s.length() == 0) return null;
        ByteArrayInputStream str = new ByteArrayInputStream(parseBytes(s));
        ObjectInputStream oin = new ObjectInputStream(str);
        return oin.readObject();
    }

    public static String toLetterString(byte[] b) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < b.length; i++) {
            // The & 0xF after the shift drops sign bits, so byte -1 becomes pp and byte 63 becomes
            // dp.
            sb.append((char) (((b[i] >> 4) & 0xF) + ((int) 'a')));
            sb.append((char) ((b[i] & 0xF) + ((int) 'a')));
        }
        return sb.toString();
    }

    public static String serializeToString(Serializable mCard) throws IOException {
        if (mCard == null) return "";
        ByteArrayOutputStream str = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(str);
        oos.writeObject(mCard);
        oos.close();
        return toLetterString(str.toByteArray());
    }
}
