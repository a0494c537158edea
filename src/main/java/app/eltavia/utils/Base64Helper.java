/*
 * Converts non-negative BigIntegers to and from standard Base64 of their unsigned big-endian
 * bytes.
 */
package app.eltavia.utils;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.Base64;

public class Base64Helper {

    public static BigInteger toBigInteger(String base64) {
        return new BigInteger(1, Base64.getDecoder().decode(base64.trim()));
    }

    /** The unsigned big-endian bytes of the number, without the sign byte. */
    public static String fromBigInteger(BigInteger number) {
        byte[] bytes = number.toByteArray();
        // toByteArray adds a zero sign byte when the top bit is set. For example, 128 gives {0,
        // -128}, and dropping the zero gives "gA==". Zero itself stays {0}, which gives "AA==".
        if (bytes.length > 1 && bytes[0] == 0) bytes = Arrays.copyOfRange(bytes, 1, bytes.length);
        return fromBytes(bytes);
    }

    public static String fromBytes(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }
}
